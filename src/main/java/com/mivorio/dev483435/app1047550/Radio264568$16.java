package com.mivorio.dev483435.app1047550;

/**
 * Fills the now-playing fields for the item and opens the play screen once track info arrives.
 */
final class Radio264568$16 implements TrackInfoCallback {
    final Radio264568 outer;
    final AudioItem item;

    Radio264568$16(final Radio264568 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        Radio264568.access$4300(outer);

        outer.nowPlayingStation = item.title;
        // Missing track info blanks the fields with empty strings rather than nulls.
        if (trackInfo != null) {
            outer.nowPlayingArtist = trackInfo.artist;
            outer.nowPlayingTitle = trackInfo.title;
            outer.nowPlayingAlbum = trackInfo.album;
        } else {
            outer.nowPlayingArtist = "";
            outer.nowPlayingTitle = "";
            outer.nowPlayingAlbum = "";
        }
        outer.nowPlayingComment = "";
        outer.nowPlayingSubtitle = item.subtitle;
        Radio264568.access$4100(outer);

        /* Display the play screen. */
        outer.showingNowPlaying = true;
        Radio264568.access$4500(outer);
        outer.showDialog(2);
    }
}
