package com.mivorio.dev483435.app1047550;

final class Radio264580TrackInfoCallback implements TrackInfoCallback {
	private final Radio264580 radio;
	private final AudioItem item;
	
	/**
	 * A TrackInfoCallback that shows the track info dialog once the track info lookup has finished.
	 * 
	 * @param radio the Radio264580 this will serve.
	 * @param item the AudioItem to use to load the info.
	 */
	Radio264580TrackInfoCallback(final Radio264580 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/* (non-Javadoc)
	 * @see com.mivorio.dev483435.app1047550.TrackInfoCallback#onTrackInfoLoaded(com.mivorio.dev483435.app1047550.TrackInfo)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed and loading is stopped before the fields are filled.
		this.radio.removeDialog(3);
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
