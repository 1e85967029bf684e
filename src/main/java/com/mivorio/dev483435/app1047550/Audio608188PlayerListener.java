/*
 * Bridges a StreamInfoTask to the owner screen: Shoutcast info goes to loadTrackInfo with the item
 * given at construction.
 */
package com.mivorio.dev483435.app1047550;

final class Audio608188PlayerListener implements StreamInfoTask.PlayerListener {

	final Audio608188 owner;
	final AudioItem item;
	
	Audio608188PlayerListener(Audio608188 owner, AudioItem item) {
		this.owner = owner;
		
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		owner.loadTrackInfo(item, info);
	}
	
	/**
	 * Error codes other than the two checked leave lastBadHtml as it was.
	 */
	@Override
	public final void onError(String url, int code) {
		// Either error code records the failing stream's address.
		if ((code == StreamInfoTask.ERROR_BAD_HTML) || (code == StreamInfoTask.ERROR_FETCH)) {
			owner.lastBadHtml = url;
		}
	}

}
