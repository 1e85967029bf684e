/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions share the prefix from
 * getActionPrefix. Load reads a file through a PlaylistStore and rejects it when it is older than
 * the max age. Expand rebuilds the static current playlist with tracks from four resource string
 * arrays through a PlaylistBuilder and can then save it, while save writes the current playlist.
 * Each status change is kept in a field and committed to shared preferences, so other components
 * can poll it with the static helpers. A cancel intent is caught in onStartCommand on the main
 * thread, which sets the cancelled flag and stops any running loader or builder.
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

public class Radio264562_PlaylistManager extends IntentService {

	//in
	private static final String ACTION_LOAD = "action.LOAD";
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_SAVE = "action.SAVE";
	private static final String ACTION_CANCEL = "action.CANCEL";
	//extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	//out
	private static final String ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "broadcast.ERROR";
	//extras
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS";

	//shared preference name
	private static final String PREFERENCE_NAME = "com.mivorio.dev483435.app1047550.Radio264562.PlaylistManager";

	/**
	 * Static, so it outlives each service instance, which IntentService stops once its queue is
	 * empty. It is the source for expand and save and is replaced only when a load or expand
	 * succeeds.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These are volatile because onStartCommand and onDestroy read or write them on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}

	public Radio264562_PlaylistManager(){
		super("Radio264562_PlaylistManager");
	}

	@Override
	public void onCreate(){
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		//stop loading
		if(status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() || loader.isRunning())){
			// This is skipped while saving, because the loader field then holds the store doing
			// the write, and stopping it would leave the file half written.
			loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
		}

		//stop expanding
		if(expander != null &&
				(expander.isPending() || expander.isRunning())){
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		//action cancel
		String action = intent != null ? intent.getAction() : null;
		// Cancel is checked here on the main thread because onHandleIntent handles intents one at
		// a time and would see the cancel only after the running load or expand had finished.
		if(intent != null && (getActionPrefix() + ACTION_CANCEL).equals(action)){
			//stop loading
			cancelled = true;
			if(loader != null){
				loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
			}

			//stop expanding
			if(expander != null){
				expander.cancel();
			}

			//stop service
			stopSelf();
		}

		// The cancel intent is still queued and later reaches the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null){
			return;
		}

		String action = intent.getAction();
		if((getActionPrefix() + ACTION_LOAD).equals(action)){
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default max age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
			// createLoadIntent passes 0 instead, which turns the staleness check off.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);

			//load existing playlist
			Playlist playlist = null;
			if(filename != null && !"".equals(filename)){
				playlist = loadPlaylist(filename, maxAge);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			//can't resume if cancelled
			if(cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())){
				// This is checked after the load, so a cancel that arrived mid-load gives
				// CANCELLED_LOADING even if a playlist was read. cancelled is never reset, so
				// every later request on this instance ends here too.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null result covers stale, missing and unreadable files, and status carries the
			// reason.
			if(playlist == null){
				//error or playlist is stale
				Intent data = new Intent();
				data.setAction(getActionPrefix() + ACTION_PLAYLIST_NOT_LOADED);
				data.addCategory(Intent.CATEGORY_DEFAULT);
				data.putExtra(EXTRA_STATUS, status.name());
				data.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(data);
			} else {
				//success
				if(playlist != null){
					//fresh playlist
					Intent data = new Intent();
					data.setAction(getActionPrefix() + ACTION_PLAYLIST_LOADED);
					data.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is swapped before the broadcast, so a receiver calling
					// getCurrentPlaylist sees the new one. The not-loaded path leaves the previous
					// playlist in place.
					currentPlaylist = playlist;
					data.putExtra(EXTRA_FILENAME, filename);
					data.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(data);
				}
			}
		} else if((getActionPrefix() + ACTION_EXPAND).equals(action)){
			//expand the current playlist with entries from resources

			setStatus(PlaylistStatus.EXPANDING);

			// Expand adds to whatever playlist the last successful load or expand left behind.
			// Without one there is nothing to build from.
			Playlist toExpand = currentPlaylist;
			if(toExpand == null){
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, (String) null);
				return;
			}
			String playlistId = toExpand.id;

			final Resources res = getResources();
			// Each id falls back to 0 when its extra is missing, so callers must pass all four
			// array resource ids.
			final int fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			//get target filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			//whether to save
			boolean saveAfterLoading = "".equals(filename) ? false
					: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			//expand

			Playlist data = null;
			if(cancelled){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, toExpand != null ? toExpand.id : null);
				return;
			} else if(toExpand != null && res != null){
				// The builder takes its id, name, author, category, description and image from the
				// current playlist, so the expanded playlist keeps the same identity.
				expander = new Playlist.PlaylistBuilder(
						toExpand.id,
						toExpand.name);
				if(expander != null){
					final String[] files = res.getStringArray(fileResourceId);
					final String[] titles = res.getStringArray(titleResourceId);
					final String[] descriptions = res.getStringArray(descriptionResourceId);
					final String[] types = res.getStringArray(typeResourceId);
					expander.author = toExpand.author;
					expander.category = toExpand.category;
					expander.description = toExpand.description;
					expander.imageUrl = toExpand.imageUrl;
					data = expander
							.addTracks(files, titles, descriptions, types)
							.build();
				}
			}

			// Cancellation is tested before the result, so a builder stopped by a cancel or by
			// onDestroy reports CANCELLED_EXPANDING even when build returned a playlist.
			if(expander != null && expander.isCancelled()){
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if(data != null){
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(data);

				if(data != null){
					//success
					Intent result = new Intent();
					result.setAction(getActionPrefix() + ACTION_PLAYLIST_EXPANDED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = data;
					result.putExtra(EXTRA_PLAYLIST_ID, data.id);
					broadcastManager.sendBroadcast(result);
				}

				//save playlist
				if(saveAfterLoading){
					// saveAfterLoading is false for an empty filename. A null filename still
					// reaches this call, and savePlaylist then reports ERROR_SAVING.
					savePlaylist(data, filename);
				}
			} else {
				//error expanding
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if((getActionPrefix() + ACTION_SAVE).equals(action)){
			// Save writes whatever getCurrentPlaylist holds. When there is none, savePlaylist
			// reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			//get target filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			//save
			savePlaylist(currentPlaylist, filename);
		} else if((getActionPrefix() + ACTION_CANCEL).equals(action)){
			//handle in onStartCommand
		}
	}

	/** Loads playlist from file. */
	private Playlist loadPlaylist(final String filename, final long maxAge){
		Playlist data = null;

		// The loader is kept in a field rather than a local, so onStartCommand and onDestroy can
		// stop it from the main thread.
		loader = new Playlist.PlaylistStore();
		if(loader != null){
			try {
				// Age is measured from the moment loading began, not from when it finished.
				final long loadStarted = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load returns null without touching status, so status stays LOADING
				// until the cancel check in onHandleIntent replaces it.
				if(loader.isCancelled() || loader.hasFailed()){
					if(loader.hasFailed()){
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				boolean stale = false;
				final long fileAge = loadStarted - loader.lastModified;
				// Example: with a max age of 86,400,000 ms, a file modified 90,000,000 ms before
				// the load began is STALE. A negative age, meaning a modification time in the
				// future, is stale as well. A max age of 0 or less skips the check.
				if(maxAge > 0){
					if(fileAge < 0 || fileAge > maxAge){
						setStatus(PlaylistStatus.STALE);
						stale = true;
					}
				}

				if(stale){
					return null;
				}

				//perform actual load
				data = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(data);
			} catch(final FileNotFoundException e){
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(final IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return data;
	}

	/** Saves playlist to file. */
	private void savePlaylist(final Playlist playlist, final String filename){
		if(playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The store goes into the shared loader field, so the status check in onDestroy can tell
		// that this store is saving and leave it running.
		loader = new Playlist.PlaylistStore(playlist);
		if(loader == null){
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent data = new Intent();
			data.setAction(getActionPrefix() + ACTION_PLAYLIST_SAVED);
			data.addCategory(Intent.CATEGORY_DEFAULT);
			data.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(data);
		} catch(final IOException e){
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus s){
		status = s;
		// commit writes synchronously, so a getStatus call made right after this one sees the new
		// value. Preferences are the only way outside code learns the state, since the field is
		// private.
		SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		if(preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null){
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(final ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		// Until some instance has stored a status, this returns UNKNOWN. valueOf throws
		// IllegalArgumentException if the stored name matches no constant.
		if(preferences != null && preferences.contains("STATUS")){
			final String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context){
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context){
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context){
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Creates intent to load playlist. */
	static Intent createLoadIntent(final Context context, final String filename){
		Intent load = new Intent(getActionPrefix() + ACTION_LOAD,
				null, context, Radio264562_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so a load from this intent
		// accepts a file of any age.
		load.putExtra(EXTRA_MAX_AGE, 0L);//forever
		return load;
	}

	/** Sends generic broadcast with error status. */
	private void broadcastError(final String filename, final String playlistId){
		Intent data = new Intent();
		data.setAction(getActionPrefix() + ACTION_ERROR);
		data.addCategory(Intent.CATEGORY_DEFAULT);
		// status is read when the broadcast is built, so each caller calls setStatus before this.
		data.putExtra(EXTRA_STATUS, status.name());
		if(filename != null){
			data.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			data.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(data);
	}

	public static String getActionPrefix(){
		// Every action is this prefix plus the short name, for example the prefix followed by
		// action.LOAD.
		return "com.mivorio.dev483435.app1047550" + ".Radio264562.PlaylistManager.";
	}

}
