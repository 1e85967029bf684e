/*
 * Runs playlist loading, expansion and saving as queued background work in an IntentService and
 * reports each outcome as a local broadcast. Callers send LOAD, EXPAND, SAVE or CANCEL intents,
 * and the worker thread handles them one at a time in onHandleIntent. CANCEL is acted on at once
 * in onStartCommand, which stops the PlaylistStore or PlaylistBuilder the worker is using. A
 * loaded or expanded playlist becomes the static current playlist, which a later EXPAND or SAVE
 * works on, so those two expect a LOAD or setCurrentPlaylist first. Each status change is also
 * written to shared preferences so other code can read it through getStatus.
 */
package com.mivorio.dev483435.app1047550;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev483435.app1047550.Playlist.PlaylistBuilder;
import com.mivorio.dev483435.app1047550.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264573_PlaylistManager extends IntentService {
	/**
	 * The worker thread writes these and the main thread reads them in onStartCommand and
	 * onDestroy, which is why they are volatile; a cancel works by reaching the loader or expander
	 * stored here.
	 */
	private volatile PlaylistStore loader;
	private volatile PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance and is shared with package code through the
	 * accessors below; a LOAD or EXPAND result replaces it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio264573_PlaylistManager() {
		super(Radio264573_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is delivered, so every broadcast below can rely on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// failsafes
		if (status != PlaylistStatus.SAVING) 
			if ((loader != null) && (loader.isRunning() || loader.isPending()))
				loader.state = PlaylistStore.LoaderState.STOPPED;
		// Unlike the loader, the expander is cancelled even while a save is running.
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent runs queued intents one at a
			// time, so a cancel waiting in the queue could not reach the running load or
			// expansion.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = PlaylistStore.LoaderState.STOPPED;
				if (expander != null)
					expander.cancel();
				//call no matter playlist is complete or not
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; when onHandleIntent reaches it, that method does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It is used only when
				// the intent has no max-age extra.
				final long maxAgeMillis = 24 * 60 * 60 * 1000; // 1 day
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long ma = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						maxAgeMillis);
				// An empty name still reaches broadcastError and is put in the broadcast, because
				// only null is left out there.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, ma);
					// Checked after loading, so a cancel that arrives during the read wins even
					// when p is non-null. By then loadPlaylist may already have set FRESH and
					// notified AudioService.
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_PLAYLIST_LOADED);
					        intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so a receiver that calls getCurrentPlaylist sees
							// the new playlist.
							currentPlaylist = p;
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						// broadcast a "not loaded" event with the current status
						Intent intent2 = new Intent();
						intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						// A read that failed without throwing ends as ERROR_LOADING.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
                // Local copy of the static field, so the rest of this branch works on one playlist
                // even if another thread replaces currentPlaylist.
                final Playlist ip = currentPlaylist;
				String id = null;
				if (ip != null) {
					id = ip.id;
					// All four ids must name string-array resources; an absent extra reads as 0.
					final int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename with the flag set still
					// reaches savePlaylist, which rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = 
							(("".equals(filename)) ? false : 
							intent.getBooleanExtra(
							    EXTRA_SAVE_AFTER_EXPANDING, false));
					// This catches only a cancel that arrives before building starts; one that
					// arrives during addTracks is detected through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, ip.id);
						return;
					} else if (ip != null) {
						Resources r = getResources();
						if (r != null) {
							// Stored in the field rather than a local so onStartCommand and
							// onDestroy can cancel it while it runs.
							expander = new PlaylistBuilder(ip.id,
									ip.name);
							if (expander != null) {
								final String[] files = 
										r.getStringArray(filesResId);
								final String[] titles = 
										r.getStringArray(titlesResId);
								final String[] descriptions = 
										r.getStringArray(descriptionsResId);
								final String[] trackTypes = 
										r.getStringArray(trackTypesResId);
								// Copies the current playlist's url, sort order, source and flags,
								// so the expanded playlist keeps them.
								expander.url = ip.url;
								expander.sortOrder = ip.sortOrder;
								expander.source = ip.source;
								expander.flags = ip.flags;
								p = expander.addTracks(files, titles, 
										descriptions, trackTypes).build();
							}
						}
					}
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (p != null) {
						// Order matters: AudioService is told first, then the playlist becomes
						// current and is broadcast, and only then is it saved, which moves the
						// status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets p, the expanded playlist; p becomes current
						// below.
						AudioService.onPlaylistExpanded(p);
						if (p != null) {
							Intent intent2 = new Intent();
							intent2.setAction(ACTION_PLAYLIST_EXPANDED);
					        intent2.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							intent2.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(intent2);
						}
						if (saveAfterExpanding)
							savePlaylist(p, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Marking SAVING here keeps onDestroy from stopping the store while the save runs;
				// savePlaylist sets it again.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(
						EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// this is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the read succeeds and passes the age check, and every outcome
	 * is recorded through setStatus. With maxAgeMillis 0 or less any readable file counts as
	 * fresh. Example: with a one-day limit, a file last modified two days ago gives an age of
	 * 172,800,000 ms, which is over 86,400,000, so the result is STALE and null. A modification
	 * time in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Replaces the field so a cancel can stop this particular read.
		loader = new PlaylistStore();
		if (loader != null) {
			try {
				// Read before loading, so the age is measured from when the request started.
				final long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = timestamp - loader.lastModified;
					if ((maxAgeMillis > 0L) && ((age < 0L) || 
							(age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Writes the playlist through a new PlaylistStore and broadcasts PLAYLIST_SAVED on success. A
	 * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && 
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistStore(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent2 = new Intent();
				intent2.setAction(ACTION_PLAYLIST_SAVED);
		        intent2.addCategory(Intent.CATEGORY_DEFAULT);
				intent2.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent2);
				// The early return keeps success from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory status and also saves it, so other components can read it through
	 * getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// persist the status so that it can be read through getStatus()
		SharedPreferences prefs = 
				getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so the stored status is current before the next
				// step runs or broadcasts.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. Because the value is kept in preferences, it
	 * reports the last status set even after the service has stopped. setStatus writes only enum
	 * names, so valueOf maps them back.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(STATUS_PREFS,
				MODE_PRIVATE);
		if (prefs != null) {			
			if (prefs.contains(KEY_STATUS)) {
				String s = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	////////////////////////////////////////////
	static private final String actionPrefix = 
			"com.mivorio.dev483435.app1047550.Radio264573.PlaylistManager";

	// this will load the playlist, but not save
	static private final String ACTION_LOAD = actionPrefix + ".action.LOAD";
	// this will expand the current playlist and optionally save
	// after expanding, but not load
	static private final String ACTION_EXPAND = actionPrefix + ".action.EXPAND";
	// this will save current in-memory playlist with the specified filename
	static private final String ACTION_SAVE = actionPrefix + ".action.SAVE";
	// this will cancel current expansion or loading
	static private final String ACTION_CANCEL = actionPrefix + ".action.CANCEL";

	// broadcast actions
	static private final String ACTION_PLAYLIST_LOADED = actionPrefix +
			".broadcast.PLAYLIST_LOADED";
	static private final String ACTION_PLAYLIST_NOT_LOADED = actionPrefix +
			".broadcast.PLAYLIST_NOT_LOADED";
	static private final String ACTION_PLAYLIST_EXPANDED = actionPrefix +
			".broadcast.PLAYLIST_EXPANDED";
	// sent after the playlist has been saved
	static private final String ACTION_PLAYLIST_SAVED = actionPrefix +
			".broadcast.PLAYLIST_SAVED";
	// sent when loading, expanding or saving fails or is cancelled
	static private final String ACTION_ERROR = actionPrefix + ".broadcast.ERROR";

	/**
	 * Adds the trailing dot, so callers can build or match action strings such as the broadcasts
	 * below.
	 */
	static public String getActionPrefix() {
		return actionPrefix + ".";
	}

	// long
	static public final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// string
	static private final String EXTRA_FILENAME = 
			"com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME";
	// string
	static private final String EXTRA_STATUS = 
			"com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS";
	// string
	static private final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID";
	// ints
	static private final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID";
	static private final String EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID";
	static private final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static private final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// boolean - can be used with EXTRA_FILENAME
	static private final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The preferences file that setStatus writes and getStatus reads; both must use this same
	 * name.
	 */
	static private final String STATUS_PREFS = 
			"com.mivorio.dev483435.app1047550.Radio264573.PlaylistManager";
	static private final String KEY_STATUS = "STATUS";

	/**
	 * A max age of 0 turns off the staleness check, so any readable file is loaded.
	 */
	static Intent createLoadIntent(Context ctx, String prefsFilename) {
		Intent result = new Intent(ACTION_LOAD, null, ctx, Radio264573_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, prefsFilename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Sends the current status with the error, so receivers can tell which stage failed or was
	 * cancelled. The filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent2 = new Intent();
		intent2.setAction(ACTION_ERROR);
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent2.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent2.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent2);
	}
}
