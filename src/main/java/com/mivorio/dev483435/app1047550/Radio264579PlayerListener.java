/*
 * Forwards stream info callbacks for one audio item to the radio, pairing each metadata result
 * with the item this listener was built for.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264579PlayerListener implements StreamInfoTask.PlayerListener {

    Radio264579PlayerListener (Radio264579 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        radio.loadTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Either error code records the failing stream's address.
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH) {
            // Any other error code leaves lastBadHtml unchanged.
            radio.lastBadHtml = url;
        }
    }

    final Radio264579 radio;

    final AudioItem item;
}
