/*
 * Runnable that swaps dialog 3 for dialog 2 for one stored AudioItem, writing the activity's track
 * info fields and showingTrackInfo flag before the dialog opens.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264585ShowTrackInfo implements Runnable {

    final Radio264585 activity;
    final AudioItem item;

    Radio264585ShowTrackInfo(Radio264585 radio264585, AudioItem audioitem) {
        activity = radio264585;
        item = audioitem;
    }

    @Override
    public final void run() {
    	// Fills only the item's own title and description and blanks the lookup fields.
    	activity.removeDialog(3);
    	activity.trackInfoTitle = item.title;
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Set before showDialog(2), so the flag is already true when dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
