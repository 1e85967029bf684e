package com.mivorio.dev483435.app1047550;

/**
 * Runnable that removes dialog 3 and opens dialog 2 showing only the item's title and description,
 * blanking artist, album, year and Shoutcast fields so values from an earlier track are not shown.
 */
final class Radio264570ShowTrackInfo implements Runnable {

	Radio264570ShowTrackInfo(Radio264570 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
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

	private final Radio264570 radio;
	private final AudioItem item;
}
