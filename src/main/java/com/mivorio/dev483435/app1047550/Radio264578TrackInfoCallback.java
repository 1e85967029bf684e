/*
 * TrackInfoCallback that removes the radio's dialog 3 and fills its track info fields: title and
 * description come from the bound item, and artist, album and year come from the result, or are
 * empty strings when the result is null. It then marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264578TrackInfoCallback implements TrackInfoCallback {
  final Radio264578 radio;
  final AudioItem audioItem;

  Radio264578TrackInfoCallback(Radio264578 radio, AudioItem item)
  {
    this.radio = radio;
    audioItem = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    radio.removeDialog(3);
    radio.trackInfoTitle = audioItem.title;
    if (info != null) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    }
    else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = audioItem.description;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
