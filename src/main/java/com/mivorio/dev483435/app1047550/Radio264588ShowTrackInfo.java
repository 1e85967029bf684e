/*
 * Runnable that closes dialog 3, fills the radio's track-info fields from the audio item only, and
 * opens dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264588ShowTrackInfo implements Runnable {
    final Radio264588 radio;
    final AudioItem item;

    Radio264588ShowTrackInfo(final Radio264588 r, final AudioItem ai) {
        this.radio = r;
        item = ai;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        
        radio.trackInfoTitle = item.title;
        // Fields with no source here are set to empty strings so nothing from an earlier track
        // stays visible.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
