/*
 * Runs playlist work on a background worker thread: loading a playlist from a file, building an
 * expanded playlist from four string-array resources, and saving a playlist to a file. Each step
 * records its progress in the status field and in private shared preferences, so other components
 * can query it through the static helpers. Results go out as local broadcasts, and success stores
 * the playlist in the static currentPlaylist. An EXPAND or SAVE intent therefore works on whatever
 * playlist an earlier LOAD or EXPAND left there. A CANCEL intent is acted on as soon as it
 * arrives, while other intents wait their turn in the queue.
 */
package com.mivorio.dev483435.app1047550;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264583_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; the EXPAND and SAVE branches read it, and it
	 * is replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or stop them on the main thread.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the value setStatus writes to preferences; onDestroy and broadcastError
	 * read this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio264583_PlaylistManager() {
		super("Radio264583_PlaylistManager");

	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns the current playlist, or null if there is none.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store that is pending or running is marked STOPPED unless a save is in progress, so a
		// save is not interrupted by teardown.
		if (status != PlaylistStatus.SAVING && store != null
				&& (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistStore.LoaderState.STOPPED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, before the intent is queued, so the flag and the stop
			// requests reach the running job instead of waiting behind it.
			if ("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.LoaderState.STOPPED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// All intents, CANCEL included, still go to the superclass, which queues them for
		// onHandleIntent one at a time.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
				// The default is 1000*60*60*24 = 86,400,000 ms (one day); createLoadIntent passes
				// 0, which accepts a file of any age.
				long maxAge = intent.getLongExtra(
						"com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS",
						1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load file
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading, because a cancel can arrive at any point during the load.
				if (cancelled
						|| (store != null && store.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result leaves the reason loadPlaylist set in status (NOT_FOUND, STALE or
				// ERROR_LOADING), and that reason travels in the STATUS extra.
				if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra(
							"com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast is sent, so a receiver that calls
						// getCurrentPlaylist sees the new playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(
								"com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME",
								filename);
						broadcastIntent
								.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}

			} else if ("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist original = getCurrentPlaylist();
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept aside so every error broadcast below can name the playlist that failed.
				String playlistId = original.id;

				int filesResId = intent.getIntExtra(
						"com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						"com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
						"com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int tracktypesResId = intent
						.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(
						"com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
				boolean save = false;
				// A null filename also passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent
							.getBooleanExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
				}

				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					playlist = null;
					return;
				} else {
					if (original != null) {
						// Expand files, titles, descriptions and tracktypes
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field, not a local, so that CANCEL and onDestroy can
							// reach the builder while it runs.
							expander = new Playlist.PlaylistBuilder(
									original.id, original.name);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] tracktypes = resources
										.getStringArray(tracktypesResId);
								// Copies the original's metadata, so the result differs from the
								// original only in its tracks.
								expander.name = original.name;
								expander.folder = original.folder;
								expander.category = original.category;
								expander.flags = original.flags;
								playlist = expander.addTracks(files, titles,
										descriptions,
										tracktypes).build();
							}
						}
					}
				}

				// A cancel during addTracks or build is reported as a cancellation, even if a
				// playlist was returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaces the original with the expanded playlist before receivers are
						// notified.
						setCurrentPlaylist(playlist);
						broadcastIntent
								.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving happens after the EXPANDED broadcast, so listeners learn of the
					// expansion before the file write finishes.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(
						"com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// A new store for each load, so that cancel and onDestroy act on the store currently in
		// use.
		store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The time is taken before load, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// Only use the data if loading was neither cancelled nor failed
				if (!store.isCancelled() && !store.hasFailed()) {
					long age = (now - store.lastModified);
					// For example, an age of 3,600,000 ms against a maxAge of 86,400,000 gives
					// FRESH. A negative age (lastModified in the future) gives STALE unless maxAge
					// is 0 or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e2) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e2) {
				e2.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the save and falls through
		// to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returns so that a successful save does not reach the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached on invalid input or after an IOException from store.save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a later getStatus from another component sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences preferences = this.getSharedPreferences(
				"com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus
						.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the preferences instead of the field, because callers hold only a context and not the
	 * running service. UNKNOWN is returned when no status has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String name = preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// True while either job is running, because the status is written LOADING or EXPANDING at
		// the start of each job and changed at its end.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * maxAge 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.action.LOAD", null, context,
				Radio264583_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * The STATUS extra carries whatever status the caller set just before; the filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.";
	}
}
