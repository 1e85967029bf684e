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
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Dialog 3 is removed and loading is stopped before the fields are filled.
		this.radio.removeDialog(3);
		this.radio.stopTrackInfoLoading();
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
		this.radio.updateTrackInfoText();
		this.radio.trackInfoAvailable = true;
		// The reset comes after the fields and the flag are set and before dialog 2 is shown.
		this.radio.resetTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
