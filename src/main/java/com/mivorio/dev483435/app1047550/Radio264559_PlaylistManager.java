/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * both by local broadcast and by a status string kept in shared preferences. onStartCommand
 * handles CANCEL at once on the main thread by flagging and stopping the active loader or builder.
 * onHandleIntent runs LOAD, EXPAND and SAVE one intent at a time. The static currentPlaylist is
 * what connects them: LOAD and EXPAND publish into it, and EXPAND and SAVE read from it.
 * updateStatus keeps the volatile status field, which onDestroy and the broadcasts use, in step
 * with the preference that the static is... helpers read.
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

public class Radio264559_PlaylistManager extends IntentService {
	
	/**
	 * Set by loadPlaylist and savePlaylist on the worker thread, and read on the main thread by
	 * onStartCommand and onDestroy to stop it, hence volatile.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder builder;		
	private LocalBroadcastManager broadcaster;
	/**
	 * Last value passed to updateStatus; onDestroy checks it so a running save is left alone, and
	 * broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never cleared here; LOAD checks it after loading and EXPAND before
	 * building.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance; it is the output of LOAD and EXPAND and the
	 * input of EXPAND and SAVE.
	 */
	static private Playlist currentPlaylist;
	
	/**
	 * Lets another component supply the playlist that a later EXPAND or SAVE will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Radio264559_PlaylistManager() {
		super("Radio264559_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this local manager, so only receivers inside this process
		// see them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

        // Don't cancel a save operation that is in progress.
		if (status != PlaylistStatus.SAVING) {
			
	        // Copied to a local so that a reassignment by the worker thread cannot change the
	        // object between the check and the write.
	        Playlist.PlaylistStore loader = this.loader;
	        if (loader != null) {
	            if (loader.isPending() || loader.isRunning()) {	                        	            	
	            	// A load is stopped by writing its state rather than by a method call.
	            	loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
	            }
	        }
		}
	        
		// The builder is cancelled whatever the status, so an expansion is dropped even when a
		// save is running.
		if (this.builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Special handling for CANCEL - we don't want the intent to be buffered behind any other
		// pending intents.
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {						
				cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
				if (this.builder != null)
					this.builder.cancel();
				stopSelf();
			}
		}
		// CANCEL is still queued for the worker, where onHandleIntent deliberately ignores it;
		// stopSelf then leads to onDestroy.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 * Android calls this method on a background thread
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) return;
		
		String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			
			updateStatus(PlaylistStatus.LOADING);						

			String filename = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
			// The default of 24 * 60 * 60000 is 86,400,000 ms (one day) and applies only when the
			// extra is absent; createLoadIntent passes 0, which turns off the staleness check.
			long maxAge = intent.getLongExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60000);			
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// loadPlaylist sets the status itself and returns null for every outcome except FRESH.
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// Were we pre-empted while loading?
	        if (cancelled || 
				(this.loader != null && this.loader.isCancelled()) || 
				(this.builder != null && this.builder.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
	        }			
			
			if (playlist != null) {
				if (playlist != null) {			
					Intent bcastIntent = new Intent();
				    bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // Published before the broadcast, so a receiver that calls getCurrentPlaylist
				    // sees the new playlist.
				    Radio264559_PlaylistManager.currentPlaylist = playlist;
				    bcastIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);		    
				    bcastIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(bcastIntent);
				}	
			}
			else {						
				Intent bcastIntent = new Intent();
			    bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    // The status extra tells receivers why nothing was loaded, for example STALE
			    // versus NOT_FOUND.
			    bcastIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS", this.status.name());
			    bcastIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(bcastIntent);
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			
			updateStatus(PlaylistStatus.EXPANDING);
			// The input is whatever LOAD or setCurrentPlaylist last left here.
			Playlist unexpandedPlaylist = currentPlaylist;
			if (unexpandedPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			String unexpandedPlaylistId = unexpandedPlaylist.id;
			
			// Each of the four resource ids defaults to 0, which is not a valid array resource, so
			// callers must supply all of them.
			int filesId = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesId = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsId = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesId = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveFilename = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME"); 
			// An empty filename disables saving. A missing (null) filename still reads the flag,
			// and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpansion = !"".equals(saveFilename) ? intent.getBooleanExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false; 
			
			// Were we pre-empted just before we started expanding?
	        if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
				return;
	        }			
	        else {
		        Resources res = this.getResources(); 
				if (res != null) {
		
					// The builder takes the unexpanded playlist's id and name, so the expanded
					// result keeps the same id that receivers already know.
					this.builder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);	
				    if (this.builder != null) {
				    	String files[] = res.getStringArray(filesId);
						String titles[] = res.getStringArray(titlesId);
						String descriptions[] = res.getStringArray(descriptionsId);
						String trackTypes[] = res.getStringArray(typesId);		    	
				    	Playlist.PlaylistBuilder builder = this.builder; 
				    	builder.url = unexpandedPlaylist.url;
				    	builder.sortOrder = unexpandedPlaylist.sortOrder;
				    	builder.source = unexpandedPlaylist.source;
				    	builder.flags = unexpandedPlaylist.flags;
						playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
				    }
				}
	        }
			
	        // Were we pre-empted during expansion?
	        if (this.builder != null && this.builder.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
				return;
	        }			
			
			if (playlist != null) {
				updateStatus(PlaylistStatus.EXPANDED);		
				// AudioService is told before the broadcast goes out, and it receives the old,
				// unexpanded playlist.
				AudioService.onPlaylistExpanded(unexpandedPlaylist);
				if (playlist != null) {			
					Intent bcastIntent = new Intent();
				    bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    Radio264559_PlaylistManager.currentPlaylist = playlist;
				    bcastIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(bcastIntent);
				}	
			
				// The save runs on the same worker thread after the EXPANDED broadcast, so
				// receivers get EXPANDED before any SAVED or save error.
				if (saveAfterExpansion) {
					savePlaylist(playlist, saveFilename);
				}
			}
			else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			
			updateStatus(PlaylistStatus.SAVING);
			String saveFilename = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
			// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(currentPlaylist, saveFilename);
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
		    
			// We don't know when this intent will be handled - it might be buffered up behind 
			// some other pending intents. Therefore we need to react to it immediately elsewhere
			// in onStartCommand().
		}	
	}

	/* Load the playlist as defined by the arguments and return the Playlist instance
	 * representing the loaded file. Returns null if the playlist could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist playlist = null;
		// A new store for each load, kept in the field so CANCEL and onDestroy can stop it while
		// it runs.
		Playlist.PlaylistStore loader = this.loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward its age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);	
				
		        // Were we pre-empted while running?
		        if (loader.hasFailed())
		        	updateStatus(PlaylistStatus.ERROR_LOADING);
		        if (loader.isCancelled() || loader.hasFailed()) 
		        	return null;
				
				long age = now - loader.lastModified;
				// With maxAge 86,400,000 and a file modified 25 hours ago, age is 90,000,000,
				// which exceeds maxAge, so the result is STALE and null is returned. A negative
				// age, meaning a modification time in the future, is stale too. A maxAge of 0 or
				// less accepts any age.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {					
					updateStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = loader.createPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);		
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException ex) {
				// Caught before IOException because it is a subclass of it; a missing file is
				// reported as NOT_FOUND rather than as an error.
				updateStatus(PlaylistStatus.NOT_FOUND);			
			}
			catch (IOException ex) {
				ex.printStackTrace();				
				updateStatus(PlaylistStatus.ERROR_LOADING);								
			}
		}	
		
		return playlist;		
	}

	private void savePlaylist(Playlist playlist, String saveFilename) {		
		if (playlist == null || saveFilename == null || "".equals(saveFilename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
			return;
		}	

		updateStatus(PlaylistStatus.SAVING);							
		// Replaces the loader field with a saving store; because the status is now SAVING,
		// onDestroy will not stop it.
		this.loader = new Playlist.PlaylistStore(playlist);
		Playlist.PlaylistStore loader = this.loader;
		if (loader == null)
			return;
		try {
			loader.save(this, saveFilename);
			updateStatus(PlaylistStatus.SAVED);
			
			// Notify interested clients that the playlist has been saved
			Intent bcastIntent = new Intent();		    
		    bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    bcastIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", saveFilename);
			broadcaster.sendBroadcast(bcastIntent);
	    }
		catch (IOException ex) {
			ex.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
			return;
		}	
	}

	/**
	 * commit writes synchronously, so readStatus called from another component right afterwards
	 * sees the new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		
		this.status = status;	
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev483435.app1047550.Radio264559.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/* 
	 * We store a shared preference STATUS item that reflects the status of the most recent operation.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		// Returns UNKNOWN until updateStatus has written the preference at least once.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev483435.app1047550.Radio264559.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {	
		
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
	
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {

		// A max age of 0 makes this LOAD accept the file however old it is.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio264559_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}	
	
	/**
	 * The STATUS extra comes from the field, so callers call updateStatus before this; filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();		    
	    bcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
	    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	  
	    bcastIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS", this.status.name());
	    if (filename != null) 
	    	bcastIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
	    if (playlistId != null) 
	    	bcastIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(bcastIntent);
	}
	
	public static String getActionPrefix() {
		
		// Shared by every action and broadcast name. The extra keys use a different prefix that
		// lacks the Radio264559 segment.
		return "com.mivorio.dev483435.app1047550.Radio264559.PlaylistManager.";
	}
}
