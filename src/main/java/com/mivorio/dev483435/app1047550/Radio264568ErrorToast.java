/*
 * Runnable that removes dialog 3 from its outer Radio264568 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264568ErrorToast implements Runnable {
    final Radio264568 outer;

    Radio264568ErrorToast(final Radio264568 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
