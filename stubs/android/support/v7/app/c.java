/*
 * Stand-in for the shrunk name under which some screens call the support AlertDialog
 * (c = AlertDialog, c.a = its Builder); it hands each call on to the real AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c
{
	public static class a
	{
		private final AlertDialog.Builder builder;

		public a(Context context) { builder = new AlertDialog.Builder(context); }

		/** setCancelable(true) */
		public a a() { builder.setCancelable(true); return this; }

		/** setMessage */
		public a b(CharSequence message) { builder.setMessage(message); return this; }

		/** setView */
		public a a(View view) { builder.setView(view); return this; }

		/** setPositiveButton(OK) */
		public a a(DialogInterface.OnClickListener listener) { builder.setPositiveButton(android.R.string.ok, listener); return this; }

		/** setNegativeButton(Cancel) */
		public a b(DialogInterface.OnClickListener listener) { builder.setNegativeButton(android.R.string.cancel, listener); return this; }

		/** setOnCancelListener */
		public a a(DialogInterface.OnCancelListener listener) { builder.setOnCancelListener(listener); return this; }

		/** create */
		public AlertDialog b() { return builder.create(); }
	}
}
