/*
 * Relays one audio item's StreamInfoTask results to Radio264588: a fetch or page error stores the
 * stream address in lastBadHtml, and any statistics, including the empty instance sent after an
 * error, go to showTrackInfo.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264588PlayerListener implements StreamInfoTask.PlayerListener {
    final Radio264588 radio;
    final AudioItem item;

    Radio264588PlayerListener(final Radio264588 r, final AudioItem ai) {
        this.radio = r;
        item = ai;
    }

    @Override
    public final void onError(String url, int code) {
        // Either error code records the failing stream's address.
        if(code == StreamInfoTask.ERROR_BAD_HTML
                || code == StreamInfoTask.ERROR_FETCH) {
            radio.lastBadHtml = url;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo si) {
        radio.showTrackInfo(item, si);
    }
}
