/*
 * Receives the result of a stream info lookup for one AudioItem. A result goes to the activity's
 * showTrackInfo together with that item, and two error codes store the URL in lastBadHtml.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264565PlayerListener implements StreamInfoTask.PlayerListener {
	final Radio264565 radio;
	final AudioItem item;
	
	// Constructor.
	Radio264565PlayerListener(Radio264565 paramRadio, AudioItem paramAudioItem) {
		radio = paramRadio;
		item = paramAudioItem;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo resolvedTrack) {
		radio.showTrackInfo(item, resolvedTrack);
	}

	@Override
	public final void onError(String url, int code) {
		// Either error code records the failing stream's address.
		if (code == StreamInfoTask.ERROR_BAD_HTML ||
				code == StreamInfoTask.ERROR_FETCH) {
			// Other error codes leave lastBadHtml as it was.
			radio.lastBadHtml = url;
		}
	}

}
