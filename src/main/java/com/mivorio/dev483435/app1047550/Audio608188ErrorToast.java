/*
 * When run, removes the owner's dialog 3, then shows a long toast saying the track info could not
 * be got.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Audio608188ErrorToast implements Runnable {

	final Audio608188 owner;
	Audio608188ErrorToast(Audio608188 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
