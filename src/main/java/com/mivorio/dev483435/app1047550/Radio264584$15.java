package com.mivorio.dev483435.app1047550;

final class Radio264584$15
	implements StreamInfoTask.PlayerListener
{

	public final void onError(String html, int code)
	{
		// The html is kept only for codes -3 and -1. All other codes are ignored.
		if(code == -3 || code == -1)
		{
			radio.lastBadHtml = html;
			return;
		} else
		{
			return;
		}
	}

	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
	{
		radio.showTrackInfo(audioItem, shoutcastinfo);
	}

	Radio264584$15(Radio264584 radio264584, AudioItem audioitem)
	{
		radio = radio264584;
		audioItem = audioitem;
	}

	final Radio264584 radio;
	final AudioItem audioItem;
}
