/*
 * Receives StreamInfoTask results for one radio activity and item: Shoutcast info is passed on,
 * together with the item, to Radio264582.access$2700, and status reports may store the response
 * text in the activity's lastBadHtml.
 */
package com.mivorio.dev483435.app1047550;

final class StreamInfoListener implements StreamInfoTask.PlayerListener {

		final Radio264582 radio;
		final AudioItem item;

		StreamInfoListener(final Radio264582 radio, final AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo)
		{
			Radio264582.access$2700(this.radio, this.item, shoutcastInfo);
		}

		@Override
		public final void onStatus(final String badHtml, final int status)
		{
			// keeps the response only for the status codes -3 and -1
			if (status == -3
					|| status == -1) {
				this.radio.lastBadHtml = badHtml;
			}
		}

}
