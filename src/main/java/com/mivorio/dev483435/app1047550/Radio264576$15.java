package com.mivorio.dev483435.app1047550;

final class Radio264576$15 implements StreamInfoTask.PlayerListener {
   final Radio264576 this$0;
   final AudioItem val$item;

   Radio264576$15(Radio264576 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onShoutcastInfo(ShoutcastInfo info) {
      this.this$0.showTrackInfo(this.val$item, info);
   }

   @Override
   public final void onError(String url, int code) {
      // Either error code records the failing stream's address.
      if(code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH) {
         this.this$0.lastBadHtml = url;
      }

   }
}
