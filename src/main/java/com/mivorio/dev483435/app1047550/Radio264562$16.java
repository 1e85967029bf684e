package com.mivorio.dev483435.app1047550;

/**
 * Fills the track info fields, then opens dialog 2. The fields must be set first because the
 * dialog and retrieveArt read them.
 */
final class Radio264562$16 implements TrackInfoCallback {
    final Radio264562 this$0;
    final AudioItem val$audioItem;

    Radio264562$16(Radio264562 this$0, AudioItem audioItem)
    {
      this.this$0 = this$0;
      this.val$audioItem = audioItem;
    }
  
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      if (trackInfo != null)
      {
        this.this$0.trackInfoArtist = trackInfo.artist;
        this.this$0.trackInfoAlbum = trackInfo.album;
        this.this$0.trackInfoYear = trackInfo.year;
      }
      else
      {
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.onDelayedAdLoad();
      this.this$0.showDialog(2);
    }
  }
