package com.mivorio.dev483435.app1047550;

/**
 * Opens the play screen for the item with only station and subtitle filled and all track metadata
 * blank.
 */
final class Radio264568$17 implements Runnable {
	final Radio264568 outer;
    final AudioItem item;

	Radio264568$17(final Radio264568 outer, final AudioItem item) {
		this.outer = outer;
        this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);

		Radio264568.access$4300(outer);
		Radio264568.access$4500(outer);
		outer.nowPlayingStation = item.title;
		outer.nowPlayingArtist = "";
		outer.nowPlayingTitle = "";
		outer.nowPlayingAlbum = "";
		outer.nowPlayingComment = "";
		outer.nowPlayingSubtitle = item.subtitle;
		Radio264568.access$4100(outer);

		/* Display the play screen. */
		outer.showingNowPlaying = true;
		outer.showDialog(2);
	}
}
