/*
 * Takes a TrackInfo lookup result for one AudioItem and shows it in Radio264562's dialog 2. The
 * item supplies title and description, and the result supplies artist, album and year.
 */
package com.mivorio.dev483435.app1047550;

/**
 * Fills the track info fields, then opens dialog 2. The fields must be set first because the
 * dialog and retrieveArt read them.
 */
final class Radio264562TrackInfoCallback implements TrackInfoCallback {
    final Radio264562 radio;
    final AudioItem audioItem;

    Radio264562TrackInfoCallback(Radio264562 radio, AudioItem audioItem)
    {
      this.radio = radio;
      this.audioItem = audioItem;
    }
  
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      this.radio.removeDialog(3);
      this.radio.trackInfoTitle = this.audioItem.title;
      // A null result blanks artist, album and year instead of keeping the previous track's
      // values.
      if (trackInfo != null)
      {
        this.radio.trackInfoArtist = trackInfo.artist;
        this.radio.trackInfoAlbum = trackInfo.album;
        this.radio.trackInfoYear = trackInfo.year;
      }
      else
      {
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
      }
      // The shoutcast field is cleared on this path, whatever the lookup returned.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.audioItem.description;
      this.radio.showingTrackInfo = true;
      // The ad load runs after the fields and flag are set and before dialog 2 opens.
      this.radio.onDelayedAdLoad();
      this.radio.showDialog(2);
    }
  }
