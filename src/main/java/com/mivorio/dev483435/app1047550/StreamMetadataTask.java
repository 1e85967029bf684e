/*
 * Reads the title, artist, album and year tags of a remote audio source with
 * MediaMetadataRetriever in the background, then hands them to the callback. The callback gets
 * null when the source fails or has none of those tags.
 */
package com.mivorio.dev483435.app1047550;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on a server.
 */
public class StreamMetadataTask extends BackgroundTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;

	public StreamMetadataTask(TrackInfoCallback callback) { this.callback = callback; }

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Any RuntimeException from setting the source or reading the tags yields null.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return read(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				// Errors from release are swallowed, so they cannot replace the result already
				// chosen.
				retriever.release();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/** The tags the retriever found, or null when it found none. */
	static TrackInfo read(MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// An info with at least one tag is returned, and the missing tags in it stay null.
		return info.title == null && info.artist == null && info.album == null && info.year == null ? null : info;
	}

	@Override
	protected void onPostExecute(TrackInfo info) { callback.onTrackInfo(info); }
}
