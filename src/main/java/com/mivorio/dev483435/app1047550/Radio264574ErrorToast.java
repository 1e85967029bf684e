/*
 * Runnable that removes dialog 3 on the Radio264574 activity and then shows a long
 * unable_to_get_track_info toast on it.
 */
package com.mivorio.dev483435.app1047550;

import android.widget.Toast;

final class Radio264574ErrorToast implements Runnable {
	
	    final Radio264574 radio;

	    Radio264574ErrorToast(Radio264574 radio264574) {
	        this.radio = radio264574;
	    }
	    
	    @Override
	    public final void run() {
	        radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	    }

	}
