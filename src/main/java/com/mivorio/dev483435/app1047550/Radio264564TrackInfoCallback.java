/*
 * Delivers TrackInfo for one AudioItem into a Radio264564's track fields and swaps dialog 3 for
 * dialog 2. When the result is null, artist, album and year become empty strings, so values from a
 * previous lookup cannot linger. Title and description always come from the item. The Shoutcast
 * text is always cleared before showingTrackInfo is set and the dialog is shown.
 */
package com.mivorio.dev483435.app1047550;

/* package */ final class Radio264564TrackInfoCallback implements TrackInfoCallback {
    final Radio264564 radio;
    final AudioItem item;

    Radio264564TrackInfoCallback(Radio264564 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        this.radio.removeDialog(3);
        this.radio.trackTitle = this.item.title;
        if (result != null)
        {
            this.radio.trackArtist = result.artist;
            this.radio.trackAlbum = result.album;
            this.radio.trackYear = result.year;
        }
        else
        {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
