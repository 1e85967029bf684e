/*
 * Callback that removes dialog 3 on Radio264574 when a TrackInfo result arrives. It takes the
 * title and description from the stored item and artist, album and year from the result, empties
 * the shoutcast text and shows dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264574TrackInfoCallback implements TrackInfoCallback {
	
	    final AudioItem item;
	    final Radio264574 radio;

	    Radio264574TrackInfoCallback(Radio264574 radio264574, AudioItem item) {
	        this.radio = radio264574;
	        this.item = item;
	    }
	    
	    @Override
	    public final void onTrackInfo(TrackInfo ti) {
	        radio.removeDialog(3);
			radio.trackInfoTitle = item.title;
			// A null result leaves artist, album and year as empty strings rather than null.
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
