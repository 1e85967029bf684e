package com.mivorio.dev483435.app1047550;

/**
 * This does the same as the track-info callback when no track info is available. Artist, album,
 * year and shoutcast are blanked so earlier values are not shown.
 */
final class Radio264581$17 implements Runnable {
    final /* synthetic */ Radio264581 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio264581$17(final Radio264581 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
