/*
 * Callback for one AudioItem's track metadata. It writes the item's title and description, plus
 * artist, album and year from the TrackInfo, into the activity's trackInfo fields, then marks the
 * info as showing and opens dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264565TrackInfoCallback implements TrackInfoCallback {
    final Radio264565 radio;
    final AudioItem item;

    Radio264565TrackInfoCallback(Radio264565 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is filled in.
        this.radio.removeDialog(3);
        this.radio.trackInfoTitle = this.item.title;
        // A null TrackInfo sets artist, album and year to empty strings, so no values from an
        // earlier lookup are left behind.
        if(trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        // The Shoutcast text is cleared on both paths, so an earlier stream lookup's statistics
        // are not shown for this item.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
