/*
 * Callback that turns a TrackInfo result for one AudioItem into the activity's track info fields.
 * It closes dialog 3 and takes title and description from the item. Artist, year and album come
 * from the result. It then opens dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264583TrackInfoCallback
    implements TrackInfoCallback
{

    final AudioItem item;
    final Radio264583 radio;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, year and album, while the shoutcast text is blanked either
        // way.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoYear = trackinfo.year;
            radio.trackInfoAlbum = trackinfo.album;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio264583TrackInfoCallback(Radio264583 radio264583, AudioItem audioitem)
    {
        super();
        radio = radio264583;
        item = audioitem;
    }
}
