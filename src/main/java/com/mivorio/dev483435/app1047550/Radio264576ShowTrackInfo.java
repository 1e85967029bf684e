/*
 * Runnable that removes dialog 3 on Radio264576 and fills its track-info fields from the item
 * only. Title and description are kept; artist, album, year and shoutcast are set to empty
 * strings. It then marks showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264576ShowTrackInfo implements Runnable {
   final Radio264576 radio;
   final AudioItem item;

   Radio264576ShowTrackInfo(Radio264576 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
