/*
 * Runnable that fills the Radio264566 track info with only the item's own title and description
 * and blanks artist, album, year and Shoutcast text. It then sets showingTrackInfo and opens
 * dialog 2, after removing dialog 3.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264566ShowTrackInfo implements Runnable {
	/** Synthetic field */
	final Radio264566 radio;
	/** Synthetic field */
	final AudioItem item;

	Radio264566ShowTrackInfo(Radio264566 activity, AudioItem item) {
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// The flag is set before showDialog(2), so the dialog shows this item's text.
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
