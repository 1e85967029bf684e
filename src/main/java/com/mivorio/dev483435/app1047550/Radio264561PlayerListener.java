/*
 * Links a stream info lookup to the Radio264561 screen for one AudioItem. A result goes to
 * showTrackInfo together with the item captured at construction, and the two fetch error codes
 * store the url in lastBadHtml.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264561PlayerListener implements StreamInfoTask.PlayerListener {
    final Radio264561 radio;
    final AudioItem item;
    
    Radio264561PlayerListener(final Radio264561 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }
    
    /**
     * Any other error code is ignored and leaves lastBadHtml unchanged.
     */
    @Override
    public final void onError(final String url, int code) {
        // Either error code records the failing stream's address.
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH)
            this.radio.lastBadHtml = url;
    }
}
