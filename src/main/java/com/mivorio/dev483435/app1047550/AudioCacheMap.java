package com.mivorio.dev483435.app1047550;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache's entries, by track address, as one cache file holds them. Downloaded
 * copies go to the app's folder on external storage, under the name their address ends in. A
 * change of state is told to statusListener; a copy the map drops is deleted and told to
 * deleteListener.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDelete(String uri, String path, boolean deleted);
	}

	/** A map that holds nothing, for a service that has none yet. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public ActionDialogHelper.StatusListener statusListener;
	public DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) { this.deleteListener = deleteListener; }

	/** The map of the cache file the screens make current, or null before one is. */
	static AudioCacheMap current() { return AudioCacheService.getCacheMap(CacheSettings.CACHE_FILE); }

	/** True when the map has an entry for the address. */
	public synchronized boolean isComplete(String uri) { return items.containsKey(uri); }

	/** True when a downloaded copy is kept for the address. */
	public synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.cached;
	}

	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String uri) { return getItem(uri).state; }

	public void setState(String uri, CacheItem.CacheState state)
	{
		synchronized (this)
		{
			CacheItem item = entry(uri);
			if (item.state == state) return;
			item.state = state;
		}
		if (statusListener != null) statusListener.onStatusChange(uri, state);
	}

	public synchronized void setFlag(String uri, boolean cached) { entry(uri).cached = cached; }

	public synchronized void setProgress(String uri, int progress) { entry(uri).progress = progress; }

	/**
	 * Where the copy of an address goes, or where a copy's path puts it: the folder and the last
	 * part of either ("http://host/a/song.mp3" and ".../audio_cache/song.mp3" give
	 * ".../audio_cache/song.mp3").
	 */
	public String getFilePath(String uriOrPath)
	{
		String name = uriOrPath.replaceFirst("[?#].*$", "");
		return new File(getDirectory(), name.substring(name.lastIndexOf('/') + 1)).getPath();
	}

	/** A new path for the copy drops the old copy. */
	public void setPath(String uri, String path)
	{
		String old;
		synchronized (this)
		{
			CacheItem item = entry(uri);
			old = item.fileName;
			item.fileName = path;
		}
		if (old != null && old.length() > 0 && !old.equals(path) && new File(old).exists()) dropped(uri, old);
	}

	/** The folder downloaded copies go to. */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev483435.app1047550/files/audio_cache").getPath();
	}

	/** The file a download of the address is written to. */
	public String createFilePath(String uri) { return getFilePath(uri); }

	/**
	 * Takes in the entries of another map that this one lacks. Where both know an address, this
	 * map's entry stays and the other's copy, if it is another file, is dropped.
	 */
	public void merge(AudioCacheMap other)
	{
		Map<String, CacheItem> theirs;
		synchronized (other)
		{
			theirs = new HashMap<>(other.items);
		}
		for (Map.Entry<String, CacheItem> e : theirs.entrySet())
		{
			String path = null;
			synchronized (this)
			{
				CacheItem mine = items.get(e.getKey());
				if (mine == null) items.put(e.getKey(), e.getValue());
				else if (e.getValue().cached && !e.getValue().fileName.equals(mine.fileName)) path = e.getValue().fileName;
			}
			if (path != null && new File(path).exists()) dropped(e.getKey(), path);
		}
	}

	private void dropped(String uri, String path)
	{
		boolean deleted = new File(path).delete();
		if (deleteListener != null) deleteListener.onDelete(uri, path, deleted);
	}

	private CacheItem entry(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null) items.put(uri, item = new CacheItem());
		return item;
	}

	/** The map as a cache file holds it. */
	synchronized String toJson() throws JSONException
	{
		JSONObject root = new JSONObject();
		for (Map.Entry<String, CacheItem> e : items.entrySet())
		{
			CacheItem item = e.getValue();
			root.put(e.getKey(), new JSONObject().put("cached", item.cached).put("fileName", item.fileName).put("state", item.state.name()).put("progress", item.progress));
		}
		return root.toString();
	}

	static AudioCacheMap fromJson(String json) throws JSONException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		JSONObject root = new JSONObject(json);
		for (Iterator<String> keys = root.keys(); keys.hasNext(); )
		{
			String uri = keys.next();
			JSONObject o = root.getJSONObject(uri);
			CacheItem item = map.entry(uri);
			item.cached = o.optBoolean("cached");
			item.fileName = o.optString("fileName");
			item.state = CacheItem.CacheState.valueOf(o.optString("state", CacheItem.CacheState.NONE.name()));
			item.progress = o.optInt("progress");
		}
		return map;
	}
}
