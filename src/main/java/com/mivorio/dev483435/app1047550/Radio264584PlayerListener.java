/*
 * Relays stream-info results for one audio item to the radio activity: shoutcast info goes to
 * showTrackInfo with that item, and bad-HTML or fetch errors store the stream address in
 * lastBadHtml.
 */
package com.mivorio.dev483435.app1047550;

final class Radio264584PlayerListener
	implements StreamInfoTask.PlayerListener
{

	public final void onError(String url, int code)
	{
		// Either error code records the failing stream's address.
		if(code == StreamInfoTask.ERROR_BAD_HTML || code == StreamInfoTask.ERROR_FETCH)
		{
			radio.lastBadHtml = url;
			return;
		} else
		{
			// Any other error code leaves lastBadHtml as it was.
			return;
		}
	}

	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
	{
		// showTrackInfo posts its work to the main thread, so this callback may arrive from a
		// background thread.
		radio.showTrackInfo(audioItem, shoutcastinfo);
	}

	Radio264584PlayerListener(Radio264584 radio264584, AudioItem audioitem)
	{
		radio = radio264584;
		audioItem = audioitem;
	}

	final Radio264584 radio;
	final AudioItem audioItem;
}
