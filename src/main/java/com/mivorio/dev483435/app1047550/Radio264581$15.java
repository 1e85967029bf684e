package com.mivorio.dev483435.app1047550;

/**
 * Passes stream metadata or errors for val$item back to this$0.
 */
final class Radio264581$15 implements StreamInfoTask.PlayerListener {
    final /* synthetic */ Radio264581 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio264581$15(final Radio264581 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Either error code records the failing stream's address.
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH) {
            this.this$0.lastBadHtml = url;
        }
    }
}
