package com.mivorio.dev483435.app1047550;

final class Audio608188TrackInfoCallback implements TrackInfoCallback {

	final Audio608188 owner;
	final AudioItem item;
	
	Audio608188TrackInfoCallback(Audio608188 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the track info is shown in dialog 2.
		owner.removeDialog(3);
		
		owner.trackInfoTitle = item.title;
		// A null response blanks artist, album and year, the same as a track with no info. The
		// title and description always come from the item.
		if (info != null) {
			// got a response so display info we got.
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			// got a null response - this is treated as there not being any track info for this track
			// so mask out any fields that would normally be hidden if there wasn't a track info for this track.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always blank here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
