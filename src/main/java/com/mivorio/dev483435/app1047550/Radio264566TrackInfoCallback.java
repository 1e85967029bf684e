/*
 * Callback for one AudioItem's metadata. It removes dialog 3, copies the item's title and
 * description and any TrackInfo artist, album and year into the Radio264566 fields, and then opens
 * dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264566TrackInfoCallback implements TrackInfoCallback {
	/** Synthetic field */
	final Radio264566 radio;
	/** Synthetic field */
	final AudioItem item;

	Radio264566TrackInfoCallback(Radio264566 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		this.radio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		} else {
			// A null TrackInfo gives empty strings rather than nulls for the three fields.
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		// Cleared on both paths, so text from a previous stream lookup does not stay in view.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
