/*
 * Removes dialog 3, sets the activity's title and description fields from the item alone, blanks
 * artist, album, year and Shoutcast text to empty strings, sets showingTrackInfo and then opens
 * dialog 2.
 */
package com.mivorio.dev483435.app1047550;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoFallback implements Runnable {

		final Radio264582 radio;
		final AudioItem item;

		TrackInfoFallback(final Radio264582 radio, final AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			this.radio.removeDialog(3);
			this.radio.trackInfoTitle = this.item.title;
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = this.item.description;
			this.radio.showingTrackInfo = true;
			this.radio.showDialog(2);
		}
	}
