/*
 * Passes stream-info results on to Radio264577. Received Shoutcast info is shown for the stored
 * item, while a fetch or bad-HTML error saves the failing URL in lastBadHtml; other error codes
 * are ignored.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264577PlayerListener implements StreamInfoTask.PlayerListener {

	final Radio264577 radio;
	final AudioItem item;

	Radio264577PlayerListener(Radio264577 _r, AudioItem _item) {
		radio = _r;
		item = _item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Either error code records the failing stream's address.
		if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH) {
			radio.lastBadHtml = url;
		}
	}
}
