/*
 * Relays StreamInfoTask results for one AudioItem to the Radio264585 activity: fetched Shoutcast
 * info goes to showTrackInfo paired with the stored item, and the two listed error codes record
 * the failing URL.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264585PlayerListener implements StreamInfoTask.PlayerListener {

    final Radio264585 activity;
    final AudioItem item;

    Radio264585PlayerListener(Radio264585 radio264585, AudioItem audioitem) {
        activity = radio264585;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo resolvedTrack) {
    	activity.showTrackInfo(item, resolvedTrack);
    }

    /**
     * Other error codes are ignored, and lastBadHtml keeps its previous value.
     */
    @Override
    public final void onError(String url, int code) {
        // Either error code records the failing stream's address.
        if (code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH) {
        	activity.lastBadHtml = url;
        }
    }
}
