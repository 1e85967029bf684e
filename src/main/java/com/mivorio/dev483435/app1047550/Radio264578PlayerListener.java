/*
 * Passes StreamInfoTask callbacks for one AudioItem, fixed at construction, on to a radio screen.
 * Shoutcast info goes with that item to showShoutcastInfo. Errors with any code other than the two
 * checked below are ignored.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264578PlayerListener implements StreamInfoTask.PlayerListener {
  final Radio264578 radio;
  final AudioItem audioItem;

  Radio264578PlayerListener(Radio264578 radio, AudioItem item)
  {
    this.radio = radio;
    audioItem = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    radio.showShoutcastInfo(audioItem, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Either error code records the failing stream's address.
    if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH) {
      radio.lastHtml = url;
    }
  }
}
