package com.mivorio.dev483435.app1047550;

/**
 * Hears the tags a metadata task read: null when the file's tags could not be read.
 */
public interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}
