/*
 * Runnable that closes progress dialog 3 and fills Radio264561's track info fields from the item's
 * title and description, with artist, album and shoutcast blanked. It then marks the info as
 * showing and opens dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264561ShowTrackInfo implements Runnable {
    final Radio264561 radio;
    final AudioItem item;
    
    Radio264561ShowTrackInfo(final Radio264561 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
