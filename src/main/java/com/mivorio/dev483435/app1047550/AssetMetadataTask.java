/*
 * Opens an asset's region of the packed file in a MediaMetadataRetriever on a background thread
 * and reads its tags through StreamMetadataTask.read. The result, or null when reading fails, goes
 * to the callback once the work is done.
 */
package com.mivorio.dev483435.app1047550;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets.
 */
public class AssetMetadataTask extends BackgroundTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoCallback callback;

	public AssetMetadataTask(TrackInfoCallback callback) { this.callback = callback; }

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length pick out only this asset's bytes; only the first descriptor
			// passed in is read.
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return StreamMetadataTask.read(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			// Release and close run whether reading worked or not, and a failure here is swallowed
			// so the result stands.
			try
			{
				retriever.release();
				files[0].close();
			}
			catch (IOException | RuntimeException ignored)
			{
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) { callback.onTrackInfo(info); }
}
