/*
 * Takes the result of a track-info lookup for one audio item and copies it into the radio's shared
 * track-info fields. It then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264588TrackInfoCallback implements TrackInfoCallback {
    final Radio264588 radio;
    final AudioItem item;

    Radio264588TrackInfoCallback(final Radio264588 r, final AudioItem ai) {
        this.radio = r;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        // When the lookup returns null, artist, album and year are blanked rather than left
        // unchanged, so the dialog never shows stale data.
        if( ti != null ) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
