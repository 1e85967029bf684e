/*
 * Fills the radio's track-info fields from a lookup result for one item, then closes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264569TrackInfoCallback implements TrackInfoCallback {
    final Radio264569 radio;
    final AudioItem item;

    Radio264569TrackInfoCallback(Radio264569 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values left from an earlier item are not
        // shown.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.
                    trackInfoArtist =
                    radio.
                            trackInfoAlbum =
                            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Set before showDialog(2), so the flag is already true when that dialog opens.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
