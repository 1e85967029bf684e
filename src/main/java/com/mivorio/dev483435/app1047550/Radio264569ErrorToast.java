/*
 * A Runnable that closes the radio's dialog 3, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264569ErrorToast implements Runnable {
    final Radio264569 radio;

    Radio264569ErrorToast(Radio264569 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Removing rather than dismissing dialog 3 makes the next showDialog(3) build a new
        // dialog.
        radio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(
                radio,
                R.string.unable_to_get_track_info,
                1)
                .show();
    }
}
