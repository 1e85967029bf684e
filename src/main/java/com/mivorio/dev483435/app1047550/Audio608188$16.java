package com.mivorio.dev483435.app1047550;

final class Audio608188$16 implements StreamInfoTask.PlayerListener {

	final Audio608188 owner;
	final AudioItem item;
	
	Audio608188$16(Audio608188 owner, AudioItem item) {
		this.owner = owner;
		
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		owner.loadTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String path, int error) {
		// Only error codes -3 and -1 record the path in lastBadHtml. Other codes are ignored.
		if ((error == -3) || (error == -1)) {
			owner.lastBadHtml = path;
		}
	}

}
