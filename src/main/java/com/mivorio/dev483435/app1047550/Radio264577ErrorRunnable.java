/*
 * Removes the activity's dialog with id 3, then shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264577ErrorRunnable implements Runnable {

	final Radio264577 radio;

	Radio264577ErrorRunnable(Radio264577 _r) {
		radio = _r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
