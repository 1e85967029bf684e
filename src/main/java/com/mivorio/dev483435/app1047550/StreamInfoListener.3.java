/*
 * Receives Shoutcast fetch results for one item, keeping the returned HTML on some failure codes
 * and passing stream info on to the radio's track info lookup.
 */
package com.mivorio.dev483435.app1047550;

final class StreamInfoListener implements ShoutcastInfoFetcher.PlayerListener
{
	final Radio264586 radio;
	final AudioItem item;
	
    StreamInfoListener(Radio264586 radio, AudioItem item)
    {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
    public final void onResult(String html, int resultCode)
    {
    	// The HTML is kept only for result codes -3 and -1; all other codes are ignored.
    	if (resultCode == -3 || resultCode == -1)
    	{
    		radio.lastBadHtml = html;
    	}
    }

    @Override
	public final void onStreamInfo(ShoutcastInfo shoutcastInfo)
    {
    	radio.fetchTrackInfo(item, shoutcastInfo);
    }
}
