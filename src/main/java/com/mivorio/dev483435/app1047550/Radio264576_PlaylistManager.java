/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts whose actions all start with
 * getActionPrefix(). A loaded or expanded playlist is kept in the static currentPlaylist, and
 * later EXPAND or SAVE intents read it, so they depend on a prior successful LOAD or a
 * setCurrentPlaylist call. Every state change goes through setStatus, which also persists it so
 * other components can poll it through getStatus and the is* helpers. CANCEL intents are
 * intercepted on the main thread in onStartCommand, which flags the running store or builder to
 * stop and then stops the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a background thread.
 * 
 */
public class Radio264576_PlaylistManager extends IntentService {

	// A reference to either the playlist being loaded or edited
	private static Playlist currentPlaylist;

	/**
	 * These three fields are written by the worker thread in onHandleIntent and read on the main
	 * thread in onStartCommand and onDestroy; volatile makes each write visible there without
	 * locking. Readers copy the reference into a local before the null check because the worker
	 * may replace it in between.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Once a CANCEL sets this it is never cleared, so every later LOAD or EXPAND handled by this
	 * service instance is reported as cancelled.
	 */
	private volatile boolean cancelRequested;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last value passed to setStatus; other components read the persisted copy in
	 * shared preferences instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio264576_PlaylistManager() {
		super("Radio264576_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get a reference to the Local Broadcast Manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// request any Playlist operations that might currently be in-progress
		// to stop at their next opportunity
		if (status != PlaylistStatus.SAVING) {
			final Playlist.PlaylistStore localPs = playlistStore;
			if (localPs != null && (localPs.isRunning() || localPs.isPending())) {
				localPs.state = Playlist.PlaylistStore.LoaderState.STOPPED;
			}
		}

		// The builder is cancelled whatever the status is.
		final Playlist.PlaylistBuilder localPb = playlistBuilder;
		if (localPb != null && (localPb.isRunning() || localPb.isPending())) {
			localPb.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL can act
		// while an earlier intent is still inside onHandleIntent; queued handling would only reach
		// it after that work ends.
		if (intent != null) {
			final String action = intent.getAction();
			if ((Radio264576_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelRequested = true;

				// request any Playlist operations that might currently be
				// in-progress to stop at their next opportunity
				final Playlist.PlaylistStore localPs = playlistStore;
				if (localPs != null)
					localPs.state = Playlist.PlaylistStore.LoaderState.STOPPED;

				final Playlist.PlaylistBuilder localPb = playlistBuilder;
				if (localPb != null)
					localPb.cancel();

				// stopSelf leads to onDestroy, which cancels anything still running or pending.
				this.stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, but onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Radio264576_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than 86400000 ms (24 hours) is stale.
				// createLoadIntent passes 0, which turns the age check off in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is tested before the result, so a playlist that finished
					// loading after a CANCEL is discarded and currentPlaylist is left unchanged.
					if (cancelRequested || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						// send the broadcast to let everyone know the Playlist
						// has been loaded
						if (loadedPlaylist != null) {
							Intent sticky = new Intent();
							sticky.setAction(
									Radio264576_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							sticky.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast is sent, so a
							// receiver can fetch the playlist through getCurrentPlaylist when it
							// gets the PLAYLIST_ID.
							Radio264576_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
							sticky.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME",
									filename);
							sticky.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID",
									loadedPlaylist.id);
							broadcastManager.sendBroadcast(sticky);
						}
					} else {
						// send the broadcast to let everyone know that the load
						// failed
						Intent sticky = new Intent();
						sticky.setAction(
								Radio264576_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						sticky.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						sticky.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS",
								status.name());
						sticky.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME",
								filename);
						broadcastManager.sendBroadcast(sticky);
					}
				} else {
					// A null or empty FILENAME is reported as ERROR_LOADING without any file being
					// read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((Radio264576_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the playlist left by the last LOAD, EXPAND or
				// setCurrentPlaylist; with none it reports ERROR_EXPANDING with no id.
				final Playlist playlistToExpand = Radio264576_PlaylistManager.getCurrentPlaylist();
				if (playlistToExpand != null) {
					final String toExpandPlaylistId = playlistToExpand.id;
					// Each of these four ids must name a string-array resource; the arrays are
					// handed to addTracks together.
					final int filesResId = intent
							.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename = intent
							.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
					// Saving happens only when SAVE_AFTER_EXPANDING is true and FILENAME is not
					// the empty string. A missing (null) FILENAME passes this test, but
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveWhenDone = !"".equals(saveFilename) && intent.getBooleanExtra(
							"com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
									,
							false);

					Playlist finishedPlaylist = null;

					// before doing a potentially long operation (i.e.
					// expanding), make sure a cancel request hasn't come in
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
						final Resources res = this.getResources();
						if (res != null) {
							// The builder receives the id and name here; the other descriptive
							// fields are copied before the tracks from the resource arrays are
							// added.
							playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id,
									playlistToExpand.name);

							if (playlistBuilder != null) {
								final String[] filesArray = res.getStringArray(filesResId);
								final String[] titlesArray = res.getStringArray(titlesResId);
								final String[] descriptionsArray = res.getStringArray(descriptionsResId);
								final String[] trackTypesArray = res.getStringArray(trackTypesResId);

								playlistBuilder.description = playlistToExpand.description;
								playlistBuilder.author = playlistToExpand.author;
								playlistBuilder.imageUrl = playlistToExpand.imageUrl;
								playlistBuilder.genre = playlistToExpand.genre;
								finishedPlaylist = playlistBuilder.addTracks(filesArray, titlesArray,
										descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// Only the early check above sets CANCELLED_EXPANDING on this thread, so this
					// empty branch keeps the cancellation from being broadcast twice.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// the cancellation has already been reported above
					} else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpandPlaylistId);

					} else {
						if (finishedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told before currentPlaylist is replaced and before
							// the broadcast goes out.
							AudioService.onPlaylistExpanded(finishedPlaylist);

							// send the broadcast to let everyone know the
							// Playlist has been expanded
							if (finishedPlaylist != null) {
								Intent sticky = new Intent();
								sticky.setAction(Radio264576_PlaylistManager.getActionPrefix()
										+ "broadcast.PLAYLIST_EXPANDED");
								sticky.addCategory(Intent.CATEGORY_DEFAULT);
								Radio264576_PlaylistManager.setCurrentPlaylist(finishedPlaylist);
								sticky.putExtra(
										"com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID",
										finishedPlaylist.id);
								broadcastManager.sendBroadcast(sticky);
							}

							// all done expanding, time to save the expanded
							// Playlist (if we've been told to do so)
							if (saveWhenDone) {
								savePlaylist(finishedPlaylist, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, toExpandPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, (String) null);
				}
			} else if ((Radio264576_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				// SAVE writes whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING
				// when that is null or FILENAME is null or empty.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = Radio264576_PlaylistManager.getCurrentPlaylist();
				final String filename = intent
						.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ((Radio264576_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancel requests are handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the store loads and passes the age check, and otherwise null
	 * with status explaining why. The exception is a cancelled load: status stays LOADING, and the
	 * caller detects the cancel through playlistStore.isCancelled().
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		// A fresh store for each load replaces the field, so a CANCEL or onDestroy acts on this
		// load.
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// Load the PlaylistStore
				final long currentSystemTime = System.currentTimeMillis();
				playlistStore.load(this, filename);

				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// Do nothing if loading of the Playlist Store was cancelled;
					// a failed load is an error
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// With a max age of 86400000, a file modified 25 hours earlier gives fileAge
					// 90000000, which exceeds the limit, so it is STALE. A lastModified later than
					// currentSystemTime gives a negative age, which is also STALE. A max age of 0
					// or less skips both tests.
					final long fileAge = currentSystemTime - playlistStore.lastModified;
					if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
						// The file's age is unacceptable (too old or
						// apparently dated in the future)
						setStatus(PlaylistStatus.STALE);
					} else {
						// The file is fresh (if applicable) so we're
						// good
						result = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * SAVED is set and PLAYLIST_SAVED broadcast only when save returns without an IOException.
	 * Invalid arguments and a failed write both end as ERROR_SAVING with an ERROR broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		if (toSave != null && filename != null && !"".equals(filename)) {
			// now write the Playlist to the file
			setStatus(PlaylistStatus.SAVING);
			// While this store runs, status is SAVING, so onDestroy leaves it alone, but a CANCEL
			// in onStartCommand still sets it to STOPPED.
			playlistStore = new Playlist.PlaylistStore(toSave);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// send the broadcast to let everyone know the Playlist has
					// been saved
					Intent sticky = new Intent();
					sticky.setAction(
							Radio264576_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					sticky.addCategory(Intent.CATEGORY_DEFAULT);
					sticky.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(sticky);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so getStatus in another component sees the new value once
	 * this returns. The value persists across service restarts until the next setStatus.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		final SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev483435.app1047550.Radio264576.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("STATUS", s.name());
				prefsEd.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise the stored name is turned back
	 * into the enum, which relies on setStatus writing only PlaylistStatus names. Because the
	 * value persists, it can show the last state of a service that is no longer running.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(
				"com.mivorio.dev483435.app1047550.Radio264576.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an explicit LOAD intent for this service. MAX_AGE_MILLISECS 0 disables the staleness
	 * check, so an existing file loads whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(Radio264576_PlaylistManager.getActionPrefix() + "action.LOAD", null,
				context, Radio264576_PlaylistManager.class);
		result.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return result;
	}

	/**
	 * The broadcast carries the current status name, so callers set the status first to tell
	 * receivers which step failed; filename and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent sticky = new Intent();
		sticky.setAction(Radio264576_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		sticky.addCategory(Intent.CATEGORY_DEFAULT);
		sticky.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			sticky.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			sticky.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(sticky);
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
	 * "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev483435.app1047550.Radio264576" + ".PlaylistManager.";
	}
}
