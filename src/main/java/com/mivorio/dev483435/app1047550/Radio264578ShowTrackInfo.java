/*
 * Runnable that removes dialog 3 and fills the radio's track info fields from one AudioItem's
 * title and description, with artist, album, year and Shoutcast text blanked. It then sets
 * showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264578ShowTrackInfo implements Runnable {
  final Radio264578 radio;
  final AudioItem audioItem;

  Radio264578ShowTrackInfo(Radio264578 radio, AudioItem item)
  {
    this.radio = radio;
    audioItem = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.trackInfoTitle = audioItem.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = audioItem.description;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
