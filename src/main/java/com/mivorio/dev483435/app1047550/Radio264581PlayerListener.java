package com.mivorio.dev483435.app1047550;

/**
 * Passes stream metadata or errors for item back to radio.
 */
final class Radio264581PlayerListener implements StreamInfoTask.PlayerListener {
    final Radio264581 radio;
    final AudioItem item;

    Radio264581PlayerListener(final Radio264581 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this.radio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Either error code records the failing stream's address.
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH) {
            this.radio.lastBadHtml = url;
        }
    }
}
