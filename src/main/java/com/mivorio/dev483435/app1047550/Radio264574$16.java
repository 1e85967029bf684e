package com.mivorio.dev483435.app1047550;

final class Radio264574$16 implements TrackInfoCallback {
	
	    final AudioItem item;
	    final Radio264574 this$0;

	    Radio264574$16(Radio264574 radio264574, AudioItem item) {
	        this$0 = radio264574;
	        this.item = item;
	    }
	    
	    @Override
	    public final void onTrackInfo(TrackInfo ti) {
	        // Dialog 3 is removed first. Dialog 2 is shown last, after the fields and
	        // showingTrackInfo are set.
	        this$0.removeDialog(3);
			this$0.trackInfoTitle = item.title;
			// A null result still shows the dialog, with artist, album and year left blank.
			if (ti != null) {
				this$0.trackInfoArtist = ti.artist;
				this$0.trackInfoAlbum = ti.album;
				this$0.trackInfoYear = ti.year;
			} else {
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = item.description;
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
	    }
	}
