/*
 * Runnable that closes dialog 3 on the given activity, then shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264585ErrorToast implements Runnable {

    final Radio264585 activity;

    Radio264585ErrorToast(Radio264585 radio264585) {
        activity = radio264585;
    }

    @Override
    public final void run() {
    	activity.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
