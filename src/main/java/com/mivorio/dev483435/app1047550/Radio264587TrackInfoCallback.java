/*
 * Takes the result of a track-info lookup for one audio item and writes it into the radio's shared
 * track-info fields. It then opens dialog 2 in place of dialog 3.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264587TrackInfoCallback implements TrackInfoCallback {
    final Radio264587 radio;
    final AudioItem item;

    Radio264587TrackInfoCallback(Radio264587 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        
        this.radio.trackInfoTitle = this.item.title;
        // A null result means the lookup found nothing; the dialog still opens, with the title and
        // description from the item and the other fields empty.
        if (trackInfo != null) {
        	radio.trackInfoArtist = trackInfo.artist;
        	radio.trackInfoAlbum = trackInfo.album;
        	radio.trackInfoYear = trackInfo.year;
        } else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        // The Shoutcast line is cleared in both branches.
        radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
