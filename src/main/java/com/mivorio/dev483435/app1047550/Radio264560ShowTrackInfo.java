/*
 * Runnable that shows a Radio264560 track info dialog without metadata. It removes dialog 3,
 * refreshes the list, takes title and description from the item, and sets artist, album, year and
 * Shoutcast text to empty strings. It then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264560ShowTrackInfo implements Runnable {

    final AudioItem item;
    final Radio264560 radio;

   Radio264560ShowTrackInfo(Radio264560 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.refreshAdapter();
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
