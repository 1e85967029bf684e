package com.mivorio.dev483435.app1047550;

final class Radio264576$16 implements TrackInfoCallback {
   final Radio264576 this$0;
   final AudioItem val$item;

   Radio264576$16(Radio264576 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      Radio264576 radio = this.this$0;
      radio.trackInfoTitle = this.val$item.title;
      // A null info still shows the dialog. Artist, album and year are blanked so values from an
      // earlier track are not shown.
      if(info != null) {
         radio = this.this$0;
         radio.trackInfoArtist = info.artist;
         radio.trackInfoAlbum = info.album;
         radio.trackInfoYear = info.year;
      } else {
         radio = this.this$0;
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }

      radio = this.this$0;
      // The Shoutcast field is always cleared on this path.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = this.val$item.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
