/*
 * Removes dialog 3 from the activity and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    private final Radio264563 activity;

    ToastErrorRunnable(Radio264563 radio264563) {
        this.activity = radio264563;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The duration 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
