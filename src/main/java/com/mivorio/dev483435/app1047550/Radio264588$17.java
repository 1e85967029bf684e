package com.mivorio.dev483435.app1047550;

final class Radio264588$17 implements Runnable {
    final Radio264588 this$0;
    final AudioItem item;

    Radio264588$17(final Radio264588 r, final AudioItem ai) {
        this$0 = r;
        item = ai;
    }

    @Override
    public final void run() {
        // Used when no track info was fetched. Only title and description come from the item; the
        // other fields are blanked before dialog 2 opens.
        this$0.removeDialog(3);
        
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
