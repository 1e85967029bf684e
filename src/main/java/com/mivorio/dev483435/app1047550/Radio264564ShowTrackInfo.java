/*
 * Runnable that opens a Radio264564's track info dialog with no looked-up metadata. It removes
 * dialog 3 and copies title and description from the item. It clears artist, album, year and
 * Shoutcast text. It then sets showingTrackInfo and calls showDialog(2). Unlike the Radio264560
 * variant, it does not refresh any list.
 */
package com.mivorio.dev483435.app1047550;

/* package */ final class Radio264564ShowTrackInfo implements Runnable {
    final Radio264564 radio;
    final AudioItem item;

    Radio264564ShowTrackInfo(Radio264564 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        this.radio.trackTitle = this.item.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
