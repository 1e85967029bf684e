/*
 * Fills the activity's track-info fields from the item alone, with title and description kept and
 * artist, album, year and stream info blanked. It then removes dialog 3 and shows dialog 2, as a
 * runnable that can be posted to run later.
 */
package com.mivorio.dev483435.app1047550;

final class FallbackTrackInfoRunnable implements Runnable {
    final Radio264563 activity;
    private final AudioItem item;

    FallbackTrackInfoRunnable(Radio264563 radio264563, AudioItem audioItem) {
        this.activity = radio264563;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
