/*
 * Connects a stream-info lookup for one item back to a Radio264573 screen. Shoutcast details go to
 * fetchTrackInfo together with that item, only fetch and bad-HTML errors are kept, as lastHtml,
 * and other codes are dropped.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264573PlayerListener implements StreamInfoTask.PlayerListener {
  final Radio264573 radio;
  final AudioItem item;
  
  Radio264573PlayerListener(final Radio264573 radio, final AudioItem a_item) {
    this.radio = radio;
    this.item = a_item;
  }
  
  @Override public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
    radio.fetchTrackInfo(item, shoutcastInfo);
  }

  @Override public final void onError(String url, int code) {
  	// Either error code records the failing stream's address.
  	if ((code == StreamInfoTask.ERROR_BAD_HTML) || (code == StreamInfoTask.ERROR_FETCH))
  		radio.lastHtml = url;
  }
}
