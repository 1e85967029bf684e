/*
 * Runnable that closes dialog 3 on the radio screen, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264588ErrorToast implements Runnable {
    final Radio264588 radio;

    Radio264588ErrorToast(final Radio264588 r) {
        this.radio = r;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
