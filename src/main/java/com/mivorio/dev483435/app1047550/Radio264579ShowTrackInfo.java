/*
 * Runnable that removes the radio's dialog 3 and copies one AudioItem's title and description into
 * the radio's track info fields, with artist, album, year and Shoutcast text set empty. It then
 * sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264579ShowTrackInfo implements Runnable {
    Radio264579ShowTrackInfo (Radio264579 radio, AudioItem item) {
        super();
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
    final Radio264579 radio;

    final AudioItem item;
}
