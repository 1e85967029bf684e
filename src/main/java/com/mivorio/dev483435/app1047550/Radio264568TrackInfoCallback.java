/*
 * TrackInfoCallback for one AudioItem that removes dialog 3 and copies artist, year and album from
 * the received TrackInfo into the outer Radio264568, using empty strings when it is null; title
 * and description always come from the item, and the stream-info field is always cleared before
 * dialog 2 is shown.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264568TrackInfoCallback implements TrackInfoCallback {
    final Radio264568 outer;
    final AudioItem item;

    Radio264568TrackInfoCallback(final Radio264568 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);

        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoYear = trackInfo.year;
            outer.trackInfoAlbum = trackInfo.album;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoYear = "";
            outer.trackInfoAlbum = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        /* Display the play screen. */
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
