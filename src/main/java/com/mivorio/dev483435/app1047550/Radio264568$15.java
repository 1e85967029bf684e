package com.mivorio.dev483435.app1047550;

/**
 * Listener for one stream item; info goes to the owner, and some errors are kept.
 */
final class Radio264568$15 implements ShoutcastReader.PlayerListener {
	final Radio264568 outer;
    final AudioItem item;

	Radio264568$15(final Radio264568 outer, final AudioItem item) {
		this.outer = outer;
        this.item = item;
	}

	@Override
    public final void onInfo(final ShoutcastInfo info) {
		Radio264568.access$2700(outer, item, info);
	}

	@Override
	public final void onError(final String error, final int chunkType) {
		// Only chunk types -3 and -1 record the error; every other type is ignored.
		if ((chunkType == -3) || (chunkType == -1)) {
			outer.streamError = error;
		}
	}
}
