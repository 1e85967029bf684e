package com.mivorio.dev483435.app1047550;

/**
 * Shows the track info dialog with only the item's own title and description; all looked-up fields
 * are left blank.
 */
final class Radio264578$17 implements Runnable {
  final Radio264578 this$0;
  final AudioItem audioItem;

  Radio264578$17(Radio264578 radio, AudioItem item)
  {
    this$0 = radio;
    audioItem = item;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.trackInfoTitle = audioItem.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = audioItem.description;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
