/*
 * Runnable that closes dialog 3 on the radio screen, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264587ErrorToast implements Runnable {
    final Radio264587 radio;

    Radio264587ErrorToast(Radio264587 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
