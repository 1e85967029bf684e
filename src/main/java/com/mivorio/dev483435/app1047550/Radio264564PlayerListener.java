/*
 * Connects a stream info lookup to Radio264564 for the item captured at construction. Results go
 * to onTrackInfoLoaded, and the two fetch error codes record the url in lastMetadataHtml.
 */
package com.mivorio.dev483435.app1047550;

/* package */ final class Radio264564PlayerListener implements StreamInfoTask.PlayerListener {
    final Radio264564 radio;
    final AudioItem item;

    Radio264564PlayerListener(Radio264564 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo resolved)
    {
        // The stored item, not the result, tells the screen which track the info belongs to.
        this.radio.onTrackInfoLoaded(this.item, resolved);
    }

    /**
     * Any other error code is ignored and leaves lastMetadataHtml unchanged.
     */
    @Override
    public final void onError(String url, int code)
    {
        // Either error code records the failing stream's address.
        if ((code == StreamInfoTask.ERROR_BAD_HTML) || (code == StreamInfoTask.ERROR_FETCH))
        {
            this.radio.lastMetadataHtml = url;
        }
    }
}
