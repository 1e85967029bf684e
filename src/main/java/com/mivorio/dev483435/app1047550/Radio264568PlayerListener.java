/*
 * Adapts StreamInfoTask callbacks for one AudioItem to the outer Radio264568: received stream info
 * goes with that item to showTrackInfo, while errors only touch lastBadHtml, and codes other than
 * the two checked leave it unchanged.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264568PlayerListener implements StreamInfoTask.PlayerListener {
	final Radio264568 outer;
    final AudioItem item;

	Radio264568PlayerListener(final Radio264568 outer, final AudioItem item) {
		this.outer = outer;
        this.item = item;
	}

	@Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Either error code records the failing stream's address.
		if ((code == StreamInfoTask.ERROR_BAD_HTML) || (code == StreamInfoTask.ERROR_FETCH)) {
			outer.lastBadHtml = url;
		}
	}
}
