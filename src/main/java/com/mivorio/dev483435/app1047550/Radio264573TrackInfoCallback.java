/*
 * Fills a Radio264573 screen's track-info fields for the item fixed at construction, taking
 * artist, album and year from the metadata or leaving them blank when it is null. It then closes
 * dialog 3, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264573TrackInfoCallback implements TrackInfoCallback {
  final Radio264573 radio;
  final AudioItem item;
  
  Radio264573TrackInfoCallback(final Radio264573 radio, final AudioItem a_item) {
    this.radio = radio;
    this.item = a_item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    radio.removeDialog(3);
    radio.trackInfoTitle = item.title;
    if (info != null) { 
      radio.trackInfoArtist = info.artist; 
      radio.trackInfoAlbum = info.album; 
      radio.trackInfoYear = info.year;
    } else { 
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
