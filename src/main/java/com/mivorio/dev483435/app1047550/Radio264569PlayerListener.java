/*
 * Receives stream info results for one item and hands them to the radio activity. Shoutcast info
 * goes to showTrackInfo together with the item given at construction. A bad-HTML or fetch error
 * stores the failing URL in the radio's lastBadHtml field.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264569PlayerListener implements StreamInfoTask.PlayerListener {
    final Radio264569 radio;
    final AudioItem item;

    Radio264569PlayerListener(Radio264569 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        // Passes the item stored at construction, so the result stays tied to the item the fetch
        // was started for.
        radio.showTrackInfo(
                item,
                shoutcastinfo);
    }

    /**
     * Any other error code leaves lastBadHtml unchanged.
     */
    @Override
    public final void onError(String url, int code) {
        // Either error code records the failing stream's address.
        if (code == StreamInfoTask.ERROR_BAD_HTML ||
                code == StreamInfoTask.ERROR_FETCH) {
            radio.lastBadHtml = url;
        }
    }
}
