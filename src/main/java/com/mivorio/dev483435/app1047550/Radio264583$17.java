package com.mivorio.dev483435.app1047550;

final class Radio264583$17
    implements Runnable
{

    final AudioItem item;
    final Radio264583 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio264583.restoreWindow(radio);
        Radio264583.refreshControls(radio);
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoTrack = "";
        radio.infoAlbum = "";
        radio.infoComment = "";
        radio.infoSubtitle = item.subtitle;
        Radio264583.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio264583$17(Radio264583 radio264583, AudioItem audioitem)
    {
        super();
        radio = radio264583;
        item = audioitem;
    }
}
