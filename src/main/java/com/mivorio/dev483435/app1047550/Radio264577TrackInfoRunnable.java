/*
 * Sets the activity's track info from the item's title and description alone, blanking artist,
 * album, year and Shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264577TrackInfoRunnable implements Runnable {

	final Radio264577 radio;
	final AudioItem item;

	Radio264577TrackInfoRunnable(Radio264577 _r, AudioItem _item) {
		radio = _r;
		item = _item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
