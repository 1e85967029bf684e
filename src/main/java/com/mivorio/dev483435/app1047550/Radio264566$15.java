package com.mivorio.dev483435.app1047550;

/**
 * Listener bound to one item. Resolved info is handed back to Radio264566 along with that item.
 */
final class Radio264566$15 implements StreamInfoTask.PlayerListener {
	/** Synthetic field */
	final Radio264566 this$0;
	/** Synthetic field */
	final AudioItem val$item;

	Radio264566$15(Radio264566 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		this.this$0.showTrackInfo(this.val$item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Either error code records the failing stream's address.
		if (code == StreamInfoTask.ERROR_BAD_HTML
				|| code == StreamInfoTask.ERROR_FETCH) {
			this.this$0.lastBadHtml = url;
		}
	}
}
