/*
 * Callback that turns a metadata result for one item into the radio's track info fields, then
 * removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264581TrackInfoCallback implements TrackInfoCallback {
    final Radio264581 radio;
    final AudioItem item;

    Radio264581TrackInfoCallback(final Radio264581 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blanked so earlier
        // values are not shown.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
