/*
 * TrackInfoCallback bound to one radio and one AudioItem. On a result it removes dialog 3 and
 * fills the radio's track info fields: title and description from the item, and artist, album and
 * year from the metadata. It then sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264579TrackInfoCallback implements TrackInfoCallback {
    Radio264579TrackInfoCallback (Radio264579 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        // trackInfo may be null
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast text is emptied on both paths; metadata only ever supplies artist, album and
        // year.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio264579 radio;

    final AudioItem item;
}
