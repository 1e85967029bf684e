/*
 * Runnable that removes dialog 3 from its Radio264565 activity and then shows a toast that track
 * info could not be fetched; the duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264565ErrorToast implements Runnable {
    final Radio264565 radio;

    Radio264565ErrorToast(Radio264565 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
