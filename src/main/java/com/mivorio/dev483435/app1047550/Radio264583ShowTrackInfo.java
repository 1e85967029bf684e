/*
 * Runnable that fills the activity's track info fields from one AudioItem and opens dialog 2. It
 * keeps only the item's title and description and blanks artist, year, album and shoutcast text.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264583ShowTrackInfo
    implements Runnable
{

    final AudioItem item;
    final Radio264583 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio264583ShowTrackInfo(Radio264583 radio264583, AudioItem audioitem)
    {
        super();
        radio = radio264583;
        item = audioitem;
    }
}
