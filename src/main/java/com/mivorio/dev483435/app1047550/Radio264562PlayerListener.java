/*
 * Forwards StreamInfoTask.PlayerListener callbacks for one AudioItem to a Radio264562. Resolved
 * ShoutcastInfo goes to showTrackInfo along with the item. Of all error codes, only ERROR_BAD_HTML
 * and ERROR_FETCH are acted on: they store the failing address in lastBadHtml, and every other
 * code is dropped.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264562PlayerListener implements StreamInfoTask.PlayerListener {
    final Radio264562 radio;
    final AudioItem audioItem;

    Radio264562PlayerListener(Radio264562 radio, AudioItem audioItem)
    {
      this.radio = radio;
      this.audioItem = audioItem;
    }
  
    @Override
    public final void onShoutcastInfo(ShoutcastInfo resolvedTrack)
    {
      this.radio.showTrackInfo(this.audioItem, resolvedTrack);
    }
    
    @Override
    public final void onError(String url, int code)
    {
      // Either error code records the failing stream's address.
      if ((code == StreamInfoTask.ERROR_BAD_HTML) || (code == StreamInfoTask.ERROR_FETCH)) {
        this.radio.lastBadHtml = url;
      }
    }    
  }
