/*
 * Runnable that closes Radio264561's progress dialog 3, then shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264561ErrorToast implements Runnable {
    final Radio264561 radio;
    
    Radio264561ErrorToast(final Radio264561 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
