package com.mivorio.dev483435.app1047550;

final class Radio264579$15 implements StreamInfoTask.PlayerListener {

    Radio264579$15 (Radio264579 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        radio.loadTrackInfo(item, info);
    }

    @Override
    public final void onError(String code, int state) {
        // Only states -3 and -1 keep the reported code in lastBadHtml. Other errors are dropped.
        if (state == -3 || state == -1) {
            radio.lastBadHtml = code;
        }
    }

    final Radio264579 radio;

    final AudioItem item;
}
