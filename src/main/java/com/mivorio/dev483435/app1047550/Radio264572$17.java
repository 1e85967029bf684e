package com.mivorio.dev483435.app1047550;

/**
 * Used when no track info is available. access$4500 runs before the fields are filled here, unlike
 * the track-info callback.
 */
final class Radio264572$17 implements Runnable {
	final Radio264572 radio;
    final AudioItem item;

	Radio264572$17(Radio264572 radio, AudioItem item) {
		this.radio = radio;
        this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

        Radio264572.access$4300(radio);

        Radio264572.access$4500(radio);

		// no track info, so only the item's own fields are filled in
		radio.stationName = item.title;
		radio.trackTitle = ""; 
        radio.trackPublisher = ""; 
        radio.trackArtist = ""; 
        radio.listeners = ""; 
		radio.genre = item.genre;

		Radio264572.access$4100(radio);

        // set boolean to signal playback initiated
        radio.playbackStarted = true;
		radio.showDialog(2);
	}

}
