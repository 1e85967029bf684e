/*
 * Adapts StreamInfoTask.PlayerListener callbacks to one Radio264560 and one AudioItem.
 * ShoutcastInfo results go to the activity's showTrackInfo together with the item. Only the
 * bad-HTML and fetch error codes store the failing address in lastBadHtml; any other code is
 * ignored.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264560PlayerListener implements StreamInfoTask.PlayerListener {

    final AudioItem item;
    final Radio264560 radio;

    Radio264560PlayerListener(Radio264560 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public void onError(String url, int code) {
        // Either error code records the failing stream's address.
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH) {
            radio.lastBadHtml = url;
        }
    }
}
