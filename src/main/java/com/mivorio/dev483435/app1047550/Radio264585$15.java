package com.mivorio.dev483435.app1047550;

final class Radio264585$15 implements StreamInfoTask.PlayerListener {

    final Radio264585 activity;
    final AudioItem item;

    Radio264585$15(Radio264585 radio264585, AudioItem audioitem) {
        activity = radio264585;
        item = audioitem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo resolvedTrack) {
    	activity.showTrackInfo(item, resolvedTrack);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other errors are ignored.
        if (i == -3 || i == -1) {
        	activity.lastBadHtml = s;
        }
    }
}
