package com.mivorio.dev483435.app1047550;

final class Radio264561$17 implements Runnable {
    final /* synthetic */ Radio264561 radio;
    final /* synthetic */ AudioItem item;
    
    Radio264561$17(final Radio264561 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio264561.resetTrackInfoState(this.radio);
        // Unlike the track-info callback, the view is refreshed here before the fields are filled
        // and before infoLoaded becomes true.
        Radio264561.refreshTrackInfoView(this.radio);
        this.radio.itemTitle = this.item.title;
        this.radio.trackTitle = "";
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.streamGenre = "";
        this.radio.itemDescription = this.item.description;
        Radio264561.fillTrackFields(this.radio);
        this.radio.infoLoaded = true;
        this.radio.showDialog(2);
    }
}
