/*
 * Swaps dialog 3 for dialog 2 once track info arrives. Title and description come from the item,
 * while artist, album and year come from trackInfo, or are empty strings when it is null. The
 * Shoutcast field is always cleared, and Radio264582's helper methods are called at fixed points
 * between these steps, before showDialog.
 */
package com.mivorio.dev483435.app1047550;

/**
 * Invoked when track info was loaded; fills the track info fields and shows the track info dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

		final Radio264582 radio;
		final AudioItem item;

		TrackInfoLoadedCallback(final Radio264582 radio, final AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo)
		{
			this.radio.removeDialog(3);
			// Runs after dialog 3 is removed and before any track info field is written.
			Radio264582.access$4300(this.radio);
			this.radio.trackInfoTitle = this.item.title;
			if (trackInfo != null) {
				this.radio.trackInfoArtist = trackInfo.artist;
				this.radio.trackInfoAlbum = trackInfo.album;
				this.radio.trackInfoYear = trackInfo.year;
			} else {
				this.radio.trackInfoArtist = "";
				this.radio.trackInfoAlbum = "";
				this.radio.trackInfoYear = "";
			}
			this.radio.trackInfoShoutcast = "";
			this.radio.trackInfoDescription = this.item.description;
			// Runs after every field is filled and before showingTrackInfo is set.
			Radio264582.access$4100(this.radio);
			this.radio.showingTrackInfo = true;
			Radio264582.access$4500(this.radio);
			this.radio.showDialog(2);
		}
	}
