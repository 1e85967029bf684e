package com.mivorio.dev483435.app1047550;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, its play cursor and its repeat and shuffle modes. A screen builds it
 * from its resource arrays (PlaylistBuilder), or its playlist manager expands the arrays, whose
 * "playlist" entries name M3U files on a server, and keeps the result in a JSON file
 * (PlaylistStore).
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum CreationMode { AUTOMATIC }

	/** MANUAL: the user asked for the next track; COMPLETED: the current track played to its end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** The id tells playlists apart: a built-in list and its expanded form share it. */
	public String id, name, folder, ownerClassName;
	/** Metadata that an expansion carries over from the unexpanded playlist. */
	public String url, sortOrder, source, description, author, imageUrl, genre, category, link;
	public int flags;
	public CreationMode creationMode;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The service's state while it plays this list. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	public final List<AudioItem> items;
	private int currentIndex = -1;
	/**
	 * The shuffled play order, which a screen may copy to the service's list; made when shuffling
	 * starts and after each full round.
	 */
	public List<Integer> shuffleOrder;

	private Playlist(PlaylistBuilder builder)
	{
		id = builder.id;
		name = builder.name;
		folder = builder.folder;
		ownerClassName = builder.ownerClassName;
		url = builder.url;
		sortOrder = builder.sortOrder;
		source = builder.source;
		description = builder.description;
		author = builder.author;
		imageUrl = builder.imageUrl;
		genre = builder.genre;
		category = builder.category;
		link = builder.link;
		flags = builder.flags;
		creationMode = builder.creationMode;
		if (builder.repeatMode != null) repeatMode = builder.repeatMode;
		if (builder.shuffleMode != null) shuffleMode = builder.shuffleMode;
		items = new ArrayList<>(builder.items);
	}

	/** True when the track arrays name a playlist file, which the manager has to fetch and expand. */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayId), files = res.getStringArray(filesArrayId);
		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) return true;
		return false;
	}

	/** Screens compare their list with the service's on the main thread, where both change. */
	public static void checkState()
	{
		if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Playlists are compared on the main thread");
	}

	public boolean isSamePlaylist(Playlist other) { return other != null && id != null && id.equals(other.id); }

	/**
	 * The same playlist with the same tracks in the same order, at the same track: a list the
	 * screens need not bring in line with the service's.
	 */
	public boolean isEqualTo(Object other)
	{
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other)) return false;
		Playlist list = (Playlist) other;
		if (list.size() != size() || list.currentIndex != currentIndex) return false;
		for (int i = 0; i < size(); i++) if (!items.get(i).isSameAs(list.items.get(i))) return false;
		return true;
	}

	public int size() { return items.size(); }

	public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

	public String getUri(int index) { return isValidIndex(index) ? items.get(index).uri : null; }

	public int getCurrentIndex() { return currentIndex; }

	/** An index outside the list clears the cursor. */
	public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

	public AudioItem getCurrentItem() { return getItem(currentIndex); }

	public boolean isCurrentIndex(int index) { return index != -1 && index == currentIndex; }

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++) if (items.get(i).isSameAs(item)) return i;
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++) if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
		return -1;
	}

	/**
	 * Moves the cursor on in play order. A finished track is played again under ONE_TRACK; at the
	 * end of the list a finished track wraps around under ALL_TRACKS and ends playback (cursor -1)
	 * under OFF, while a manual next always wraps around.
	 */
	public void next(AdvanceReason reason)
	{
		if (items.isEmpty())
		{
			currentIndex = -1;
			return;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return;
		List<Integer> playOrder = playOrder();
		int position = playOrder.indexOf(currentIndex) + 1;
		if (position >= playOrder.size())
		{
			if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF)
			{
				currentIndex = -1;
				return;
			}
			if (shuffleMode == ShuffleMode.SHUFFLE) playOrder = reshuffle(-1);
			position = 0;
		}
		currentIndex = playOrder.get(position);
	}

	/** Moves the cursor back in play order, from the first track to the last. */
	public void previous()
	{
		if (items.isEmpty()) return;
		List<Integer> playOrder = playOrder();
		int position = playOrder.indexOf(currentIndex) - 1;
		currentIndex = playOrder.get(position < 0 ? playOrder.size() - 1 : position);
	}

	private List<Integer> playOrder()
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
		{
			List<Integer> sequence = new ArrayList<>();
			for (int i = 0; i < items.size(); i++) sequence.add(i);
			return sequence;
		}
		if (shuffleOrder == null || shuffleOrder.size() != items.size() || (currentIndex != -1 && shuffleOrder.indexOf(currentIndex) < 0)) reshuffle(currentIndex);
		return shuffleOrder;
	}

	/** A new random play order that starts with the current track. */
	public void shuffle() { reshuffle(currentIndex); }

	/** A new random order that starts with the given track, if any. */
	private List<Integer> reshuffle(int first)
	{
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) if (i != first) shuffleOrder.add(i);
		Collections.shuffle(shuffleOrder);
		if (first != -1) shuffleOrder.add(0, first);
		return shuffleOrder;
	}

	/**
	 * Builds a playlist. A screen fills it from its resource arrays as they are; a playlist
	 * manager fills it with addTracks(String[]...), which fetches and expands playlist entries.
	 */
	public static class PlaylistBuilder
	{
		public String id, name, folder, ownerClassName;
		public String url, sortOrder, source, description, author, imageUrl, genre, category, link;
		public int flags;
		public CreationMode creationMode;
		public RepeatMode repeatMode;
		public ShuffleMode shuffleMode;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean running, cancelled, failed;

		public PlaylistBuilder(Context context) { }

		public PlaylistBuilder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public PlaylistBuilder addTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId)
		{
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesArrayId), titles = res.getStringArray(titlesArrayId), descriptions = res.getStringArray(descriptionsArrayId), types = res.getStringArray(typesArrayId);
			for (int i = 0; i < files.length; i++)
				items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), AudioItem.TrackType.fromString(entry(types, i))));
			return this;
		}

		/**
		 * Adds the tracks, replacing each "playlist" entry by the tracks of the M3U file it names.
		 * Runs on a worker thread; a failed fetch makes build() return null.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			running = true;
			try
			{
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					AudioItem.TrackType type = AudioItem.TrackType.fromString(entry(types, i));
					if (type == AudioItem.TrackType.PLAYLIST) expand(files[i], entry(descriptions, i));
					else items.add(new AudioItem(entry(titles, i), files[i], entry(descriptions, i), type));
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				failed = true;
			}
			finally
			{
				running = false;
			}
			return this;
		}

		/** M3U: "#EXTINF:seconds,title" before each address; -1 seconds marks a live stream. */
		private void expand(String playlistUrl, String description) throws IOException
		{
			HttpURLConnection connection = HttpUtils.openConnection(playlistUrl, "audio/x-mpegurl, */*", null, 30000, 60000);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8")))
			{
				String line, title = null;
				boolean live = false;
				while ((line = reader.readLine()) != null && !cancelled)
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						items.add(new AudioItem(title != null ? title : line, line, description, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
						title = null;
						live = false;
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		private static String entry(String[] array, int index) { return array != null && index < array.length ? array[index] : ""; }

		public boolean isPending() { return !running && !cancelled && items.isEmpty(); }

		public boolean isRunning() { return running; }

		public void cancel() { cancelled = true; }

		public boolean isCancelled() { return cancelled; }

		/** The playlist, or null when an expansion failed. */
		public Playlist build() { return failed ? null : new Playlist(this); }
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files. state is STOPPED once cancelled.
	 */
	public static class PlaylistStore
	{
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, STOPPED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was last written, in milliseconds since 1970. */
		public long lastModified;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistStore() { }

		public PlaylistStore(Playlist playlist) { this.playlist = playlist; }

		public boolean isPending() { return state == LoaderState.PENDING; }

		public boolean isRunning() { return state == LoaderState.RUNNING; }

		public boolean isCancelled() { return state == LoaderState.STOPPED; }

		/** True when the file could not be read or did not hold a playlist. */
		public boolean hasFailed() { return state == LoaderState.FAILED; }

		public void load(Context context, String filename) throws IOException
		{
			if (!begin()) return;
			File file = context.getFileStreamPath(filename);
			StringBuilder text = new StringBuilder();
			try
			{
				if (!file.exists()) throw new FileNotFoundException(file.getPath());
				lastModified = file.lastModified();
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8")))
				{
					String line;
					while ((line = reader.readLine()) != null && !isCancelled()) text.append(line).append('\n');
				}
			}
			catch (IOException e)
			{
				finish(LoaderState.FAILED);
				throw e;
			}
			try
			{
				json = new JSONObject(text.toString());
				finish(LoaderState.DONE);
			}
			catch (JSONException e)
			{
				finish(LoaderState.FAILED);
			}
		}

		/** The playlist that load read. */
		public Playlist createPlaylist(Context context)
		{
			try
			{
				PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
				builder.folder = json.optString("folder", null);
				builder.ownerClassName = json.optString("ownerClassName", null);
				builder.url = json.optString("url", null);
				builder.sortOrder = json.optString("sortOrder", null);
				builder.source = json.optString("source", null);
				builder.description = json.optString("description", null);
				builder.author = json.optString("author", null);
				builder.imageUrl = json.optString("imageUrl", null);
				builder.genre = json.optString("genre", null);
				builder.category = json.optString("category", null);
				builder.link = json.optString("link", null);
				builder.flags = json.optInt("flags", 0);
				builder.creationMode = CreationMode.valueOf(json.optString("creationMode", CreationMode.AUTOMATIC.name()));
				builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				builder.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("title"), track.optString("uri"), track.optString("description"), AudioItem.TrackType.valueOf(track.optString("type")));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					builder.items.add(item);
				}
				Playlist list = builder.build();
				list.setCurrentIndex(json.optInt("currentIndex", -1));
				return list;
			}
			catch (JSONException | IllegalArgumentException e)
			{
				return null;
			}
		}

		/** Writes the playlist; the file is replaced only once it is whole. */
		public void save(Context context, String filename) throws IOException
		{
			if (!begin()) return;
			try
			{
				JSONObject root = new JSONObject().put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
					.put("creationMode", (playlist.creationMode != null ? playlist.creationMode : CreationMode.AUTOMATIC).name()).put("repeatMode", playlist.repeatMode.name())
					.put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.getCurrentIndex()).put("url", playlist.url).put("sortOrder", playlist.sortOrder)
					.put("source", playlist.source).put("description", playlist.description).put("author", playlist.author).put("imageUrl", playlist.imageUrl)
					.put("genre", playlist.genre).put("category", playlist.category).put("link", playlist.link).put("flags", playlist.flags);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
					tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri).put("description", item.description).put("type", item.type.name())
						.put("artist", item.artist).put("album", item.album).put("year", item.year));
				root.put("tracks", tracks);
				File file = context.getFileStreamPath(filename), part = new File(file.getPath() + ".part");
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(part), "UTF-8"))
				{
					writer.write(root.toString());
				}
				if (isCancelled() || !part.renameTo(file))
				{
					part.delete();
					if (!isCancelled()) throw new IOException("Unable to write " + file);
					return;
				}
				finish(LoaderState.DONE);
			}
			catch (JSONException e)
			{
				finish(LoaderState.FAILED);
				throw new IOException(e);
			}
			catch (IOException e)
			{
				finish(LoaderState.FAILED);
				throw e;
			}
		}

		private synchronized boolean begin()
		{
			if (state == LoaderState.STOPPED) return false;
			state = LoaderState.RUNNING;
			return true;
		}

		private synchronized void finish(LoaderState end)
		{
			if (state != LoaderState.STOPPED) state = end;
		}
	}
}
