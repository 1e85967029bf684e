package com.mivorio.dev483435.app1047550;

/**
 * Callback that removes dialog 3, fills the track info fields for one item and shows dialog 2.
 */
final class Radio264566$16 implements TrackInfoCallback {
	/** Synthetic field */
	final Radio264566 this$0;
	/** Synthetic field */
	final AudioItem val$item;

	Radio264566$16(Radio264566 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		// Title and description always come from the item, whatever trackInfo holds.
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
