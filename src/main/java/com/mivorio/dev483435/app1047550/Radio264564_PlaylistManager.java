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

/**
 * IntentService runs queued requests one at a time on a single worker thread, in arrival order.
 * Status is also written to SharedPreferences so other components can read it through the static
 * helpers below.
 */
public class Radio264564_PlaylistManager extends IntentService {
	//
	// STATIC DATA
	private static Playlist currentPlaylist = null;//stored as app global
	
	/**
	 * Process-wide state shared by load, expand and save. A successful load or expand replaces it;
	 * expand and save read it.
	 */
	static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	//
	// NON-STATIC DATA
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread. A cancel set on one thread must be seen by the
	 * other.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	// Intent actions
	public static String getActionPrefix() { return "com.mivorio.dev483435.app1047550.Radio264564.PlaylistManager."; }
	private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Intent data: request extras and broadcast extras
	private static String getExtraPrefix() { return "com.mivorio.dev483435.app1047550.PlaylistManager.extra."; }
	private static final String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = getExtraPrefix() + "STATUS";
	
	// Broadcast actions
	private static String getBroadcastPrefix() { return "com.mivorio.dev483435.app1047550.Radio264564.PlaylistManager.broadcast."; }
	private static final String BROADCAST_PLAYLIST_LOADED = getBroadcastPrefix() + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getBroadcastPrefix() + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getBroadcastPrefix() + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getBroadcastPrefix() + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getBroadcastPrefix() + "ERROR";
	
