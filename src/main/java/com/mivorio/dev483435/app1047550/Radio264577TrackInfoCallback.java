/*
 * Fills the activity's track-info fields for one item, then swaps dialog 3 for dialog 2. Title and
 * description come from the item and Shoutcast is cleared; a null TrackInfo leaves artist, album
 * and year blank.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264577TrackInfoCallback implements TrackInfoCallback {

	final Radio264577 radio;
	final AudioItem item;

	Radio264577TrackInfoCallback(Radio264577 _r, AudioItem _item) {
		radio = _r;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		radio.removeDialog(3);
		radio.trackInfoTitle = item.title;
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
