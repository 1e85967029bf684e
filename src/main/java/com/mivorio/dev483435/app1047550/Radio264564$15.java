package com.mivorio.dev483435.app1047550;

/* package */ final class Radio264564$15 implements StreamInfoTask.PlayerListener {
    final Radio264564 radio;
    final AudioItem item;

    Radio264564$15(Radio264564 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo resolved)
    {
        this.radio.onTrackInfoLoaded(this.item, resolved);
    }

    @Override
    public final void onError(String html, int errorType)
    {
        // Only error types -3 and -1 store the html. Other failures keep the previous
        // lastMetadataHtml.
        if ((errorType == -3) || (errorType == -1))
        {
            this.radio.lastMetadataHtml = html;
        }
    }
}
