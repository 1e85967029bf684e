/*
 * Runnable that removes the radio's dialog 3, fills its track info fields from the item's title
 * and description only, sets showingTrackInfo and then shows dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264581ShowTrackInfo implements Runnable {
    final Radio264581 radio;
    final AudioItem item;

    Radio264581ShowTrackInfo(final Radio264581 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTitle = this.item.title;
        // Blanking these keeps values from an earlier item out.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
