package com.mivorio.dev483435.app1047550;

// Handles the result of resolving the current track
final class Radio264567PlayerListener implements StreamInfoTask.PlayerListener {
	final Radio264567 radio;
	final AudioItem item;
	Radio264567PlayerListener(Radio264567 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo results) { 
		// The results go with the item captured when this listener was created.
		radio.showTrackInfo(item, results);
	}
	
	/**
	 * For any other code the error is dropped and lastBadHtml keeps its previous value.
	 */
	@Override
	public final void onError(String url, int code) {
		// Either error code records the failing stream's address.
		if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH)
			radio.lastBadHtml = url;
	}

}
