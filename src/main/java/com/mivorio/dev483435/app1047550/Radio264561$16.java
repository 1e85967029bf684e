package com.mivorio.dev483435.app1047550;

final class Radio264561$16 implements TrackInfoCallback {
    final /* synthetic */ Radio264561 radio;
    final /* synthetic */ AudioItem item;

    Radio264561$16(final Radio264561 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio264561.resetTrackInfoState(radio);
        this.radio.itemTitle = this.item.title;
        // A null trackInfo still shows dialog 2, with empty strings rather than nulls in the track
        // fields.
        if (trackInfo != null) {
            this.radio.trackTitle = trackInfo.title;
            this.radio.trackArtist = trackInfo.artist;
            this.radio.trackAlbum = trackInfo.album;
        }
        else {
            this.radio.trackTitle = "";
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
        }
        // The genre is always cleared on this path.
        this.radio.streamGenre = "";
        this.radio.itemDescription = this.item.description;
        // The fields are filled before infoLoaded is set and the view is refreshed.
        Radio264561.fillTrackFields(this.radio);
        this.radio.infoLoaded = true;
        Radio264561.refreshTrackInfoView(this.radio);
        this.radio.showDialog(2);
    }
}
