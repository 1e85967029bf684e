package com.mivorio.dev483435.app1047550;

////////////////////////////////////////////////////////////////////////////////
final class ResolvedTrackListener implements StreamInfoTask.PlayerListener {
	final Radio264575 outer;
	final AudioItem track;

	ResolvedTrackListener (Radio264575 Radio264575, AudioItem i) {
		outer = Radio264575;
		track = i;
	}

	/**
	 * The result is paired with the track captured at construction, so it is applied to the track
	 * that was asked for.
	 */
	public final void onShoutcastInfo (ShoutcastInfo item) {
		outer.loadTrackInfo (track, item);
	}

	public final void onError (String url, int code) {
		/* Keep the failure text for these two codes. */
		if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH) {
			// Either error code records the failing stream's address.
			outer.lastBadHtml = url;
		}
	}
} /* ResolvedTrackListener */
