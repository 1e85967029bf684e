/*
 * Stand-in for the shrunk name under which some screens call the support MenuItemCompat; it
 * hands each call on to the real one.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g
{
	private g() { }

	/** collapseActionView */
	public static boolean a(MenuItem item) { return MenuItemCompat.collapseActionView(item); }

	/** expandActionView */
	public static boolean b(MenuItem item) { return MenuItemCompat.expandActionView(item); }
}
