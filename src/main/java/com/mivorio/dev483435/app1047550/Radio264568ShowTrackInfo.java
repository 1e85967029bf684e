/*
 * Runnable that removes dialog 3, fills the outer Radio264568's track-info fields from the item
 * alone, with title and description kept and the other fields emptied, then sets showingTrackInfo
 * and shows dialog 2.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264568ShowTrackInfo implements Runnable {
	final Radio264568 outer;
    final AudioItem item;

	Radio264568ShowTrackInfo(final Radio264568 outer, final AudioItem item) {
		this.outer = outer;
        this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoYear = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		/* Display the play screen. */
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
