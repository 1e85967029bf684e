/*
 * Forwards stream info results for one item to a Radio264574 activity: Shoutcast info goes to
 * showTrackInfo with that item, and a failing stream's URL is stored in lastBadHtml.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264574PlayerListener implements StreamInfoTask.PlayerListener {
			
	final AudioItem item;
	final Radio264574 radio;
	
	Radio264574PlayerListener(Radio264574 radio264574, AudioItem item) {
		this.radio = radio264574;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo si) {
		radio.showTrackInfo(item, si);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Either error code records the failing stream's address.
		if ((code == StreamInfoTask.ERROR_BAD_HTML) || (code == StreamInfoTask.ERROR_FETCH))
			radio.lastBadHtml = url;
	}
	
}
