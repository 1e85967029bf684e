/*
 * Receives TrackInfo for one AudioItem and fills a Radio264561's track info fields, then replaces
 * dialog 3 with dialog 2. A null result blanks artist and album. The year field is never written
 * here, so it keeps whatever value the activity already held. No list refresh happens here.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264561TrackInfoCallback implements TrackInfoCallback {
    final Radio264561 radio;
    final AudioItem item;

    Radio264561TrackInfoCallback(final Radio264561 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