	// SharedPreferences
	private static String getSharedPrefsName() { return "com.mivorio.dev483435.app1047550.Radio264564.PlaylistManager"; }
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Helper to get the status of a PlaylistManager and be able to make decisions about what to do.
	 * The status is one of the values in the PlaylistStatus enum and is saved to the service's
	 * SharedPreferences.
	 * 
	 * @param c context used to read the preferences
	 * @return the stored status, or UNKNOWN if none was stored
	 */
	static PlaylistStatus loadStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = c.getSharedPreferences(getSharedPrefsName(), MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * These helpers read the stored value, not the in-memory field. After the service stops they
	 * report the last status it wrote.
	 */
	static boolean isExpanding(ContextWrapper c) {
		return loadStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = loadStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = loadStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates an intent to start a load using the given filename.
	 * 
	 * @param c Context
	 * @param pathname the playlist file to load
	 * @return an intent set up to load a playlist from a file
	 */
	static Intent createLoadIntent(Context c, String pathname) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, c, Radio264564_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, pathname);
		// hard code to force always load from file
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		
		return loadIntent;
	}
	
	
	public Radio264564_PlaylistManager() {
		super("Radio264564_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
    	super.onCreate();
    	// Local broadcasts stay inside this app.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// The loader field also holds the save store while SAVING, so it is only stopped when no
		// save is in progress.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;//cancel this loading operation
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();//cancel this expanding operation
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request has to be seen here, before it waits in the work queue.
		if (intent != null)
		{
		    String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
		    	//Essentially: if we are running, it will stop, otherwise nothing will happen.
		    	cancelled = true;
		    	if (loader != null) {
		    		loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;//cancel this loading operation
		    	}
		    	if (expander != null) {
		    		expander.cancel();//cancel this expanding operation
		    	}
		    	stopSelf();//just destroy this service
		    }
		}
		// The superclass queues every intent, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent endOfWorkIntent) {
		if (endOfWorkIntent != null)
		{
		    final String action = endOfWorkIntent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		        setStatus(PlaylistStatus.LOADING);
		        final String pathName =
		        		endOfWorkIntent.getStringExtra(EXTRA_FILENAME);
		        final long maxAgeMillis =
		        		endOfWorkIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		        Playlist newPlaylist = null;
		        if (pathName != null && !"".equals(pathName))
		        {
		        	newPlaylist = loadPlaylist(pathName, maxAgeMillis);
		        } else {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(pathName, null);
		        	return;
		        }
		        //if we were told to cancel, return
		        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		        	broadcastError(pathName, null);
		        	return;
		        }		        
		        
		        if (newPlaylist != null)
		        {
		        	final Playlist playlist = newPlaylist;
		        	if (playlist != null) {
		                final Intent announcePlaylist = new Intent();
		                announcePlaylist.setAction(BROADCAST_PLAYLIST_LOADED);
		                announcePlaylist.addCategory(Intent.CATEGORY_DEFAULT);
		                // Set before broadcasting so receivers calling getCurrentPlaylist get the
		                // new playlist.
		                Radio264564_PlaylistManager.setCurrentPlaylist(playlist);
		                announcePlaylist.putExtra(EXTRA_FILENAME, pathName);
		        		announcePlaylist.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        		broadcastManager.sendBroadcast(announcePlaylist);
		        	}
		        } else {
		        	//show an error
	                final Intent announcePlaylist = new Intent();
	                announcePlaylist.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                announcePlaylist.addCategory(Intent.CATEGORY_DEFAULT);
	                // The status is whatever loadPlaylist left, e.g. NOT_FOUND, STALE or
	                // ERROR_LOADING.
	                announcePlaylist.putExtra(EXTRA_STATUS, status.name());
	                announcePlaylist.putExtra(EXTRA_FILENAME, pathName);
	        		broadcastManager.sendBroadcast(announcePlaylist);
		        }
		    	
		    } else if (ACTION_EXPAND.equals(action)) {
		        setStatus(PlaylistStatus.EXPANDING);
		        // Read once, so this expansion works on a snapshot even if currentPlaylist changes
		        // meanwhile.
		        Playlist expandMe = currentPlaylist;
		        Playlist newPlaylist = null;
		        final String playlistId = expandMe != null ? expandMe.id : null;
		        final String saveAsFilename;
		        final boolean shouldSave;
		        if (expandMe != null) {
		        	//resource string ids
		        	final int filesResId =
		        			endOfWorkIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	final int titlesResId =
		        			endOfWorkIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	final int descriptionsResId =
		        			endOfWorkIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	final int trackTypesResId =
		        			endOfWorkIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	//save after expanding
		        	saveAsFilename = endOfWorkIntent.getStringExtra(EXTRA_FILENAME);
		        	// A null filename can still give shouldSave true; savePlaylist then rejects it
		        	// with ERROR_SAVING.
		        	shouldSave =
		        			!"".equals(saveAsFilename) && endOfWorkIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	if (cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, expandMe.id);
			        	return;
		        	} else {
		        		if (expandMe != null) {
		        			//use the resources in the context of a service to get the string arrays
		        			Resources res = getResources();
		        			if (res != null) {
		        				//get a new builder
		        				this.expander = new Playlist.PlaylistBuilder(expandMe.id, expandMe.name);
		        				if (expander != null) {
		        					final String[] files = res.getStringArray(filesResId);
		        					final String[] titles = res.getStringArray(titlesResId);
		        					final String[] descriptions = res.getStringArray(descriptionsResId);
		        					final String[] trackTypes = res.getStringArray(trackTypesResId);
		        					//transfer stuff over from the real playlist
		        					expander.author = expandMe.author;
		        					expander.link = expandMe.link;
		        					expander.description = expandMe.description;
		        					expander.imageUrl = expandMe.imageUrl;
		        					newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		        				}
		        			}
		        		}
		        	}
		        } else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, (String)null);
		        	return;
		        }
		        //if we were told to cancel, return
		        if (expander != null && expander.isCancelled()) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, playlistId);
		        	return;
		        }
		        
		        if (newPlaylist != null) {
		        	setStatus(PlaylistStatus.EXPANDED);
		        	//handle this before broadcasting it
		        	AudioService.onPlaylistExpanded(newPlaylist);
		        	if (newPlaylist != null) {
		        		final Playlist playlist = newPlaylist;
		                final Intent announcePlaylist = new Intent();
		                announcePlaylist.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                announcePlaylist.addCategory(Intent.CATEGORY_DEFAULT);
		                Radio264564_PlaylistManager.setCurrentPlaylist(playlist);
		        		announcePlaylist.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        		broadcastManager.sendBroadcast(announcePlaylist);
		        	}

		            // The save runs after the EXPANDED broadcast, so listeners see that first,
		            // then SAVED or an error.
		            if (shouldSave) {
		            	savePlaylist(newPlaylist, saveAsFilename);
		            }
		        } else {
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, playlistId);
		        }
		    } else if (ACTION_SAVE.equals(action)){
		        setStatus(PlaylistStatus.SAVING);
		    	// A null current playlist or a missing filename ends in ERROR_SAVING.
		    	Playlist expandedPlaylist = currentPlaylist;
		    	final String saveAsFilename =
		    			endOfWorkIntent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(expandedPlaylist, saveAsFilename);
		    } else if (ACTION_CANCEL.equals(action)) {
		    	// handled in onStartCommand
		    }
		}
	}

	/**
	 * Load a playlist from a file.
	 * 
	 * @param filename the file containing the data
	 * @param maxAge the maximum age of the saved data in milliseconds; 0 or less accepts any age.
	 * If the saved data is older than the max age, it is not loaded. 
	 * @return the playlist or null if it couldn't be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
		// Stored in the field so the cancel paths can stop this load.
		loader = new Playlist.PlaylistStore();
        if (loader != null) {
        	try {
    			// Taken before opening, so the age is measured from the start of loading.
    			final long loadingWallTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If the store stops without throwing, null is returned and status stays LOADING;
				// if it fails, status becomes ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// age of the saved data at the time loading started
					final long ageMillisecs = 
							loadingWallTime - loader.lastModified;
					// Example: with maxAge = 86,400,000 (one day), data saved two hours earlier
					// has age 7,200,000 and is loaded. A negative age, meaning a saved time ahead
					// of the clock, is rejected unless maxAge is 0 or less.
					if ((maxAge <= 0) ||
						(ageMillisecs >= 0 && ageMillisecs <= maxAge)) 
					{
		                newPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent sets
						// currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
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
        return newPlaylist;
	}

	private void savePlaylist(final Playlist expandedPlaylist,
			final String saveAsFilename) {
		// A null playlist or a null or empty filename skips saving and goes straight to the error
		// broadcast.
		if (expandedPlaylist != null && saveAsFilename != null && !"".equals(saveAsFilename)) {
			setStatus(PlaylistStatus.SAVING);
	        //transfer playlist over to a store and save it here
			loader = new Playlist.PlaylistStore(expandedPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, saveAsFilename);
				setStatus(PlaylistStatus.SAVED);
				final Intent announcePlaylist = new Intent();
				announcePlaylist.setAction(BROADCAST_PLAYLIST_SAVED);
				announcePlaylist.addCategory(Intent.CATEGORY_DEFAULT);
				announcePlaylist.putExtra(EXTRA_FILENAME, saveAsFilename);
				broadcastManager.sendBroadcast(announcePlaylist);
				// This return skips the error status and broadcast below.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
				// falls through to the error broadcast
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveAsFilename, null);
	}
	
	/**
	 * Keeps the status in memory and stores its enum name in SharedPreferences.
	 * 
	 * @param s Status to store to disk
	 */
	private void setStatus(PlaylistStatus s) {
		// The field is set first so broadcastError reports it. commit writes synchronously, so the
		// static helpers see the new value once this returns.
		status = s;
		SharedPreferences prefs = getSharedPreferences(getSharedPrefsName(), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PREFS_STATUS, s.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Lets listeners know what went wrong.
	 * 
	 * @param filename the file related to the error.
	 * @param playlistId Used only during expansion, not load or save
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent announcePlaylist = new Intent();
        announcePlaylist.setAction(BROADCAST_ERROR);
        announcePlaylist.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the status current at that moment.
        announcePlaylist.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {        
        	announcePlaylist.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	announcePlaylist.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(announcePlaylist);
	}
}
