/*
 * Runnable that removes dialog 3 from the held Radio264584, fills its track-info fields from the
 * AudioItem's title and description, blanks the other four, sets showingTrackInfo and shows dialog
 * 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264584ShowTrackInfo
	implements Runnable
{

	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	Radio264584ShowTrackInfo(Radio264584 radio264584, AudioItem audioitem)
	{
		radio = radio264584;
		audioItem = audioitem;
	}

	final Radio264584 radio;
	final AudioItem audioItem;
}
