/*
 * Shows the info dialog for a track using only the item's own title and description, clearing the
 * artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev483435.app1047550;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio264586 radio;
	final AudioItem item;

    ShowTrackInfoRunnable(Radio264586 radio, AudioItem item)
    {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
	public final void run()
    {
    	// The info fields are filled before showDialog(2) so the dialog reads the new values.
    	radio.removeDialog(3);
    	radio.infoTitle = item.title;
    	radio.infoArtist = "";
    	radio.infoAlbum = "";
    	radio.infoYear = "";
		radio.infoShoutcast = "";
    	radio.infoDescription = item.description;
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
    }
}
