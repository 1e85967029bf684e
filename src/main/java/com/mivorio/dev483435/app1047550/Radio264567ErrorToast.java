/*
 * Runnable that removes dialog 3 from its Radio264567 activity and shows a long toast that track
 * info is unavailable.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264567ErrorToast implements Runnable {
	final Radio264567 radio;
	Radio264567ErrorToast(Radio264567 r) {
		radio = r;
	}
	
	@Override
	public final void run() {
		// Remove busy dialog
		radio.removeDialog(3);
		
		// Tell user
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
