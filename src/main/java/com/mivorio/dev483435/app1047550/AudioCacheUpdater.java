package com.mivorio.dev483435.app1047550;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (SET_DOWNLOADED: KEY, the track's address, and PATH, its copy) in
 * a cache file that is not the current one, saves that file, and broadcasts SAVED or ERROR with
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String PREFIX = AudioCacheSaver.PREFIX;

	public AudioCacheUpdater() { super("AudioCacheUpdater"); }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioCacheSaver.inForeground(this);
		String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"), key = intent.getStringExtra(PREFIX + "extra.KEY");
		String result = "SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheLoader.read(this, filename);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
			map.setFlag(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
		}
		catch (IOException | JSONException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		Intent done = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
		stopForeground(true);
	}
}
