package com.mivorio.dev483435.app1047550;

import android.content.Context;

/**
 * The app's launcher entry, as a share text names it.
 */
public final class AppInfo
{
	private AppInfo() { }

	public static int getIconResId(Context context) { return context.getApplicationInfo().icon; }

	/** The name of the launcher entry with the given icon: the app has one, its label. */
	public static String getAppName(Context context, int iconResId) { return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(); }
}
