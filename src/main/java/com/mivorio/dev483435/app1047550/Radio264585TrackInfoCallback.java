/*
 * Takes the result of a track-info lookup for one audio item and copies it into the activity's
 * shared track-info fields. It then opens dialog 2 to display them.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264585TrackInfoCallback implements TrackInfoCallback {
    final Radio264585 activity;
    final AudioItem item;

    Radio264585TrackInfoCallback(Radio264585 radio264585, AudioItem audioitem) {
        activity = radio264585;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
    	// Closes dialog 3 before refilling the fields.
    	activity.removeDialog(3);
    	// The title always comes from the item, not from the lookup result.
    	activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so values from an earlier track are not shown.
        if (trackinfo != null) {
        	activity.trackInfoArtist = trackinfo.artist;
        	activity.trackInfoAlbum = trackinfo.album;
        	activity.trackInfoYear = trackinfo.year;
        } else {
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
