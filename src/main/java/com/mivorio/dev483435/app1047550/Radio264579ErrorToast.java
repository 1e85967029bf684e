/*
 * Runnable that removes the radio's dialog 3, then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264579ErrorToast implements Runnable {
    Radio264579ErrorToast (Radio264579 radio) {
        super();
        this.radio = radio;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    final Radio264579 radio;
}
