/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome with a local broadcast. A load reads a saved playlist through a
 * PlaylistStore and rejects it as stale when it is older than the requested age. An expand builds
 * a new playlist from the current one plus four string-array resources, and can save it
 * afterwards. The current playlist is static, so it outlives each service instance, and it is
 * replaced after a successful load or expand. Every status change is also written to shared
 * preferences, so the static query helpers work without a running instance.
 */
package com.mivorio.dev483435.app1047550;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264579_PlaylistManager extends IntentService {
	/**
	 * The prefix ends with a dot. SHARED_PREFS_NAME drops that last character, so the preferences
	 * file is named after the prefix without its trailing dot.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev483435.app1047550.Radio264579.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev483435.app1047550.Radio264579.PlaylistManager.broadcast.";
	
	/**
	 * onHandleIntent and onStartCommand compare actions with equals, so callers must build intents
	 * from these exact strings, as createLoadIntent does.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * The same keys are used both for request extras and for broadcast extras, so receivers read
	 * the filename, playlist id and status with these constants.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These are sent only through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	/**
	 * A max age of 0 or less turns off the staleness check, because loadPlaylist only compares
	 * ages when the limit is positive.
	 */
	public static final long PLAYLIST_AGE_ANY = 0;
	/**
	 * 60*60*24*1000 = 86,400,000 ms, which is well within int range. This default applies when a
	 * LOAD intent carries no max-age extra.
	 */
	public static final long PLAYLIST_STALE_DEFAULT_MILLISECONDS = 60 * 60 * 24 * 1000;	// 24 hours
	
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	/**
	 * Static state shared by every instance and by callers of the static getter.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcaster = null;
	/**
	 * These fields are volatile because onHandleIntent assigns them on the worker thread, while
	 * onStartCommand and onDestroy read them on the main thread to stop in-flight work.
	 */
	private volatile Playlist.PlaylistStore playlistStore = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Once CANCEL sets this flag, it stays true for this instance. Any later load or expand
	 * handled by the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the value last written to preferences. onDestroy reads it to decide whether to spare
	 * a store that is saving.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio264579_PlaylistManager() {
		super("Radio264579_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * @param playlist the Playlist to set as the current Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * @return the current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before onHandleIntent sends anything; the service lifecycle
		// calls onCreate before any intent is delivered.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Leave the playlist store alone while a playlist is being saved.
		if (this.status != PlaylistStatus.SAVING) {
			// Make sure we shut down any playlist stores that are loading or saving.
			if (this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
				this.playlistStore.state = Playlist.PlaylistStore.LoaderState.STOPPED;
			}
		}
		// Make sure we shut down any playlist expanders that are expanding.
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is acted on here because onHandleIntent handles queued intents one at a time.
			// In that queue, a cancel would wait behind the very load or expand it is meant to
			// stop.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistStore.LoaderState.STOPPED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// The CANCEL intent still goes to super below and reaches onHandleIntent, where it
				// does nothing.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded first, so isLoadingOrExpanding reports true for the whole
				// time the file is being read.
				this.setStatus(PlaylistStatus.LOADING);
				// Load the Playlist from the named file and broadcast the result.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent sends PLAYLIST_AGE_ANY. Intents built elsewhere without the
				// extra get the 24-hour limit.
				final long playlistMaxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Radio264579_PlaylistManager.PLAYLIST_STALE_DEFAULT_MILLISECONDS);
				// A null or empty filename never reaches the store; it is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, playlistMaxAgeMilliseconds);
					// Check if loading was cancelled.
					if (!this.cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast that the playlist was loaded and make it the current playlist.
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is made current before the broadcast is sent, so
								// receivers that call getCurrentPlaylist see the new one.
								Radio264579_PlaylistManager.setCurrentPlaylist(playlist);
								broadcast.putExtra(Radio264579_PlaylistManager.EXTRA_FILENAME, filename);
								broadcast.putExtra(Radio264579_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcaster.sendBroadcast(broadcast);
							}
						} else {
							// Broadcast that the playlist was not loaded, along with the current status.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist set, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
							// loaded.
							broadcast.putExtra(EXTRA_STATUS, this.status.name());
							broadcast.putExtra(Radio264579_PlaylistManager.EXTRA_FILENAME, filename);
							this.broadcaster.sendBroadcast(broadcast);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Get currently loaded Playlist and expand it.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Callers must supply all four array ids. The four arrays are passed to
					// addTracks in the order files, titles, descriptions, types.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables autosave. A null filename still takes the
					// extra, and savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean autosave = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					Playlist newPlaylist = null;
					// The flag is sampled before any work starts. A cancel that arrives later is
					// detected afterwards through the expander's isCancelled.
					final boolean cancelledBeforeExpanding = this.cancelled;
					if (cancelledBeforeExpanding) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
					} else if (playlist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Kept in a field so that onStartCommand and onDestroy can cancel the
							// build while it runs.
							this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (this.playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] folders = resources.getStringArray(descrsResId);
								final String[] types = resources.getStringArray(typesResId);
								final Playlist.PlaylistBuilder expander = this.playlistExpander;
								// Copies the source playlist's metadata, so the expanded playlist
								// differs only in its tracks.
								expander.name = playlist.name;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.category = playlist.category;
								newPlaylist = expander.addTracks(files, titles, folders, types).build();
							}
						}
					}
					// There are three outcomes: cancelled before starting (already reported),
					// finished normally (expanded or an error if build returned null), or
					// cancelled by the expander.
					if (cancelledBeforeExpanding) {
						// Already reported above.
					} else if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
						if (newPlaylist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the new playlist before the broadcast,
							// and before it becomes current.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								// Broadcast that the playlist was expanded and make it the current playlist.
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								Radio264579_PlaylistManager.setCurrentPlaylist(newPlaylist);
								broadcast.putExtra(Radio264579_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);
								this.broadcaster.sendBroadcast(broadcast);
							}
							// The save runs after the expanded broadcast, so the status then moves
							// on to SAVING and ends at SAVED or ERROR_SAVING.
							if (autosave) {
								this.savePlaylist(newPlaylist, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, playlistId);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
					// savePlaylist checks for a null playlist or filename itself, and sets the
					// final status.
					this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing, all actual work already done in onStartCommand().
			}
		}
	}
	
	/**
	 * Loads a Playlist from the named file, unless the saved copy is older than
	 * the maximum permitted age.
	 * @param filename the name of the playlist to be loaded
	 * @param playlistMaxAgeMilliseconds the maximum permitted age, in milliseconds; 0 or less accepts any age.
	 * @return the Playlist stored at filename if it was loaded, or null if it wasn't.
	 */
	private Playlist loadPlaylist(String filename, long playlistMaxAgeMilliseconds) {
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistStore();
		if (this.playlistStore != null) {
			try {
				// The time is taken before the read, so time spent loading does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				// If the PlaylistStore is valid...
				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
					// For example, a file modified 90,000,000 ms before now, checked against the
					// 86,400,000 ms default, is STALE. A lastModified time after now gives a
					// negative age, which is also STALE.
					final long ageOfPlaylist = now - this.playlistStore.lastModified;
					// The playlist is stale if a maximum age is set and it is older than that,
					// or if it appears to have been saved in the future.
					if (playlistMaxAgeMilliseconds > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > playlistMaxAgeMilliseconds)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// Get the Playlist from the store.
						playlist = this.playlistStore.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.playlistStore.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves a Playlist to the externally supplied filename.
	 * @param playlist the Playlist to save
	 * @param filename the name to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// This replaces any load store. Because the status is SAVING, onDestroy will not stop
			// this one.
			this.playlistStore = new Playlist.PlaylistStore(playlist);
			if (this.playlistStore == null) {
				return;
			}
			try {
				this.playlistStore.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(Radio264579_PlaylistManager.EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(broadcast);
				// Returning here skips the shared error tail. Every other path through this method
				// ends in ERROR_SAVING and an error broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences playlistManagerStatusPrefs = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (playlistManagerStatusPrefs != null) {
			SharedPreferences.Editor editor = playlistManagerStatusPrefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, newStatus.name());
				// commit writes synchronously. That is acceptable here because setStatus runs on
				// the worker thread, except for the class's own onStartCommand path, which never
				// calls it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status from preferences rather than from the instance field, so any component can
	 * query it even when no service instance exists.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerStatusPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (playlistManagerStatusPrefs != null) {
			if (playlistManagerStatusPrefs.contains(SHARED_PREF_STATUS)) {
				// Stored values only ever come from setStatus via name(), so valueOf maps them
				// back to the same constant. A missing key yields UNKNOWN.
				status = PlaylistStatus.valueOf(playlistManagerStatusPrefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates a new Intent to load a playlist from a named file.
	 *
	 * @param context the context to use for creating the Intent
	 * @param filename the name of the file from which to load the playlist
	 * @return the new Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The intent names this class explicitly and sets PLAYLIST_AGE_ANY, so a load started this
		// way never rejects a file as stale.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio264579_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, Radio264579_PlaylistManager.PLAYLIST_AGE_ANY);
		return intent;
	}
	
	/**
	 * The broadcast always carries the current status. The filename and playlist id are added only
	 * when they are non-null, which lets receivers tell load, expand and save errors apart.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(Radio264579_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(broadcast);
	}
}
