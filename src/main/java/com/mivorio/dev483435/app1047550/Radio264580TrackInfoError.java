package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264580TrackInfoError implements Runnable {
	private final Radio264580 radio;
	
	/**
	 * A Runnable that is run if there is a track info load error.
	 * 
	 * @param radio the Radio264580 that will display a Toast.
	 */
	Radio264580TrackInfoError(final Radio264580 radio) {
		this.radio = radio;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Only dialog 3 is removed; the track info fields and loading state are left as they were.
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
