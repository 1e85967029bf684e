/*
 * Copies a track-info lookup result for one item into the activity's track-info fields, then
 * removes dialog 3 and shows dialog 2 with those values.
 */
package com.mivorio.dev483435.app1047550;

final class TrackInfoReceiver implements TrackInfoCallback {
    private final Radio264563 activity;
    private final AudioItem item;

    TrackInfoReceiver(Radio264563 radio264563, AudioItem audioItem) {
        this.activity = radio264563;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year blanked, so the item's
        // title and description are still shown.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Stream info is blanked on both branches.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
