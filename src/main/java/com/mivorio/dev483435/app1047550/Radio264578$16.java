package com.mivorio.dev483435.app1047550;

/**
 * Fills the track info fields from a lookup result. A null result blanks artist, album and year,
 * so values from an earlier item never show.
 */
final class Radio264578$16 implements TrackInfoCallback {
  final Radio264578 this$0;
  final AudioItem audioItem;

  Radio264578$16(Radio264578 radio, AudioItem item)
  {
    this$0 = radio;
    audioItem = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this$0.removeDialog(3);
    this$0.trackInfoTitle = audioItem.title;
    if (info != null) {
      this$0.trackInfoArtist = info.artist;
      this$0.trackInfoAlbum = info.album;
      this$0.trackInfoYear = info.year;
    }
    else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = audioItem.description;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
