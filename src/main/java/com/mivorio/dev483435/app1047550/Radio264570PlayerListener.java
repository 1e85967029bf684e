package com.mivorio.dev483435.app1047550;

/**
 * Stream-info listener for one audio item: Shoutcast info goes to radio.showTrackInfo with that
 * item, and a bad-HTML or fetch error stores the failing URL in radio.lastBadHtml, while other
 * error codes are ignored.
 */
final class Radio264570PlayerListener implements StreamInfoTask.PlayerListener {

	Radio264570PlayerListener(Radio264570 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
		return;
	}

	@Override
	public final void onError(String url, int code) {
		if(code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH) {
			radio.lastBadHtml = url;
		}
	}
	
	private final Radio264570 radio;
	private final AudioItem item;
	
}
