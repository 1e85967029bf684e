package com.mivorio.dev483435.app1047550;

final class Radio264588$15 implements StreamInfoTask.PlayerListener {
    final Radio264588 this$0;
    final AudioItem item;

    Radio264588$15(final Radio264588 r, final AudioItem ai) {
        this$0 = r;
        item = ai;
    }

    @Override
    public final void onError(String html, int errId) {
        // Only error codes -3 and -1 keep the returned HTML. Every other error is ignored.
        if(errId == -3
                || errId == -1) {
            this$0.lastBadHtml = html;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo si) {
        this$0.showTrackInfo(item, si);
    }
}
