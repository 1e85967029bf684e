/*
 * Runnable that removes dialog 3 from the held Radio264584, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264584ErrorToast
	implements Runnable
{

	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Radio264584ErrorToast(Radio264584 radio264584)
	{
		radio = radio264584;
	}

	final Radio264584 radio;
}
