package com.mivorio.dev483435.app1047550;

/**
 * Track-info callback that removes dialog 3, fills radio's track-info fields from the item and the
 * returned TrackInfo, then opens dialog 2. A null TrackInfo blanks artist, album and year instead,
 * and the Shoutcast field is cleared in both cases; showingTrackInfo is set before the dialog
 * opens.
 */
final class Radio264570TrackInfoCallback implements TrackInfoCallback {

	Radio264570TrackInfoCallback(Radio264570 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);

        radio.trackInfoTitle = item.title;
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	private final Radio264570 radio;
	private final AudioItem item;
	
}
