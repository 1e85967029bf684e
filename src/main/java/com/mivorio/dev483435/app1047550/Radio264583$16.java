package com.mivorio.dev483435.app1047550;

final class Radio264583$16
    implements TrackInfoCallback
{

    final AudioItem item;
    final Radio264583 radio;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio264583.restoreWindow(radio);
        radio.infoTitle = item.title;
        if(trackinfo != null)
        {
            radio.infoArtist = trackinfo.artist;
            radio.infoTrack = trackinfo.track;
            radio.infoAlbum = trackinfo.album;
        } else
        {
            radio.infoArtist = "";
            radio.infoTrack = "";
            radio.infoAlbum = "";
        }
        radio.infoComment = "";
        radio.infoSubtitle = item.subtitle;
        Radio264583.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio264583.refreshControls(radio);
        radio.showDialog(2);
    }

    Radio264583$16(Radio264583 radio264583, AudioItem audioitem)
    {
        super();
        radio = radio264583;
        item = audioitem;
    }
}
