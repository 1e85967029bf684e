/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND builds a track list from four string-array resources, and SAVE writes the
 * current playlist to a file. Results go out as local broadcasts, while the playlist itself is
 * kept in a static field that other code reads through getCurrentPlaylist. Each step is recorded
 * by setStatus, which also writes the status to shared preferences so the static getStatus helpers
 * can report it from any context. A CANCEL intent is acted on in onStartCommand on the main
 * thread, flagging running work before its queued intent is reached.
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
 * a service on a separate handler thread.
 */
public class Audio608188_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name here is this prefix plus a suffix such as action.LOAD, so
	 * senders and receivers must build names the same way.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev483435.app1047550.Audio608188.PlaylistManager.";
	}
	
    /**
     * The loader and builder are set on the worker thread and read by onStartCommand and onDestroy
     * on the main thread, hence volatile; each new load or save replaces the loader.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives one service instance; LOAD and EXPAND replace it on
     * success, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so it affects every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;
    
    public Audio608188_PlaylistManager() {
        super("Audio608188_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While SAVING the loader is writing a file and is left running; otherwise a running or
    	// pending load is halted by setting its state to STOPPED, and a build is cancelled in
    	// every case.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
    			if (loader.isRunning() || loader.isPending()) {
    				loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
    			}
    		}
    	}
    	if (builder != null) {
    		if (builder.isRunning() || builder.isPending()) {
    			builder.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onStartCommand runs on the main thread before the intent
		// is queued, so it can reach work the worker thread is doing now; the intent still goes to
		// super and later reaches the empty CANCEL branch in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio608188_PlaylistManager.getActionPrefix().concat("action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio608188_PlaylistManager.getActionPrefix().concat("action.LOAD").equals(action)) {
            	
            	setStatus(PlaylistStatus.LOADING);
            	
    			String filename = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
    			// Without the extra, a playlist older than 86400000 ms, 24 hours, counts as stale;
    			// createLoadIntent passes 0, which turns the age check off.
    			long maxAge = intent.getLongExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000l);
    			Playlist p = null;
    			// A null or empty name fails at once with ERROR_LOADING and an error broadcast,
    			// without touching the loader.
    			if ((filename != null) && !"".equals(filename)) {
    				p = loadPlaylist(filename, maxAge);
    			} else {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}

			// The result is reported only if nothing was cancelled, whether by the CANCEL flag,
			// the loader, or a builder left from an earlier EXPAND; otherwise CANCELLED_LOADING
			// goes out as an error.
			if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
					if (p != null) {
						Intent bc = new Intent();
						bc.setAction(Audio608188_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_LOADED"));
						bc.addCategory(Intent.CATEGORY_DEFAULT);
						Audio608188_PlaylistManager.currentPlaylist = p;
						bc.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
						bc.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID", p.id);
						broadcaster.sendBroadcast(bc);
					} else {
						Intent bc = new Intent();
						bc.setAction(Audio608188_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_NOT_LOADED"));
						bc.addCategory(Intent.CATEGORY_DEFAULT);
						// The status can be STALE, NOT_FOUND or ERROR_LOADING.
						bc.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS", status.name());
						bc.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(bc);
					}
            	} else {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (Audio608188_PlaylistManager.getActionPrefix().concat("action.EXPAND").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = Audio608188_PlaylistManager.currentPlaylist;
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = playlist.id;
            	Playlist workingPlaylist = null;
            	
        		int filesResId = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", 0);
        		int titlesResId = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", 0);
        		int descriptionsResId = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        		int trackTypesResId = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        		String filename = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
        		// An empty name turns saving off whatever the extra says, and the extra defaults
        		// to false.
        		boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
        		
            	if (!cancelled) {
            		if (playlist != null) {
            			Resources resources = getResources();
            			if ((resources != null)) {
            				builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            				if (builder != null) {
                            	final String[] files = resources.getStringArray(filesResId);
                            	final String[] titles = resources.getStringArray(titlesResId);
                            	final String[] descriptions = resources.getStringArray(descriptionsResId);
                            	final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        		// The new playlist keeps the current one's id, name, description,
                        		// image, author and category; only the tracks come from the
                        		// resource arrays, passed to addTracks in the order files, titles,
                        		// descriptions, track types.
                        		builder.description = playlist.description;
                        		builder.imageUrl = playlist.imageUrl;
                        		builder.author = playlist.author;
                        		builder.category = playlist.category;

            					workingPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
            				}
            			}
            		}
            	} else {
            		// a cancelled request reports its outcome once and returns
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
            		return;
            	}
            	// A build cancelled from onStartCommand or onDestroy while addTracks ran is
            	// reported as CANCELLED_EXPANDING instead of as a result.
            	if (builder != null) {
            		if (builder.isCancelled()) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
            			return;
            		}
            	}
            	
            	if (workingPlaylist != null) {
            		// AudioService hears of the playlist before the broadcast goes out and before
            		// currentPlaylist is replaced.
            		setStatus(PlaylistStatus.EXPANDED);
                	// AudioService is given the expanded playlist.
                	AudioService.onPlaylistExpanded(workingPlaylist);
            		if (workingPlaylist != null) {
            			Intent bc = new Intent();
            			bc.setAction(Audio608188_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_EXPANDED"));
            			bc.addCategory(Intent.CATEGORY_DEFAULT);
            			Audio608188_PlaylistManager.currentPlaylist = workingPlaylist;
            			bc.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID", workingPlaylist.id);
            			broadcaster.sendBroadcast(bc);
                	}
            		
            		// The save runs on this same worker thread after the broadcast, so its SAVING,
            		// SAVED or ERROR_SAVING status replaces EXPANDED.
            		if (saveAfterExpanding) {
            			savePlaylist(workingPlaylist, filename);
            		}
            	} else {
            		// Reached when no Resources object was available or the build returned null.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            } else if (Audio608188_PlaylistManager.getActionPrefix().concat("action.SAVE").equals(action)) {
            	
            	setStatus(PlaylistStatus.SAVING);
            	
            	// SAVE always writes the static current playlist; the intent only names the file.
            	final Playlist playlist = Audio608188_PlaylistManager.currentPlaylist;
            	final String filename = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
    			savePlaylist(playlist, filename);
            	
            } else if (Audio608188_PlaylistManager.getActionPrefix().concat("action.CANCEL").equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled, has not failed and is fresh
     * enough; every other outcome returns null, with the reason left in the status, except a
     * cancelled load, which leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, final long maxAge) {
		loader = new Playlist.PlaylistStore();
		Playlist loadedPlaylist = null;
		if (loader != null) {
        	try {
				// The time is taken before loading, so a slow read does not make the file look
				// older.
				long now = System.currentTimeMillis();
        		
            	loader.load(this, filename);
            	if (!loader.isCancelled()) {
            		if (!loader.hasFailed()) {
                		long age = now - loader.lastModified;
                		// A negative age, a modification time later than now, also counts as
                		// stale. Example: with maxAge 86400000, a file last changed 90000000 ms
                		// ago is stale and nothing is built.
                		boolean expired = (maxAge > 0) && ((age < 0) || (age > maxAge));
                    	if (expired) {
            				setStatus(PlaylistStatus.STALE);
                    	} else {
                    		loadedPlaylist = loader.createPlaylist(this);
            				setStatus(PlaylistStatus.FRESH);
                    		// AudioService is told only of fresh playlists; stale ones are never
                    		// built.
                    		AudioService.onPlaylistLoaded(loadedPlaylist);
                    	}
            		} else {
            			setStatus(PlaylistStatus.ERROR_LOADING);
            		}
            	}
			} catch (FileNotFoundException e) {
				// A missing file is told apart from other read errors because
				// FileNotFoundException is caught before the general IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return loadedPlaylist;
	}

    private void savePlaylist(final Playlist playlist, final String filename) {
    	// Needs a playlist and a non-empty name; failing either, or an IOException while writing,
    	// falls through to ERROR_SAVING and an error broadcast.
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	
        	// The save replaces the loader field, so CANCEL and onDestroy act on this store while
        	// it writes.
        	loader = new Playlist.PlaylistStore(playlist);
        	
        	if (loader == null) {
        		return;
        	}
        	try {
        		loader.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);

       			Intent bc = new Intent();
        		bc.setAction(Audio608188_PlaylistManager.getActionPrefix().concat("broadcast.PLAYLIST_SAVED"));
				bc.addCategory(Intent.CATEGORY_DEFAULT);
				bc.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(bc);
				
				// Returning here skips the error handling below, which every other path reaches.
				return;
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	
		// commit writes on the calling thread before returning, so a getStatus call made after
		// setStatus returns sees the new value.
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev483435.app1047550.Audio608188.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
	    	SharedPreferences.Editor ed = prefs.edit();
	    	if (ed != null) {
	    		ed.putString("STATUS", status.name());
	    		ed.commit();
	    	}
    	}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev483435.app1047550.Audio608188.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Until a status has been written, the result is UNKNOWN.
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;

	}

	/**
	 * EXPANDING counts as busy for both loading and saving, since an expansion may end in a save.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    
    static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Passing 0 as the maximum age turns off the staleness check, so a file of any age loads.
     */
    static Intent createLoadIntent(final Context packageContext, final String filename) {
		Intent i = new Intent(Audio608188_PlaylistManager.getActionPrefix().concat("action.LOAD"), null, packageContext, Audio608188_PlaylistManager.class);
		i.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		
		return i;
	}

	/**
	 * The STATUS extra carries whichever status was set last, so callers set the failure status
	 * before calling; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		Intent bc = new Intent();
		bc.setAction(Audio608188_PlaylistManager.getActionPrefix().concat("broadcast.ERROR"));
		bc.addCategory(Intent.CATEGORY_DEFAULT);
		bc.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bc.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bc.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(bc);
	}

}
