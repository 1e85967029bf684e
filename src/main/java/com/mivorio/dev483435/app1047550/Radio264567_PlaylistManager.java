/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. loadPlaylist and savePlaylist do the file work through a Playlist.PlaylistStore, and
 * expansion builds a new Playlist from string-array resources with a Playlist.PlaylistBuilder. The
 * most recent playlist lives in a static field shared by all instances. Each stage records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through readStatus and its helpers. ACTION_CANCEL is handled in onStartCommand on the main
 * thread, so it can stop work that is already running.
 */
package com.mivorio.dev483435.app1047550;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264567_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by package code. Successful loads and expansions set it; expand
	 * and save read it, so an expand or save with no earlier load sees null and reports an error.
	 */
	private static Playlist lastPlaylist = null;

	/**
	 * Only ACTION_CANCEL assigns this, and nothing in this class clears it. Once it is set, every
	 * later load or expand handled by the same instance ends as cancelled.
	 */
	private volatile boolean                cancelled;
	/**
	 * The worker thread writes these, and onStartCommand and onDestroy read them on the main
	 * thread, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistStore   loader;
	private volatile Playlist.PlaylistBuilder expander;
	private          LocalBroadcastManager  broadcastManager;
	/**
	 * Holds the last value passed to saveStatus; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus         status = PlaylistStatus.UNKNOWN;

	/**
	 * Each action and broadcast name is the shared prefix plus a suffix, built once during static
	 * initialisation.
	 */
	public static final String ACTION_LOAD    = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE    = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND  = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL  = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED       = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED   = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED     = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED        = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR        = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String SHARED_PREFS = "com.mivorio.dev483435.app1047550.Radio264567.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	static void setLastPlaylist(final Playlist lastPlaylist) {
		Radio264567_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	public Radio264567_PlaylistManager() {
		super("Radio264567_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the store that is writing the file, so it is left to finish;
		// otherwise a pending or running load is marked STOPPED.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
			}
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null 
				&&  ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued; when onHandleIntent later receives it, no branch
		// matches and nothing happens.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(
						EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if (fileName == null 
						|| "".equals(fileName)) {
					// Load error
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, (String) null);
					return;
				}
				final Playlist playlist = loadPlaylist(fileName,
						maxAgeMillisecs);
				// Catches a cancel from the flag or from either worker object, and reports
				// CANCELLED_LOADING even if a playlist was read.
				if (cancelled
						|| ((loader != null) && loader.isCancelled()) // cancelled
						|| ((expander != null) && expander.isCancelled())) {
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, (String) null);
					return;
				}

				// Status here is STALE, NOT_FOUND or ERROR_LOADING, and receivers use EXTRA_STATUS
				// to tell these apart.
				if (playlist == null) {
					// Stale, not found or unreadable
					final Intent retIntent = new Intent();
					retIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					retIntent.addCategory(Intent.CATEGORY_DEFAULT);
					retIntent.putExtra(
							EXTRA_STATUS,
							status.name());
					retIntent.putExtra(
							EXTRA_FILENAME, 
							fileName);
					broadcastManager.sendBroadcast(retIntent);
					return;
				}

				if (playlist != null) {
					final Intent retIntent = new Intent();
					retIntent.setAction(ACTION_PLAYLIST_LOADED);
					retIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The broadcast carries only the id, so the playlist object is stored in the
					// static field before the broadcast is sent.
					lastPlaylist = playlist;

					retIntent.putExtra(EXTRA_FILENAME, fileName);
					retIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(retIntent);
				}
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the source playlist fixed even if lastPlaylist is replaced
				// during the build.
				final Playlist tmpLastPlaylist = lastPlaylist;
				if (tmpLastPlaylist == null) {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, (String) null);
					return;
				}
				final String errorFeedId = tmpLastPlaylist.id;

				// Resource IDs of the arrays describing the track items
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 
						0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID,
						0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,
						0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID,
						0);
				final String fileName = intent.getStringExtra(
						EXTRA_FILENAME);
				// An empty file name turns saving off; a null name with the flag true still
				// attempts the save, which then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false);

				Playlist newPlaylist = null;

				if (cancelled) {
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, tmpLastPlaylist.id);
					newPlaylist = null;
					return;
				} else {
					// Prepare resources for track items
					final Resources res = getResources();

					if (res == null) {
						newPlaylist = null;
					} else {
						// Stored in the field so that a cancel or onDestroy can reach the builder
						// while it runs.
						expander = new Playlist.PlaylistBuilder(tmpLastPlaylist.id,
								tmpLastPlaylist.name);

						if (expander != null) {
							// Get resources for track items
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							final Playlist.PlaylistBuilder builder = expander;
							// Copying these fields means the expanded playlist keeps the source's
							// id, name and metadata and gains only the tracks.
							builder.description = tmpLastPlaylist.description;
							builder.imageUrl = tmpLastPlaylist.imageUrl;
							builder.author = tmpLastPlaylist.author;
							builder.link = tmpLastPlaylist.link;
							final Playlist builtPlaylist = builder.addTracks(files,
									titles,
									descriptions,
									trackTypes).build();
							newPlaylist = builtPlaylist;
						} else {
							newPlaylist = null;
						}
					}
				}

				// A cancel that arrives during the build is detected here, and the built playlist
				// is discarded.
				if (expander != null
						&& expander.isCancelled()) {
					// Cancelled
					saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,
							errorFeedId);
					return;
				}

				if (newPlaylist != null) {
					saveStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(tmpLastPlaylist);

					// Publish the expanded playlist before saving it.
					if (newPlaylist != null) {
						final Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);

						lastPlaylist = newPlaylist;

						localIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

						broadcastManager.sendBroadcast(localIntent);
					}

					// Saving happens after the EXPANDED broadcast, so status moves EXPANDED,
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, fileName);
					}
				} else {
					// Expand error
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,
							errorFeedId);
				}
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				saveStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(
						EXTRA_FILENAME);
				// Saves whatever lastPlaylist currently holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(lastPlaylist, fileName);
			}
		}
	}

	/**
	 * Returns a playlist only when the store loads without failure or cancel and the file is young
	 * enough. Every other outcome returns null after recording NOT_FOUND, STALE or ERROR_LOADING;
	 * a cancel leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(final String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not add to the
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.isCancelled()
						|| loader.hasFailed()) {
					// cancelled or failed
					playlist = null;
					if (loader.hasFailed()) {
						saveStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long age = now - loader.lastModified;
					// With the one-day default of 86,400,000 ms, a file modified 90,000,000 ms ago
					// is STALE. A lastModified in the future gives a negative age and is also
					// STALE, unless maxAgeMillisecs is 0 or less.
					if (maxAgeMillisecs <= 0L 
							|| (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.createPlaylist(this);
						saveStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						saveStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own status.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Validates its inputs, then writes through a new store that replaces loader. The only success
	 * path returns after the SAVED broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null
				|| fileName == null 
				|| "".equals(fileName)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, (String) null);
		} else {
			saveStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistStore(playlist);
			if(loader != null) {
				try {
					loader.save(this, fileName);
					saveStatus(PlaylistStatus.SAVED);
					final Intent retIntent = new Intent();
					retIntent.setAction(ACTION_PLAYLIST_SAVED);
					retIntent.addCategory(Intent.CATEGORY_DEFAULT);
					retIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(retIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Reached only when save threw, after which the error broadcast is sent.
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, (String) null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call sees the new value once this returns.
	 * broadcastError reads the field, so callers set the status first.
	 */
	private void saveStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs;

		prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever written. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs;

		prefs = wrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		boolean isExpanding = (status == PlaylistStatus.EXPANDING);
		return isExpanding;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		boolean isLoading = (status == PlaylistStatus.LOADING);
		boolean isExpanding = (status == PlaylistStatus.EXPANDING);
		return (isLoading || isExpanding);
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		boolean isSaving = (status == PlaylistStatus.SAVING);
		boolean isExpanding = (status == PlaylistStatus.EXPANDING);
		return (isSaving || isExpanding);
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, 
				Radio264567_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reports whatever status was last saved, and adds the file name and id extras only when they
	 * are non-null.
	 */
	private void broadcastError(final String fileName, final String feedId) {
		// Broadcast an error with the current status
		final Intent retIntent = new Intent();
		retIntent.setAction(ACTION_PLAYLIST_ERROR);
		retIntent.addCategory(Intent.CATEGORY_DEFAULT);
		retIntent.putExtra(EXTRA_STATUS,
				status.name());
		if (fileName != null) {
			retIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (feedId != null) {
			retIntent.putExtra(EXTRA_PLAYLIST_ID, feedId);
		}
		broadcastManager.sendBroadcast(retIntent);
	}

	/**
	 * A static method, so the static action constants can call it while the class initialises.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev483435.app1047550.Radio264567.PlaylistManager.";
	}
}
