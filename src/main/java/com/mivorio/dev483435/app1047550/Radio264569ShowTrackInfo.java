/*
 * A Runnable that shows the track info dialog for one item without any fetched metadata. It closes
 * dialog 3 and fills the radio's track info fields, taking title and description from the item and
 * blanking artist, album, year and Shoutcast text. It then sets showingTrackInfo and opens dialog
 * 2, after every field has been assigned.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264569ShowTrackInfo implements Runnable {
    final Radio264569 radio;
    final AudioItem item;

    Radio264569ShowTrackInfo(Radio264569 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Blanked here as well, so no values remain from an earlier track.
        radio.trackInfoTitle = item.title;
        radio.
                trackInfoArtist =
                radio.
                        trackInfoAlbum =
                        radio.
                                trackInfoYear =
                                radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
