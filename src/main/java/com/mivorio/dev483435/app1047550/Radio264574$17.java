package com.mivorio.dev483435.app1047550;

final class Radio264574$17 implements Runnable {
	
	    final AudioItem item;
	    final Radio264574 this$0;

	    Radio264574$17(Radio264574 radio264574, AudioItem item_) {
	        this$0 = radio264574;
	        item = item_;
	    }
	    
	    @Override
	    public final void run() {
	        // Same display as the callback, but only title and description come from item. All
	        // other fields are blank.
	        this$0.removeDialog(3);
			this$0.trackInfoTitle = item.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = item.description;
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
	    }

	}
