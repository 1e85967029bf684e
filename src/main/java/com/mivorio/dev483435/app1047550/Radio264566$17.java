package com.mivorio.dev483435.app1047550;

/**
 * Shows the same dialog using only the item's title and description, with every looked-up field
 * blank.
 */
final class Radio264566$17 implements Runnable {
	/** Synthetic field */
	final Radio264566 this$0;
	/** Synthetic field */
	final AudioItem val$item;

	Radio264566$17(Radio264566 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
