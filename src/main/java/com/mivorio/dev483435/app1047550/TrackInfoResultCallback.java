/*
 * Fills the radio's info fields from a track info lookup result for one item, then closes dialog 3
 * and opens dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class TrackInfoResultCallback implements TrackInfoCallback
{
	final Radio264586 radio;
	final AudioItem item;

    TrackInfoResultCallback(Radio264586 radio, AudioItem item)
    {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo)
    {
    	radio.removeDialog(3);
    	radio.infoTitle = item.title;
    	// A null result still opens the dialog, with empty artist, album and year next to the
    	// item's own title and description.
    	if (trackInfo != null)
    	{
    		radio.infoArtist = trackInfo.artist;
    		radio.infoAlbum = trackInfo.album;
    		radio.infoYear = trackInfo.year;
    	}
    	else
    	{
    		radio.infoArtist = "";
    		radio.infoAlbum = "";
    		radio.infoYear = "";
    	}

		radio.infoShoutcast = "";
    	radio.infoDescription = item.description;
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
    }
}
