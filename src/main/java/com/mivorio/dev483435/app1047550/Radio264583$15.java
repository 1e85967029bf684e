package com.mivorio.dev483435.app1047550;

/**
 * Listener bound to one Radio264583 and one AudioItem; shoutcast info is passed on together with
 * that item.
 */
final class Radio264583$15 implements StreamInfoTask.PlayerListener {

    final Radio264583 radio;
    final AudioItem item;

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // only the messages for codes -3 and -1 are kept
        if(i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    Radio264583$15(Radio264583 radio264583, AudioItem audioitem)
    {
        super();
        radio = radio264583;
        item = audioitem;
    }
}
