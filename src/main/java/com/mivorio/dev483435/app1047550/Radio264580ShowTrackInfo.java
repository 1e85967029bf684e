package com.mivorio.dev483435.app1047550;

final class Radio264580ShowTrackInfo implements Runnable {
	private final Radio264580 radio;
	private final AudioItem item;
	
	/**
	 * A Runnable that shows the track info dialog using only the AudioItem's own title and description.
	 * 
	 * @param radio the Radio264580 this will serve.
	 * @param item the AudioItem the info is about.
	 */
	Radio264580ShowTrackInfo(final Radio264580 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.trackInfoTitle = this.item.title;
		// Cleared so that values from an earlier lookup do not show; only the item's own title and
		// description are used.
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
