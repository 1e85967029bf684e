/*
 * Runnable that removes dialog 3 from its Radio264566 activity and shows a long toast that track
 * info could not be fetched.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264566ErrorToast implements Runnable {
	/** Synthetic field */
	final Radio264566 radio;

	Radio264566ErrorToast(Radio264566 activity) {
		this.radio = activity;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast
				.makeText(this.radio, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
