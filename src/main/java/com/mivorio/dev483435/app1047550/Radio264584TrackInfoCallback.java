/*
 * TrackInfoCallback that removes dialog 3 from the held Radio264584, fills its track-info fields
 * from the AudioItem and the received TrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264584TrackInfoCallback
	implements TrackInfoCallback
{

	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		radio.trackInfoTitle = audioItem.title;
		// A null TrackInfo blanks artist, album and year instead of leaving earlier values in
		// place; the shoutcast field is blanked either way.
		if(trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	Radio264584TrackInfoCallback(Radio264584 radio264584, AudioItem audioitem)
	{
		radio = radio264584;
		audioItem = audioitem;
	}

	final Radio264584 radio;
	final AudioItem audioItem;
}
