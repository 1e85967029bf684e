/*
 * Runnable that sets the Radio264567 track info to the item's title and description only, with
 * empty artist, album, year and Shoutcast text. It then flags the info as showing and opens dialog
 * 2.
 */
package com.mivorio.dev483435.app1047550;

// Shows the track info dialog without extra details
final class Radio264567ShowTrackInfo implements Runnable {
	final Radio264567 radio;
	final AudioItem item;
	Radio264567ShowTrackInfo(Radio264567 r, AudioItem i) {
		radio = r;
		item = i;
	}
	
	@Override
	public final void run() {
		// Remove dialog
		radio.removeDialog(3);
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Set before showDialog(2), so the dialog is filled with these values.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
