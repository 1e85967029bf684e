/*
 * Runnable bound to one Radio264583 that closes dialog 3 and then shows a long toast with the
 * unable_to_get_track_info message, using the activity as the toast's context.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264583ErrorToast
    implements Runnable
{

    final Radio264583 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 goes first; the duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio264583ErrorToast(Radio264583 radio264583)
    {
        super();
        radio = radio264583;
    }
}
