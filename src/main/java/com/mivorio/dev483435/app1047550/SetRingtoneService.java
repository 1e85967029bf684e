/*
 * Copies an audio item into the public alarms, notifications or ringtones folder, adds the copy to
 * the media store and makes it the system default for the requested type. Each result is reported
 * as a local broadcast. onHandleIntent runs each request on the IntentService worker thread. open
 * picks the source: the app's assets first, then an existing cached download, then the network.
 */
package com.mivorio.dev483435.app1047550;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification sound or alarm (RINGTONE_TYPE, a RingtoneManager
 * type): copies it (from the assets, its downloaded copy or its server) to the sounds folder on
 * external storage, adds it to the media store and makes it the default. Broadcasts RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev483435.app1047550.SetRingtoneService.";

	public SetRingtoneService() { super("SetRingtoneService"); }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A request without a type is treated as a ringtone, and any type other than alarm or
		// notification is also stored in the ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try
		{
			String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(dirName);
			dir.mkdirs();
			// Each character other than a letter, digit, space, dot, underscore or hyphen becomes
			// an underscore, so the title "A/B: C" gives "A_B_ C.mp3". Titles that map to the same
			// name share one file.
			File file = new File(dir, item.title.replaceAll("[^A-Za-z0-9 ._-]", "_") + ".mp3");
			// Both streams close before the media store insert, so the file is complete when it is
			// registered.
			try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			// A null URI means the insert failed; the IOException sends the ERROR broadcast with
			// the file path as its message.
			if (uri == null) throw new IOException(file.getPath());
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type).putExtra(PREFIX + "RINGTONE_URI", uri.toString());
		}
		catch (IOException | RuntimeException e)
		{
			// Runtime failures such as a missing item also end here, so every request sends
			// exactly one broadcast.
			result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
	}

	private InputStream open(AudioItem item, String folder) throws IOException
	{
		// A non-empty folder is joined to the item's uri with a slash; otherwise the uri is used
		// as the asset path.
		if (item.isAsset()) return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		AudioCacheMap cache = AudioCacheMap.current();
		// A cache entry is used only while its file still exists; otherwise the item is fetched
		// again.
		if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists()) return new FileInputStream(cache.getFilePath(item.uri));
		return HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
	}
}
