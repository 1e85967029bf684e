/*
 * Callback that removes dialog 3 on Radio264576 when a lookup finishes. It sets the title and
 * description from the item captured at construction, copies artist, album and year from the
 * result, clears the shoutcast text and shows dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264576TrackInfoCallback implements TrackInfoCallback {
   final Radio264576 radio;
   final AudioItem item;

   Radio264576TrackInfoCallback(Radio264576 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      radio.trackInfoTitle = this.item.title;
      // A null result empties artist, album and year, so the dialog shows only title and
      // description.
      if(info != null) {
         radio.trackInfoArtist = info.artist;
         radio.trackInfoAlbum = info.album;
         radio.trackInfoYear = info.year;
      } else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }

      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = this.item.description;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
