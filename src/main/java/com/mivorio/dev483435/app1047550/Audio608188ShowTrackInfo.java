/*
 * When run, replaces the owner's dialog 3 with dialog 2, filled from the item's title and
 * description, with the other track info fields left blank.
 */
package com.mivorio.dev483435.app1047550;

final class Audio608188ShowTrackInfo implements Runnable {

	final Audio608188 owner;
	final AudioItem item;

	Audio608188ShowTrackInfo(Audio608188 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		owner.removeDialog(3);
		
		owner.trackInfoTitle = item.title;
		// Each field is blanked so no value set for an earlier track is kept.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.showingTrackInfo = true;
		
		owner.showDialog(2);
	}
	
}
