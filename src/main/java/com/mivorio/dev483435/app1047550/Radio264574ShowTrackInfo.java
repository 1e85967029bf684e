/*
 * Runnable that removes dialog 3 on the Radio264574 activity and fills its track-info fields from
 * the item alone. Title and description are kept; artist, album, year and shoutcast are emptied.
 * It then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264574ShowTrackInfo implements Runnable {
	
	    final AudioItem item;
	    final Radio264574 radio;

	    Radio264574ShowTrackInfo(Radio264574 radio264574, AudioItem item_) {
	        this.radio = radio264574;
	        item = item_;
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
