package com.mivorio.dev483435.app1047550;

final class Radio264581$16 implements TrackInfoCallback {
    final /* synthetic */ Radio264581 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio264581$16(final Radio264581 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new details.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$item.title;
        // Without track info, artist, album and year are blanked so values from the previously
        // shown item do not carry over.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
