/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable
{
	final Radio264586 radio;

    UnableToGetInfoRunnable(Radio264586 radio)
    {
    	this.radio = radio;
    }

    @Override
	public final void run()
    {
    	radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info,
    		Toast.LENGTH_LONG).show();
    }
}
