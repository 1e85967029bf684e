/*
 * Handles one request at a time on the IntentService's worker thread. The named file is read
 * whole, parsed into an AudioCacheMap and stored in AudioCacheService, where the saver, updater
 * and player look maps up by file name. The result broadcast goes out whether or not the load
 * worked.
 */
package com.mivorio.dev483435.app1047550;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads a cache file of the app's files into a cache map, registers it with AudioCacheService
 * under the file's name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the name and the
 * request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService
{
	/**
	 * Shares the saver's prefix, so extra names and broadcast actions match across the cache
	 * services.
	 */
	private static final String PREFIX = AudioCacheSaver.PREFIX;

	public AudioCacheLoader() { super("AudioCacheLoader"); }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result = "LOADED";
		try
		{
			// Only a successful parse replaces the registered map; on any failure the one already
			// registered, if any, stays.
			AudioCacheService.putCacheMap(filename, read(this, filename));
		}
		catch (FileNotFoundException e)
		{
			// A missing file gets its own result rather than ERROR, and no stack trace is printed
			// for it.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | JSONException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		// The action ends in the result, e.g. "...AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		// MERGE_AND_DELETE is echoed back, as false when the request lacked it.
		Intent done = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result).addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FILENAME", filename)
			.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
	{
		File file = context.getFileStreamPath(filename);
		// Checking first makes a missing file surface as FileNotFoundException before
		// openFileInput is tried.
		if (!file.exists()) throw new FileNotFoundException(file.getPath());
		StringBuilder json = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8")))
		{
			String line;
			while ((line = reader.readLine()) != null) json.append(line);
		}
		return AudioCacheMap.fromJson(json.toString());
	}
}
