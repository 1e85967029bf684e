/*
 * Runnable that reports a failed track info lookup by closing the radio's progress dialog and
 * showing a long error toast.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264581ErrorToast implements Runnable {
    /**
     * Serves both as the owner of dialog 3 and as the Context the toast is built from.
     */
    final Radio264581 radio;

    Radio264581ErrorToast(final Radio264581 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the failure toast appears.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
