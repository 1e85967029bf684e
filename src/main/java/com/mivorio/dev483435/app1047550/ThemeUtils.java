package com.mivorio.dev483435.app1047550;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the theme: the screens colour their controls after the toolbar's theme.
 */
public final class ThemeUtils
{
	private ThemeUtils() { }

	/** The resource a theme attribute names, or 0. */
	public static int getThemeResId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	public static Context createThemedContext(Context context, int themeResId) { return new ContextThemeWrapper(context, themeResId); }

	/** The theme's primary text colour. */
	public static int getTextColor(Context themed) { return getColor(themed, android.R.attr.textColorPrimary, 0xFF000000); }

	/** The theme's secondary text colour, or the fallback. */
	public static int getTintColor(Context themed, int fallback) { return getColor(themed, android.R.attr.textColorSecondary, fallback); }

	private static int getColor(Context themed, int attr, int fallback)
	{
		TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
		try
		{
			return a.getColor(0, fallback);
		}
		finally
		{
			a.recycle();
		}
	}
}
