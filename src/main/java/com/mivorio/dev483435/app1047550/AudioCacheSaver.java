package com.mivorio.dev483435.app1047550;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file in the
 * app's files, and broadcasts SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService
{
	static final String PREFIX = "com.mivorio.dev483435.app1047550.";

	public AudioCacheSaver() { super("AudioCacheSaver"); }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		inForeground(this);
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		try
		{
			if (map == null) throw new IOException("No cache map for " + filename);
			write(this, filename, map);
		}
		catch (IOException | JSONException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		Intent done = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
		stopForeground(true);
	}

	/** Replaces the cache file only once the new one is whole. */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException
	{
		File file = context.getFileStreamPath(filename), part = new File(file.getPath() + ".part");
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(part), "UTF-8"))
		{
			writer.write(map.toJson());
		}
		if (!part.renameTo(file)) throw new IOException("Unable to write " + file);
	}

	/** Services started with startForegroundService show they work at once. */
	static void inForeground(Service service)
	{
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(service.getString(R.string.status_saving_cache)).setOnlyAlertOnce(true).build());
	}
}
