package com.mivorio.dev483435.app1047550;

/**
 * Shows dialog 2 with only the item's own title and description, the same fields a null TrackInfo
 * gives in Radio264565TrackInfoCallback.
 */
final class Radio264565ShowTrackInfo implements Runnable {
    final Radio264565 radio;
    final AudioItem item;

    Radio264565ShowTrackInfo(Radio264565 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
