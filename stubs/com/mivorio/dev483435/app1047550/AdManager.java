/*
 * Stand-in for the ad service the screens call: no ad network is rebuilt here, so it loads no
 * ad and leaves each ad slot empty and hidden.
 */
package com.mivorio.dev483435.app1047550;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager
{
	private AdManager() { }

	/** Would show an ad in the slot; leaves it empty and hidden. */
	public static void loadAd(Activity activity, LinearLayout slot)
	{
		if (slot != null) slot.setVisibility(View.GONE);
	}

	/** Would refresh the ads when a screen comes back. */
	public static void resume()
	{
	}
}
