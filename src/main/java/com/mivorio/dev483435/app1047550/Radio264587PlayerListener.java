/*
 * Listener for a StreamInfoTask run for one audio item. Statistics go to the radio's showTrackInfo
 * together with that item. A fetch or parse failure stores the stream's address in lastBadHtml.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264587PlayerListener implements StreamInfoTask.PlayerListener {
    final Radio264587 radio;
    final AudioItem item;

    Radio264587PlayerListener(Radio264587 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // On failure this still runs after onError, receiving the shared ShoutcastInfo.empty()
        // instance rather than null.
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
    	// Either error code records the failing stream's address.
    	if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH) {
			radio.lastBadHtml = url;
		}
    }
}
