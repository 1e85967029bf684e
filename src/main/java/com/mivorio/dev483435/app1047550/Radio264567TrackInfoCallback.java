/*
 * Callback for one AudioItem's metadata. It removes dialog 3, fills the Radio264567 track info
 * from the item and an optional TrackInfo, then opens dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev483435.app1047550;

// Shows the received track info
final class Radio264567TrackInfoCallback implements TrackInfoCallback {
	final Radio264567 radio;
	final AudioItem item;
	Radio264567TrackInfoCallback(Radio264567 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Remove dialog
		radio.removeDialog(3);
		
		// Show track info
		radio.trackInfoTitle = item.title;
		// A null TrackInfo yields empty artist, album and year instead of leaving the previous
		// track's values.
		if (info!=null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Cleared on both paths, so a previous stream lookup's text does not carry over.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	

}
