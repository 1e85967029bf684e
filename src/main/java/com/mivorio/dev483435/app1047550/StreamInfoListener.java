/*
 * Passes a stream-info lookup back to the activity. A shoutcast result goes on to fetchTrackInfo
 * together with the remembered item, a fetch or bad-HTML error stores the failing URL in lastHtml,
 * and any other error code is ignored.
 */
package com.mivorio.dev483435.app1047550;

final class StreamInfoListener implements StreamInfoTask.PlayerListener {
    final Radio264563 activity;
    private final AudioItem item;

    StreamInfoListener(Radio264563 radio264563, AudioItem audioItem) {
        this.activity = radio264563;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this.activity.fetchTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Either error code records the failing stream's address.
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH) {
            this.activity.lastHtml = url;
        }
    }
}
