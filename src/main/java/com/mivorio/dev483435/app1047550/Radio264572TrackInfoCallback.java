/*
 * Copies metadata for the item fixed at construction into a Radio264572 screen's track-info
 * fields, then replaces dialog 3 with dialog 2. Title and description always come from the item.
 * Artist, album and year come from the metadata, or are blank when it is null.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264572TrackInfoCallback implements TrackInfoCallback {
	final Radio264572 radio;
    final AudioItem item;

	Radio264572TrackInfoCallback(Radio264572 radio, AudioItem item) {
		this.radio = radio;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;


        // set boolean to signal playback initiated
        radio.showingTrackInfo = true;

		radio.showDialog(2);
	}

}
