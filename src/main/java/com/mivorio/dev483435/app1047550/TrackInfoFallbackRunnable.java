/*
 * Shows the track info dialog built only from the track's own title and description, with artist,
 * album, year and stream fields cleared.
 */
package com.mivorio.dev483435.app1047550;

////////////////////////////////////////////////////////////////////////////////
final class TrackInfoFallbackRunnable implements Runnable {
	final Radio264575 outer;
	final AudioItem track;
	TrackInfoFallbackRunnable (Radio264575 Radio264575, AudioItem t) {
		outer = Radio264575;
		track = t;
	}
	public final void run () {
		outer.removeDialog (3);     // dismiss the lookup dialog
		// Every field the dialog shows is reset, so blanks replace values left in the activity
		// from an earlier track.
		outer.trackInfoTitle = track.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = track.description;
		outer.showingTrackInfo = true;
		outer.showDialog (2);      // show the track info dialog
	}
}
