package com.mivorio.dev483435.app1047550;

/**
 * Forwards stream metadata for one AudioItem to the Radio264580 and records the URL of a stream
 * that failed with certain errors.
 */
final class Radio264580PlayerListener implements StreamInfoTask.PlayerListener {
	private final Radio264580 radio;
	private final AudioItem item;
	
	/**
	 * A PlayerListener that forwards stream metadata for an AudioItem and records
	 * the URL of a stream that reported an error.
	 * 
	 * @param radio the Radio264580 this will serve.
	 * @param item the AudioItem this will reference.
	 */
	Radio264580PlayerListener(final Radio264580 radio, final AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev483435.app1047550.StreamMetadataReader.PlayerListener#onTrackInfoReceived(com.mivorio.dev483435.app1047550.StreamMetadata)
	 */
	@Override
	public final void onShoutcastInfo(final ShoutcastInfo trackInfo) {
		this.radio.loadTrackInfo(this.item, trackInfo);
	}
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev483435.app1047550.StreamMetadataReader.PlayerListener#onStreamError(java.lang.String, int)
	 */
	@Override
	public final void onError(final String url, final int code) {
		// Either error code records the failing stream's address.
		if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH) {
			this.radio.lastBadHtml = url;
		}
	}
}
