/*
 * Runnable that removes dialog 3 on a Radio264560 and shows a long toast saying track info could
 * not be fetched; the duration argument 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264560ErrorToast implements Runnable {
	
	final Radio264560 radio;

    Radio264560ErrorToast(Radio264560 radio) {
		this.radio = radio;
	}

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
