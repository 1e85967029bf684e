package com.mivorio.dev483435.app1047550;

/**
 * The tags of an audio file.
 */
public class TrackInfo
{
	public String title, artist, album, year;
}
