package com.mivorio.dev483435.app1047550;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings the user chose, in the app's default preferences.
 */
public final class PodcastPreferences
{
	private PodcastPreferences() { }

	public static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
