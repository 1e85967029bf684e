/*
 * Closes dialog 3 on a Radio264572 screen and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264572ErrorToast implements Runnable {
	final Radio264572 radio;

	Radio264572ErrorToast(Radio264572 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
