/*
 * Connects a stream-info lookup back to a Radio264572 screen and pairs each result with the item
 * fixed at construction. Shoutcast details go to showTrackInfo, and error codes other than fetch
 * and bad-HTML are ignored.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264572PlayerListener implements StreamInfoTask.PlayerListener {
	final Radio264572 radio;
    final AudioItem item;

	Radio264572PlayerListener(Radio264572 radio, AudioItem item) {
		this.radio = radio;
        this.item = item;
	}

    @Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }

	@Override
	public final void onError(String url, int code) {
		// Either error code records the failing stream's address.
		if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH){
			radio.lastBadHtml = url;
		}
	}

}
