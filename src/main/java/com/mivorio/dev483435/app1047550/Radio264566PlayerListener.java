/*
 * Receives the result of a stream info lookup for one AudioItem. A result goes to
 * Radio264566.showTrackInfo with that item, and two error codes record the URL in lastBadHtml.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264566PlayerListener implements StreamInfoTask.PlayerListener {
	/** Synthetic field */
	final Radio264566 radio;
	/** Synthetic field */
	final AudioItem item;

	Radio264566PlayerListener(Radio264566 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		this.radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Either error code records the failing stream's address.
		if (code == StreamInfoTask.ERROR_BAD_HTML
				|| code == StreamInfoTask.ERROR_FETCH) {
			// Any other error code leaves lastBadHtml unchanged.
			this.radio.lastBadHtml = url;
		}
	}
}
