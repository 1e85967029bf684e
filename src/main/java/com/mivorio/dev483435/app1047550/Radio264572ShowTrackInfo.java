package com.mivorio.dev483435.app1047550;

/**
 * Used when no track info is available.
 */
final class Radio264572ShowTrackInfo implements Runnable {
	final Radio264572 radio;
    final AudioItem item;

	Radio264572ShowTrackInfo(Radio264572 radio, AudioItem item) {
		this.radio = radio;
        this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);



		// no track info, so only the item's own fields are filled in
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = ""; 
        radio.trackInfoAlbum = ""; 
        radio.trackInfoYear = ""; 
        radio.trackInfoShoutcast = ""; 
		radio.trackInfoDescription = item.description;


        // set boolean to signal playback initiated
        radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
