/*
 * Receives looked-up TrackInfo for one AudioItem and moves it into a Radio264560's track info
 * fields before showing dialog 2 in place of dialog 3. Title and description always come from the
 * item, and the Shoutcast text is always cleared. A null result blanks artist, album and year
 * rather than leaving values from an earlier track.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264560TrackInfoCallback implements TrackInfoCallback {

    final AudioItem item;
    final Radio264560 radio;

    Radio264560TrackInfoCallback(Radio264560 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.refreshAdapter();
        radio.showDialog(2);
    }
}
