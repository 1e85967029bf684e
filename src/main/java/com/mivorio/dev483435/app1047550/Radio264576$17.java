package com.mivorio.dev483435.app1047550;

final class Radio264576$17 implements Runnable {
   final Radio264576 this$0;
   final AudioItem val$item;

   Radio264576$17(Radio264576 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Shows only the item's title and description. Artist, album, year and Shoutcast are cleared
      // so earlier values do not appear.
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
