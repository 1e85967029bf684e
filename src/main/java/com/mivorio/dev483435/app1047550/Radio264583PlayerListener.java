/*
 * Adapts StreamInfoTask callbacks for one audio item onto a Radio264583 instance. Shoutcast info
 * goes to its showTrackInfo together with the item captured at construction, and the two listed
 * error codes store the failing URL in its lastBadHtml field.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264583PlayerListener implements StreamInfoTask.PlayerListener {

    final Radio264583 radio;
    final AudioItem item;

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Either error code records the failing stream's address.
        if(code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH)
            radio.lastBadHtml = url;
    }

    Radio264583PlayerListener(Radio264583 radio264583, AudioItem audioitem)
    {
        super();
        radio = radio264583;
        item = audioitem;
    }
}
