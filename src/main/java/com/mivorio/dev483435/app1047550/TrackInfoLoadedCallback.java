/*
 * Receives a track info lookup result, copies its artist, album and year into the activity's
 * fields, and swaps the lookup dialog for the track info dialog.
 */
package com.mivorio.dev483435.app1047550;

////////////////////////////////////////////////////////////////////////////////
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio264575 outer;
	final AudioItem track;
    TrackInfoLoadedCallback (Radio264575 Radio264575, AudioItem t) {
	    outer = Radio264575;
	    track = t;
    }
    public final void onTrackInfo (TrackInfo ti) {
	    // Update UI on UI thread
	    outer.removeDialog (3);     // dismiss the lookup dialog
	    outer.trackInfoTitle = track.title;
	    // A null result blanks the three fields rather than leaving the shared activity fields
	    // holding an earlier track's values.
	    if (ti != null) {
		    outer.trackInfoArtist = ti.artist;
		    outer.trackInfoAlbum = ti.album;
		    outer.trackInfoYear = ti.year;
	    }
	    else {
		    outer.trackInfoArtist = "";
		    outer.trackInfoAlbum = "";
		    outer.trackInfoYear = "";
	    }
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = track.description;
	    // The flag is set before the dialog is shown, so it is already true when dialog 2 appears.
	    outer.showingTrackInfo = true;
	    outer.showDialog (2);      // show the track info dialog
    }
}
