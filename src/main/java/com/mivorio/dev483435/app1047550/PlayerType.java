package com.mivorio.dev483435.app1047550;

/**
 * How the player presents what it plays; kept in the preferences (PodcastPreferences).
 */
public enum PlayerType
{
	STREAM
}
