package com.mivorio.dev483435.app1047550;

/**
 * Listener for one stream item; info goes to the owner, and some errors are kept.
 */
final class Radio264568$15 implements StreamInfoTask.PlayerListener {
	final Radio264568 outer;
    final AudioItem item;

	Radio264568$15(final Radio264568 outer, final AudioItem item) {
		this.outer = outer;
        this.item = item;
	}

	@Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String error, final int chunkType) {
		// Only chunk types -3 and -1 record the error; every other type is ignored.
		if ((chunkType == -3) || (chunkType == -1)) {
			outer.lastBadHtml = error;
		}
	}
}
