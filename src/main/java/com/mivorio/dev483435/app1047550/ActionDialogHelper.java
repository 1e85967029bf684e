package com.mivorio.dev483435.app1047550;

/**
 * What the download cache offers its screens; they hear of each change of a track's cache state.
 */
public interface ActionDialogHelper
{
	interface StatusListener
	{
		void onStatusChange(String file, CacheItem.CacheState state);
	}
}
