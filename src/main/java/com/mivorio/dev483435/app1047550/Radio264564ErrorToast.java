/*
 * Runnable that closes Radio264564's progress dialog 3, then shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

/* package */ final class Radio264564ErrorToast implements Runnable {
    final Radio264564 radio;

    Radio264564ErrorToast(Radio264564 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
