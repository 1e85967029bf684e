/*
 * Closes the activity's dialog with id 3, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

		final Radio264582 radio;

		TrackInfoErrorRunnable(final Radio264582 radio)
		{
			this.radio = radio;
		}

		@Override
		public final void run()
		{
			this.radio.removeDialog(3);
			Toast.makeText(this.radio, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
