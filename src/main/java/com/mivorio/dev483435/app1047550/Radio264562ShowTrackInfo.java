/*
 * Runnable for Radio264562 that swaps progress dialog 3 for track info dialog 2. It writes the
 * item's title and description into the screen's shared trackInfo fields and blanks the other
 * four.
 */
package com.mivorio.dev483435.app1047550;

/**
 * Fallback when no track info is available: shows dialog 2 with only the item's title and
 * description.
 */
final class Radio264562ShowTrackInfo implements Runnable {
    final Radio264562 radio;
    final AudioItem audioItem;

    Radio264562ShowTrackInfo(Radio264562 radio, AudioItem audioItem)
    {
      this.radio = radio;
      this.audioItem = audioItem;
    }
  
    @Override
    public final void run()
    {
      this.radio.removeDialog(3);
      // The delayed ad load is requested after dialog 3 is removed and before any field changes.
      this.radio.onDelayedAdLoad();
      this.radio.trackInfoTitle = this.audioItem.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.audioItem.description;
      // The flag is set only after every field is written, just before dialog 2 opens.
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
    }    
  }
