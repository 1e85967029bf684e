/*
 * Loads a playlist from a file through Playlist.PlaylistStore, expands the current playlist with
 * track data read from string-array resources through Playlist.PlaylistBuilder, and saves a
 * playlist back to a file. As an IntentService, it handles queued intents one at a time on a
 * worker thread in onHandleIntent and reports each outcome as a local broadcast. The static
 * currentPlaylist is the shared state: a load or an expand replaces it, and expand and save read
 * it. Each status change is also written to shared preferences, so other components can query it
 * through getStatus without a service instance. CANCEL is acted on in onStartCommand on the main
 * thread, so it can stop the store or builder while another request is still running.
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

public class Radio264587_PlaylistManager extends IntentService {
    
    private static final String ACTION_PREFIX = "com.mivorio.dev483435.app1047550.Radio264587.PlaylistManager.";
    
    public static final String ACTION_LOAD =  ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE =  ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL =  ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND =  ACTION_PREFIX + "action.EXPAND";
    
    /**
     * Extra keys use a different prefix from actions and broadcasts, so senders and receivers must
     * use these constants rather than build keys from getActionPrefix.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The service only writes the playlist id, into outgoing broadcasts; the save-after-expanding
     * flag is only read, by the EXPAND branch.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";    

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Each load, save or expand request replaces these with fresh objects; volatile lets a cancel
	 * on the main thread reach whichever one is current.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives any one service instance and is shared with package callers through
	 * the accessors below, without synchronization.
	 */
	private static Playlist currentPlaylist;

    public Radio264587_PlaylistManager() {
        super("Radio264587_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist cp) {
    	currentPlaylist = cp;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A pending or running store is stopped unless the status is SAVING, so a save in progress is
     * left to finish; a pending or running builder is cancelled regardless.
     */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING && playlistStore != null) {
    		if (playlistStore.isPending() || playlistStore.isRunning()) {
    			playlistStore.state = Playlist.PlaylistStore.LoaderState.STOPPED;
    		}
    	}
    	
    	if (playlistExpander != null) {
    		if (playlistExpander.isPending() || playlistExpander.isRunning()) {
    			playlistExpander.cancel();    			
    		}
    	}
    	
    	super.onDestroy();
    }
    
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				// Interrupt the load request if it is in progress
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.LoaderState.STOPPED;    			
				}
				
				// Interrupt the expand request if it is in progress
				if (playlistExpander != null) {
					playlistExpander.cancel();    			
				}
				
				// Stop the service without waiting for the current request to complete.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here and later reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day counts as stale;
                // createLoadIntent passes 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails before any store is created.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
	            	Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
	    			// Cancellation is checked after the load returns and overrides its result; a
	    			// builder cancelled during an earlier expand also counts here.
	    			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
	    					(playlistExpander != null && playlistExpander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	    			} else {
				        if (loadedPlaylist != null) {
				            // Playlist is loaded successfully then the event broadcasted.
				            if (loadedPlaylist != null) {
						        Intent responseIntent = new Intent();
						        responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        
						        // currentPlaylist is replaced before the broadcast, so a receiver
						        // calling getCurrentPlaylist already sees the loaded playlist.
						        currentPlaylist = loadedPlaylist;
						        responseIntent.putExtra(EXTRA_FILENAME, filename);
						        responseIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						        
						        broadcastManager.sendBroadcast(responseIntent);
				            }
			            } else {// Playlist cannot be loaded. The error event broadcasted.
			            	// Unlike a cancel, which goes out as BROADCAST_ERROR, a load that
			            	// finished without a playlist is reported on its own action.
			            	Intent respIntent = new Intent();
					        respIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        respIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Receivers tell the reason apart by status: NOT_FOUND, STALE or
					        // ERROR_LOADING.
					        respIntent.putExtra(EXTRA_STATUS, status.name());
					        respIntent.putExtra(EXTRA_FILENAME, filename);
					        
					        broadcastManager.sendBroadcast(respIntent);
			            }
	    			}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// A local snapshot keeps this request working on one playlist even if
            	// currentPlaylist is replaced meanwhile.
            	Playlist playlistInProgress = currentPlaylist;
            	if (playlistInProgress == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	String playlistIdInProgress = playlistInProgress.id;
            	
                // All four ids must name string-array resources; an absent extra reads as 0.
                int songsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // Set to 1 only when the filename is not empty and the flag extra is true. A null
                // filename passes the empty check: with the flag true, savePlaylist later gets
                // null, sets ERROR_SAVING and broadcasts an error.
                int savePlaylist = 0;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!"".equals(filename)) {
                	boolean doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	if (doSave) {
                		savePlaylist = 1;
                	}
                }
                Playlist expandedPlaylist = null;
                
    			// A cancel that arrived before building starts stops the request without touching
    			// the resources.
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistIdInProgress);
    				return;
    			} else {
	            	if (playlistInProgress != null) {
	            		Resources res = getResources();
	            		if (res != null) {
	            			// The builder starts from the current id and name; the other metadata
	            			// is copied onto it before tracks are added.
	            			playlistExpander = new Playlist.PlaylistBuilder(playlistInProgress.id, playlistInProgress.name);
	            			if (playlistExpander != null) {
            			        String[] descriptions = res.getStringArray(descrResId);
	            				String[] songs = res.getStringArray(songsResId);
	            				String[] titles = res.getStringArray(titlesResId);
	            				String[] trackTypes = res.getStringArray(trackTypesResId);
	            				
	            				playlistExpander.category = playlistInProgress.category;
	            				playlistExpander.imageUrl = playlistInProgress.imageUrl;
	            				playlistExpander.source = playlistInProgress.source;
	            				playlistExpander.genre = playlistInProgress.genre;
	            				// The arrays are passed as songs, titles, descriptions,
	            				// trackTypes, which is not the order they were read in.
	            				expandedPlaylist = playlistExpander.addTracks(songs, titles, descriptions, trackTypes).build();
	            			}
	            		}
	            	}
    			}
    			
    			// The builder's cancel flag is checked even when build returned a playlist, so a
    			// cancel during building overrides the result.
    			if (playlistExpander != null && playlistExpander.isCancelled()) {
    				// Expanding playlist was cancelled
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistIdInProgress);    				
    			} else {
	                if (expandedPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService is told before receivers and before currentPlaylist is
	                	// replaced. It receives the expanded playlist.
	                	AudioService.onPlaylistExpanded(expandedPlaylist);
	                	
				        if (expandedPlaylist != null) {
					        Intent responseIntent = new Intent();
					        responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        
					        currentPlaylist = expandedPlaylist;
					        responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					        
					        broadcastManager.sendBroadcast(responseIntent);
			            }
				        
		                // The save comes after the EXPANDED broadcast and uses the expanded
		                // playlist, so receivers see EXPANDED before the status moves to SAVING.
		                if (savePlaylist == 1) {
		                	savePlaylist(expandedPlaylist, filename);
		                }
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistIdInProgress);
	                }
    			}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again itself; with no current playlist or no filename
            	// it ends in ERROR_SAVING and an error broadcast.
            	setStatus(PlaylistStatus.SAVING);
            	
            	Playlist currentPlaylist0 = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist0, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Returns a playlist only on a fresh load; every other outcome returns null with the status
     * set to NOT_FOUND, STALE or ERROR_LOADING, or left as LOADING on cancel. The time is taken
     * before loading, so the time spent loading is not counted in the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
	        try {
	            long now = System.currentTimeMillis();
	            
	            playlistStore.load(this, filename);
	            // On cancel the status is left as LOADING here and the caller reports it; a failed
	            // load is ERROR_LOADING.
	            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
	                // Loading did not complete; no playlist is returned.
	                if (playlistStore.hasFailed()) {
	                	setStatus(PlaylistStatus.ERROR_LOADING);
	                }
	                return playlist;
	            }
	            
	            // Example: with maxAgeMillis 86,400,000 and a file modified two days earlier, age
	            // is 172,800,000, which is larger, so the result is STALE. A negative age, from a
	            // timestamp later than now, is stale too. A maxAgeMillis of zero or less skips the
	            // check.
	            long age = now - playlistStore.lastModified;
	            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	            	setStatus(PlaylistStatus.STALE);
	            } else {
	                playlist = playlistStore.createPlaylist(this);
	                setStatus(PlaylistStatus.FRESH);
	                // AudioService is told only about fresh loads, and before the caller sends
	                // BROADCAST_PLAYLIST_LOADED.
	                AudioService.onPlaylistLoaded(playlist);
	            }
	        } catch (FileNotFoundException e) {
	            // Playlist file cannot be found.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
        return playlist;
    }
    
    /**
     * A success returns early after broadcasting; a null playlist, a null or empty filename, or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist currentPlaylist0, String filename) {
        if (!(currentPlaylist0 == null || filename == null || "".equals(filename))) {
        	setStatus(PlaylistStatus.SAVING);
            // Replacing the store points onDestroy and CANCEL at this save; onDestroy leaves it
            // alone while the status is SAVING.
            playlistStore = new Playlist.PlaylistStore(currentPlaylist0);
            if (playlistStore == null) {
            	return;
            }
            try {
            	playlistStore.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
            	
		        Intent responseIntent = new Intent();
		        responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        responseIntent.putExtra(EXTRA_FILENAME, filename);
		        
		        broadcastManager.sendBroadcast(responseIntent);
		        return;
            } catch (IOException e){
            	e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously on the calling thread, so the stored status is up to date for
     * getStatus before the next step runs.
     */
    private void setStatus(PlaylistStatus st){
    	status = st;
    	
    	SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    	if(prefs != null){
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null){
    	    	editor.putString(PREF_STATUS, st.name());
    	    	editor.commit();
    		}
    	}
    }
    
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev483435.app1047550.Radio264587.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Returns UNKNOWN when no status has been stored. The stored value is always an enum name
     * written by setStatus, which valueOf can parse.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx){
    	PlaylistStatus st = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    	if(prefs != null){
    		if(prefs.contains(PREF_STATUS)){
    			st = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return st;
    }
    
    static boolean isExpanding(ContextWrapper ctx){
    	return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx){
    	PlaylistStatus st = getStatus(ctx);
    	return (st == PlaylistStatus.LOADING
    			|| st == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx){
    	PlaylistStatus st = getStatus(ctx);
    	return (st == PlaylistStatus.SAVING
    			|| st == PlaylistStatus.EXPANDING);
    }
        
    /**
     * A max age of 0 disables the staleness check, so the stored playlist is returned whatever its
     * age if it can be read.
     */
    static Intent createLoadIntent(final Context context, String filename) {
        final Intent intent = new Intent(Radio264587_PlaylistManager.ACTION_LOAD, null, context, Radio264587_PlaylistManager.class);
        intent.putExtra(Radio264587_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio264587_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * The status sent is whatever the field holds, so callers set the status before calling;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
        	errIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(errIntent);
    }

	/**
	 * Returns the prefix shared by the action and broadcast names; extra keys do not use it.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
