/*
 * Closes the lookup dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

////////////////////////////////////////////////////////////////////////////////
final class UnableToLoadToastRunnable implements Runnable {
	final Radio264575 outer;
	UnableToLoadToastRunnable (Radio264575 Radio264575) {
		outer = Radio264575;
	}
	public final void run () {
		outer.removeDialog (3);     // dismiss the lookup dialog
		// The activity serves as the toast's context.
		Toast.makeText (outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG) .show ();
	}
}
