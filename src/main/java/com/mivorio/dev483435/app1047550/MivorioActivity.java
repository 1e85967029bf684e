package com.mivorio.dev483435.app1047550;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it sets the screen's content and toolbar title, colours the screen's
 * controls after the toolbar (onToolbarSwatchReady), leads Up to the parent screen that
 * getParentClassNamesArray() names, and asks for the delayed ad (onDelayedAdLoad).
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	private static final long AD_DELAY = 1000L;

	/** Tells whether a style the screens are written for is available here. */
	public static class ParentReachabilityChecker
	{
		/** "material" needs Android 5; other styles are always there. */
		public boolean isReachable(Context context, String style) { return !"material".equals(style) || Build.VERSION.SDK_INT >= 21; }
	}

	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run() { onDelayedAdLoad(); }
	};

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/** Whether Up leads to the parent screen. */
	protected abstract boolean isParentReachable();

	/** The class names of the parent screens, the first that exists being the one Up opens. */
	public abstract String[] getParentClassNamesArray();

	/** A detail screen goes Up by closing, back to the screen it came from. */
	protected abstract boolean isDetailActivity();

	/** Whether the screen colours the status bar after its toolbar. */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	protected void onCreate(Bundle state)
	{
		super.onCreate(state);
		setContentView();
		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			if (!isToolbarEnabled()) bar.hide();
			bar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle state)
	{
		super.onPostCreate(state);
		TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary, R.attr.colorPrimaryDark });
		int toolbarColor = a.getColor(0, -1), statusColor = a.getColor(1, -1);
		a.recycle();
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21 && statusColor != -1) getWindow().setStatusBarColor(statusColor);
		onToolbarSwatchReady(toolbarColor, theme != 0 ? ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme)) : -1);
		handler.postDelayed(delayedAdLoad, AD_DELAY);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log.i("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
	}

	@Override
	protected void onDestroy()
	{
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** The toolbar's colour (-1 when there is none) and the colour of text on it. */
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
	}

	/** Called a moment after the screen is created, when its ad may load. */
	public void onDelayedAdLoad()
	{
	}

	protected void setToolbarTitle(int titleResId) { setTitle(titleResId); }

	/**
	 * The screens inflate their own menu and call this; the flag would add the app's common
	 * items, of which there are none.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) { return super.onCreateOptionsMenu(menu); }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
		if (!isDetailActivity())
		{
			for (String name : getParentClassNamesArray())
			{
				Intent up = new Intent().setClassName(this, name).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				if (up.resolveActivity(getPackageManager()) == null) continue;
				startActivity(up);
				break;
			}
		}
		finish();
		return true;
	}
}
