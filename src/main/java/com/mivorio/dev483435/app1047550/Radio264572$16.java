package com.mivorio.dev483435.app1047550;

/**
 * Fills station and track fields once lookup finishes. A null trackInfo clears the track fields
 * instead of keeping the previous values.
 */
final class Radio264572$16 implements TrackInfoCallback {
	final Radio264572 radio;
    final AudioItem item;

	Radio264572$16(Radio264572 radio, AudioItem item) {
		this.radio = radio;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown at the end.
		radio.removeDialog(3);
        Radio264572.access$4300(radio);
		radio.stationName = item.title;
		if (trackInfo != null) {
			radio.trackTitle = trackInfo.title;
			radio.trackPublisher = trackInfo.publisher;
			radio.trackArtist = trackInfo.artist;
		} else {
			radio.trackTitle = "";
			radio.trackPublisher = "";
			radio.trackArtist = "";
		}
		radio.listeners = "";
		radio.genre = item.genre;

		Radio264572.access$4100(radio);

        // set boolean to signal playback initiated
        radio.playbackStarted = true;

        Radio264572.access$4500(radio);
		radio.showDialog(2);
	}

}
