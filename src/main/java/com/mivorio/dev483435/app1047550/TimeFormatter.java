/*
 * Turns milliseconds into m:ss, or h:mm:ss from one hour up. Negative input counts as zero.
 */
package com.mivorio.dev483435.app1047550;

import java.util.Locale;

/**
 * Formats a playback position: 83000 ms is "1:23", 3723000 ms is "1:02:03".
 */
public final class TimeFormatter
{
	private TimeFormatter() { }

	public static String format(int millis)
	{
		// Division truncates, so 59999 ms shows as "0:59".
		int seconds = Math.max(millis, 0) / 1000, hours = seconds / 3600, minutes = seconds / 60 % 60;
		if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
