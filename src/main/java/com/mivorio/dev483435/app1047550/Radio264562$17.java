package com.mivorio.dev483435.app1047550;

/**
 * Fallback when no track info is available: shows dialog 2 with only the item's title and
 * description.
 */
final class Radio264562$17 implements Runnable {
    final Radio264562 this$0;
    final AudioItem val$audioItem;

    Radio264562$17(Radio264562 this$0, AudioItem audioItem)
    {
      this.this$0 = this$0;
      this.val$audioItem = audioItem;
    }
  
    @Override
    public final void run()
    {
      this.this$0.removeDialog(3);
      this.this$0.onDelayedAdLoad();
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
    }    
  }
