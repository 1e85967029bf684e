/*
 * Runnable that removes dialog 3 from radio and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264570ErrorToast implements Runnable {

	Radio264570ErrorToast(Radio264570 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Radio264570 radio;
}
