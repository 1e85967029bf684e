package com.mivorio.dev483435.app1047550;

final class Radio264574$15 implements ShoutcastInfoFetcher.PlayerListener {
			
	final AudioItem item;
	final Radio264574 this$0;
	
	Radio264574$15(Radio264574 radio264574, AudioItem item) {
		this$0 = radio264574;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo si) {
		this$0.onTrackInfoFetched(item, si);
	}
	
	@Override
	public final void onFetchStatus(String url, int status) {
		// Status -1 or -3 records url in lastFetchedUrl; any other status leaves it unchanged.
		if ((status == -3) || (status == -1))
			this$0.lastFetchedUrl = url;
	}
	
}
