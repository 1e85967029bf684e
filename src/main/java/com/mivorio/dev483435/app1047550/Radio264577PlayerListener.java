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
	public final void onError(String html, int what) {
		// Only these two error codes keep the returned HTML; all other codes are ignored.
		if (what == -3 || what == -1) {
			radio.lastBadHtml = html;
		}
	}
}
