/*
 * Runnable that closes dialog 3 and fills the radio's track-info fields from the audio item alone,
 * with no lookup result. It then opens dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264587ShowTrackInfo implements Runnable {

	final Radio264587 radio;
	
	final AudioItem item;

    Radio264587ShowTrackInfo(Radio264587 radio, AudioItem item) {
    	this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
    	this.radio.removeDialog(3);
        
        this.radio.trackInfoTitle = this.item.title;
        // With no lookup data, artist, album, year and the Shoutcast line are cleared so values
        // from a previously shown track do not carry over.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
