/*
 * Runs as a queued background service that loads a playlist from a file, expands the current
 * playlist into a full track list from string-array resources, and saves the current playlist to a
 * file. Each request runs in onHandleIntent, which records progress through setStatus in both a
 * field and shared preferences, so the static helpers can query it from any context. Every outcome
 * is announced with a local broadcast whose action is built from getActionPrefix. A loaded or
 * expanded playlist becomes the static current playlist, which later EXPAND and SAVE requests
 * read. Cancel requests are caught in onStartCommand and stop the active store or builder;
 * onHandleIntent then checks the cancelled flag and their state to report a cancelled outcome.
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

////////////////////////////////////////////////////////////////////////////////
public class Radio264574_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names this service uses start with this prefix; broadcast actions are
	 * formed as prefix + "broadcast." + name, for example the prefix followed by
	 * broadcast.PLAYLIST_LOADED.
	 */
	public static String getActionPrefix () {
		return "com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.";
	}

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the service's worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The running job's store and builder are kept in fields so a cancel request or onDestroy can
	 * stop them from the main thread.
	 */
	private volatile Playlist.PlaylistStore pls;
	private volatile Playlist.PlaylistBuilder plb;
	private volatile boolean cancelled;
	/**
	 * Static, so the last loaded or expanded playlist outlives the service instance, which
	 * IntentService stops once its queue is empty, and stays readable by later EXPAND and SAVE
	 * requests.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist (Playlist p) {
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	public Radio264574_PlaylistManager () {
		super (Radio264574_PlaylistManager.class.getSimpleName ());
	}

	public void onCreate () {
		super.onCreate ();
		localBroadcastManager = LocalBroadcastManager.getInstance (this);
	}

	public void onDestroy () {
		// A store is not stopped while the status is SAVING, so a file write in progress is not
		// cut off; a pending or running load is marked stopped.
		if ((status != PlaylistStatus.SAVING) && (pls != null) && (pls.isPending () || pls.isRunning ())) {
			pls.state = Playlist.PlaylistStore.LoaderState.STOPPED;
		}

		if ((plb != null) && (plb.isPending () || plb.isRunning ())) {
			plb.cancel ();
		}

		super.onDestroy ();
	}

	/* Called every time the service is started;
	 * before onHandleIntent (Intent). */
	public int onStartCommand (Intent intent, int flags, int startId) {
		/* Read action from Intent. */
		if ((intent != null) && "com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.action.CANCEL".equals (intent.getAction ())) {
			// Handled here rather than in onHandleIntent because IntentService queues intents, so
			// a CANCEL would otherwise run only after the job it is meant to interrupt.
			cancelled = true;

			/* Stop our processing, if any. */
			if (pls != null) {
				pls.state = Playlist.PlaylistStore.LoaderState.STOPPED;
			}

			if (plb != null) {
				plb.cancel ();
			}

			stopSelf ();
		}

		return super.onStartCommand (intent, flags, startId);
	}

	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction ();

			if ("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.action.LOAD".equals (action)) {
				setStatus (PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than 24 hours counts as stale; loadPlaylist
				// skips the age check when this is zero or less, which is what createLoadIntent
				// passes.
				final long maxAgeMillisecs = intent.getLongExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * DateUtils.HOUR_IN_MILLIS);
				if ((filename != null) && !"" .equals (filename)) {
					Playlist p = loadPlaylist (filename, maxAgeMillisecs);

					// Cancellation is checked before the result, since a stopped store yields no
					// playlist and would otherwise be reported as not loaded.
					if (cancelled || ((pls != null) && pls.isCancelled ()) || ((plb != null) && plb.isCancelled ())) {
						setStatus (PlaylistStatus.CANCELLED_LOADING);
						broadcastError (filename, null);
					}
					else if (p != null) {
						if (p != null) {
							Intent broadcastIntent = new Intent ();
							broadcastIntent.setAction (getActionPrefix () + "broadcast." + "PLAYLIST_LOADED");
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the new one.
							setCurrentPlaylist (p);
							broadcastIntent.putExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID", p.id);
							localBroadcastManager.sendBroadcast (broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent ();
						broadcastIntent.setAction (getActionPrefix () + "broadcast." + "PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS", status.name ());
						broadcastIntent.putExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast (broadcastIntent);
					}
				}
				else {
					// A null or empty filename is reported as ERROR_LOADING without creating a
					// store.
					setStatus (PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
			} /* ACTION_LOAD */
			else if ("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.action.EXPAND".equals (action)) {
				setStatus (PlaylistStatus.EXPANDING);

				// Expansion works on the playlist left by an earlier LOAD or EXPAND; with none,
				// ERROR_EXPANDING is broadcast without a playlist id.
				Playlist oldPlaylist = getCurrentPlaylist ();
				if (oldPlaylist != null) {
					final String oldPlaylistID = oldPlaylist.id;
					// Each extra names a string-array resource; the file, title, description and
					// type arrays are passed to addTracks in that order.
					final int filesResID = intent.getIntExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", 0);
					final int namesResID = intent.getIntExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResID = intent.getIntExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResID = intent.getIntExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean save = !"" .equals (filename) && intent.getBooleanExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist p = null;

					if (cancelled) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, oldPlaylist.id);
						return;
					}
					else {
						if (oldPlaylist != null) {
							/* Get a Resources from which we can extract the track data. */
							Resources r = getResources ();
							if (r != null) {
								// Assigning the field before adding tracks lets a concurrent
								// cancel or onDestroy reach the builder while it works.
								plb = new Playlist.PlaylistBuilder (oldPlaylist.id, oldPlaylist.name);
								if (plb != null) {
									/* Expand the standard playlist into a full one. */
									String[] filesArray = r.getStringArray (filesResID);
									String[] namesArray = r.getStringArray (namesResID);
									String[] descriptionsArray = r.getStringArray (descriptionsResID);
									String[] typesArray = r.getStringArray (typesResID);
									// The builder takes the old id, name, description and url;
									// only the tracks come from the resources.
									plb.description = oldPlaylist.description;
									plb.url = oldPlaylist.url;
									p = plb.addTracks (filesArray, namesArray, descriptionsArray, typesArray).build ();
								}
							}
						}
					}

					// A cancelled builder is reported as cancelled even if it returned a playlist.
					if ((plb != null) && plb.isCancelled ()) {
						setStatus (PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError (null, oldPlaylistID);
					}
					else if (p != null) {
						setStatus (PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded (p);

						if (p != null) {
							Intent broadcastIntent = new Intent ();
							broadcastIntent.setAction (getActionPrefix () + "broadcast." + "PLAYLIST_EXPANDED");
							broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist (p);
							broadcastIntent.putExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID", p.id);
							localBroadcastManager.sendBroadcast (broadcastIntent);
						}

						// The save runs on this same worker thread after the expanded broadcast,
						// so queued requests wait until the file is written.
						if (save) {
							savePlaylist (p, filename);
						}
					}
					else {
						setStatus (PlaylistStatus.ERROR_EXPANDING);
						broadcastError (null, oldPlaylistID);
					}
				}
				else {
					setStatus (PlaylistStatus.ERROR_EXPANDING);
					broadcastError (null, null);
				}
			} /* ACTION_EXPAND */
			else if ("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.action.SAVE".equals (action)) {
				setStatus (PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none, or with a null or empty filename,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist (getCurrentPlaylist (), intent.getStringExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME"));
			} /* ACTION_SAVE */
			else if ("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.action.CANCEL".equals (action)) {
				/* Cancelling is handled in onStartCommand (). */
			}
		}
	}

	private Playlist loadPlaylist (String filename, long maxAge) {
		Playlist p = null;
		// The store is put in the field before loading so a cancel can mark it stopped mid-load.
		pls = new Playlist.PlaylistStore ();
		if (pls != null) {
			try {
				long now = System.currentTimeMillis ();
				pls.load (this, filename);
				// A cancelled store returns null and leaves the status as LOADING.
				if (!pls.isCancelled () && !pls.hasFailed ()) {
					long age = now - pls.lastModified;
					// With maxAge at 24 hours and lastModified 25 hours before now, age exceeds
					// maxAge and the result is STALE; a lastModified later than now gives a
					// negative age, which is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus (PlaylistStatus.STALE);
					}
					else {
						p = pls.createPlaylist (this);
						setStatus (PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded (p);
					}
				}
				else if (pls.hasFailed ()) {
					setStatus (PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ise) {
				ise.printStackTrace ();
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	private void savePlaylist (Playlist p, String filename) {
		boolean saved = false;

		/* If we have a nice playlist to save. */
		if ((p != null) && (filename != null) && !"" .equals (filename)) {
			/* Get ready to save the playlist. */
			setStatus (PlaylistStatus.SAVING);
			// The new store replaces the field, and the SAVING status set above keeps onDestroy
			// from stopping it.
			pls = new Playlist.PlaylistStore (p);
			if (pls == null) {
				return;
			}

			try {
				pls.save (this, filename);
				saved = true;
				setStatus (PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent ();
				broadcastIntent.setAction (getActionPrefix () + "broadcast." + "PLAYLIST_SAVED");
				broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast (broadcastIntent);

			}
			catch (IOException ise) {
				saved = false;
				ise.printStackTrace ();
			}
		}

		// Covers both rejected input and a failed write; either way the ERROR broadcast carries
		// the filename, which may be null.
		if (!saved) {
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
		}
	}

	/**
	 * The STATUS extra is read from the status field, so callers set the failure status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError (String filename, String pid) {
		Intent broadcastIntent = new Intent ();
		broadcastIntent.setAction (getActionPrefix () + "broadcast." + "ERROR");
		broadcastIntent.addCategory (Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS", status.name ());
		if (filename != null) {
			broadcastIntent.putExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
		}

		if (pid != null) {
			broadcastIntent.putExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID", pid);
		}

		localBroadcastManager.sendBroadcast (broadcastIntent);
	}

	private void setStatus (PlaylistStatus s) {
		status = s;

		// commit writes the value before returning, so getStatus from another context reads the
		// new status straight after setStatus.
		SharedPreferences sp = getSharedPreferences ("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit ();
			if (spe != null) {
				spe.putString ("STATUS", s.name ());
				spe.commit ();
			}
		}
	}

	/**
	 * Reads the status saved by setStatus, so code without a reference to the running service can
	 * check it; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus (ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = c.getSharedPreferences ("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains ("STATUS")) {
				String s2 = sp.getString ("STATUS", PlaylistStatus.UNKNOWN.name ());
				s = PlaylistStatus.valueOf (s2);
			}
		}
		return s;
	}

	static boolean isExpanding (ContextWrapper c) {
		return PlaylistStatus.EXPANDING.equals (getStatus (c));
	}

	static boolean isLoadingOrExpanding (ContextWrapper c) {
		PlaylistStatus s = getStatus (c);
		return PlaylistStatus.LOADING.equals (s) || PlaylistStatus.EXPANDING.equals (s);
	}

	static boolean isSavingOrExpanding (ContextWrapper c) {
		PlaylistStatus s = getStatus (c);
		return PlaylistStatus.SAVING.equals (s) || PlaylistStatus.EXPANDING.equals (s);
	}

	static Intent createLoadIntent (Context ctx, String filename) {
		/* Tell the preparer to load the index file */
		Intent i = new Intent ("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.action.LOAD", null, ctx, Radio264574_PlaylistManager.class);
		i.putExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check, so a file of any age is loaded.
		i.putExtra ("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
}
