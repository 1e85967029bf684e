/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts whose action names begin with ACTIONPREFIX. onHandleIntent
 * dispatches on the action. LOAD reads a stored playlist through PlaylistStore and checks its age,
 * EXPAND rebuilds the last playlist with tracks from string-array resources through
 * PlaylistBuilder, and SAVE writes the last playlist to a file. Every step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can query it
 * through the static getStatus helpers. The static lastPlaylist is set by a successful LOAD or
 * EXPAND and read by EXPAND and SAVE, so those two need an earlier success in the same process.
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
import com.mivorio.dev483435.app1047550.Playlist.PlaylistStore.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264570_PlaylistManager extends IntentService {
	  
    // In-process Intent action IDs begin here.  
   private static final String ACTIONPREFIX = "com.mivorio.dev483435.app1047550.Radio264570.PlaylistManager.";  
   
   public static String getActionPrefix() {
	   return ACTIONPREFIX;
   }
   
   /**
    * Reads the value written by setStatus from the preferences file named by ACTIONPREFIX, so any
    * ContextWrapper in the app sees the same status. It returns UNKNOWN when nothing has been
    * stored yet or the preferences are unavailable.
    */
   static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
	   PlaylistStatus result = PlaylistStatus.UNKNOWN;
	   final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(ACTIONPREFIX, MODE_PRIVATE);
	   if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
		   result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	   }
	   return result;
   }
   
   static boolean isExpanding(ContextWrapper contextWrapper) {
	   return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	   final PlaylistStatus status = getStatus(contextWrapper);
	   return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }
   
   /**
    * EXPANDING counts as busy here because an expand can end with a save when SAVE_AFTER_EXPANDING
    * is set.
    */
   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	   final PlaylistStatus status = getStatus(contextWrapper);
	   return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }   
   
   /**
    * Held only in memory and shared by every instance in the process. It outlives the service
    * itself, which is how a later EXPAND or SAVE intent finds the playlist.
    */
   private static Playlist lastPlaylist;
   
   static void setLastPlaylist(Playlist playlist) {
	   lastPlaylist = playlist;
   }
   
   static Playlist getLastPlaylist() {
	   return lastPlaylist;
   }
   
   /**
    * Mirrors the persisted status. It is volatile because onDestroy and onStartCommand run on the
    * main thread while onHandleIntent runs on the worker thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
   /**
    * These hold the job currently running, so the main thread can stop it. Each load and each save
    * replaces loader with a new store.
    */
   private volatile PlaylistStore loader;   
   private volatile PlaylistBuilder expander;
   
   private LocalBroadcastManager broadcastManager;
   /**
    * Only ever set to true in this code, so once CANCEL arrives, every later LOAD or EXPAND
    * handled by this instance reports cancellation.
    */
   private volatile boolean cancelled;
   
   public Radio264570_PlaylistManager() {  
      super("Radio264570_PlaylistManager");  
   }  

	@Override
	public void onCreate() {
		super.onCreate();
		// Every result and error is reported through this manager, so it must exist before the
		// first intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A store in use while the status is SAVING is left alone. Only a loading store that is
		// still pending or running is marked STOPPED.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = LoaderState.STOPPED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
   @Override  
   public int onStartCommand(Intent intent, int flags, int startId) {  
      if (intent != null) {
         final String action = intent.getAction();  
         // CANCEL is caught here because onStartCommand runs on the main thread at once.
         // onHandleIntent would only see it after the current job had finished.
         if (ACTIONPREFIX.concat("action.CANCEL").equals(action)) {
        	cancelled = true;
        	if (loader != null) {
        		loader.state = LoaderState.STOPPED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	// Ending the service makes onDestroy repeat the stop on any job that is still pending
        	// or running.
        	stopSelf();
         }
      }
      // Every intent, CANCEL included, is still passed to IntentService, which queues it for
      // onHandleIntent.
      return super.onStartCommand(intent, flags, startId);  
   }
      
   @Override  
   protected void onHandleIntent(Intent intent) {  
      if (intent != null) {
    	  
         final String action = intent.getAction();            
        
         if (ACTIONPREFIX.concat("action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the limit is 86400000 ms, which is 24 hours.
            // createLoadIntent sends 0, which turns the age check in loadPlaylist off.
            final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);            
            // A null or empty filename skips loading and is reported as ERROR_LOADING.
            if (filename != null && !"".equals(filename)) {
               Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                  // Cancellation is checked first, so a playlist that did load is discarded if a
                  // cancel arrived during the read. When a load is cancelled, loadPlaylist leaves
                  // the status at LOADING, and this branch replaces it.
                  if (cancelled 
                	|| (loader != null && loader.isCancelled())
                	|| (expander != null && expander.isCancelled())) {
            	   setStatus(PlaylistStatus.CANCELLED_LOADING);
            	   broadcastError(filename, null);
            	   return;

               } else if (playlist != null) {
            	      if (playlist != null) {
            	         Intent localIntent = new Intent();  
            	         localIntent.setAction(ACTIONPREFIX.concat("broadcast.PLAYLIST_LOADED"));  
            	         localIntent.addCategory(Intent.CATEGORY_DEFAULT);  
            	         // The broadcast carries only the id, so lastPlaylist is set before
            	         // sending so that receivers can fetch the playlist with getLastPlaylist.
            	         lastPlaylist = playlist;
            	         localIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
            	         localIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            	         broadcastManager.sendBroadcast(localIntent);  

            	      }
               } else {                
                  // A playlist that is stale, missing or unreadable is reported with this
                  // dedicated action rather than broadcast.ERROR.
                  Intent localIntent = new Intent();  
                  localIntent.setAction(ACTIONPREFIX.concat("broadcast.PLAYLIST_NOT_LOADED"));  
                  localIntent.addCategory(Intent.CATEGORY_DEFAULT);  
                  // Carries STALE, NOT_FOUND or ERROR_LOADING.
                  localIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS", status.name());
                  localIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
                  broadcastManager.sendBroadcast(localIntent);  
               }  
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
         
         } else if (ACTIONPREFIX.concat("action.EXPAND").equals(action)) { 
            // The status is set before anything else, so isExpanding and the combined checks
            // report true for the whole expand.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist sourcePlaylist = getLastPlaylist();
            if (sourcePlaylist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            final String sourcePlaylistId = sourcePlaylist.id;
            // All four resource IDs are required. A missing extra arrives as 0, which is not a
            // valid resource ID.
            final int filesResId = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descsResId = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int typesResId = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off. A null filename passes this test, but
            // savePlaylist then rejects it and reports ERROR_SAVING.
            final boolean shouldSave = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            Playlist newPlaylist = null;
            // The service-wide flag is checked before building. The builder's own cancel state is
            // checked after addTracks returns.
            if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
         	    broadcastError(null, sourcePlaylist.id);
         	    return;
               	
            } else if (sourcePlaylist != null) {
               final Resources resources = getResources();
               if (resources != null) {
                  // The builder keeps the source playlist's id, name, author, description
                  // and link. Tracks come from four parallel string arrays.
                  expander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                  if (expander != null) {
                     final String[] resSources = resources.getStringArray(filesResId);
                     final String[] resTitles = resources.getStringArray(titlesResId);
                     final String[] resDescriptions = resources.getStringArray(descsResId);
                     final String[] resTrackTypes = resources.getStringArray(typesResId);
                     expander.name = sourcePlaylist.name;
                     expander.author = sourcePlaylist.author;
                     expander.description = sourcePlaylist.description;
                     expander.link = sourcePlaylist.link;
                     newPlaylist = expander.addTracks(resSources, resTitles, resDescriptions, resTrackTypes).build();
                  }
               }
            } 
            
            // expander.cancel() can be called from the main thread while addTracks runs, so a
            // playlist that was built is still discarded when isCancelled reports true.
            if (expander != null && expander.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          	    broadcastError(null, sourcePlaylistId);
          	    
            } else if (newPlaylist != null) {
            	setStatus(PlaylistStatus.EXPANDED);
            	// AudioService receives the source playlist before lastPlaylist is replaced by the
            	// expanded one.
            	AudioService.onPlaylistExpanded(sourcePlaylist);
	            if (newPlaylist != null) {
		           // inform client we have expanded the playlist
		           Intent localIntent = new Intent();  
		           localIntent.setAction(ACTIONPREFIX.concat("broadcast.PLAYLIST_EXPANDED"));
		           localIntent.addCategory(Intent.CATEGORY_DEFAULT);  
		           lastPlaylist = newPlaylist;
		           localIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
		           broadcastManager.sendBroadcast(localIntent);
	            }
	            
	            // The save runs on this same worker thread, so the status moves from EXPANDED to
	            // SAVING and then to SAVED or ERROR_SAVING. Its broadcast follows
	            // PLAYLIST_EXPANDED.
	            if (shouldSave) {
	                savePlaylist(newPlaylist, filename);
	            }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }

         } else if (ACTIONPREFIX.concat("action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // If no playlist has been loaded or expanded, this is null and savePlaylist reports
            // ERROR_SAVING.
            final Playlist sourcePlaylist = getLastPlaylist();
            final String filename = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
            savePlaylist(sourcePlaylist, filename);            
            
         } else if (ACTIONPREFIX.concat("action.CANCEL").equals(action)) {
        	 // handled in onStartCommand
         }
      }
   }  

   /**
    * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. A cancel
    * leaves the status as the caller set it.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
      Playlist result = null;
      loader = new PlaylistStore();
      if (loader != null) {
    	  try {
    		  // The time is taken before the read, so the age is measured from when the request
    		  // started.
    		  long timestamp = System.currentTimeMillis();
    		  loader.load(this, filename);
    		  if (loader.isCancelled() || loader.hasFailed()) {
    			  if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    		  } else {
	    		  // For example, a file modified one hour ago gives 3600000 ms, which is under the
	    		  // 86400000 ms default, so it is fresh. A negative age means the modification
	    		  // time is in the future, and that counts as stale. A maxAgeMilliSecs of 0 or
	    		  // less accepts any age.
	    		  final long fileAgeMilliSecs = (timestamp - loader.lastModified);
	    		  if ( maxAgeMilliSecs > 0
	    			&& (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs)) {
	    			  setStatus(PlaylistStatus.STALE);
	    		  } else {
	    			  result = loader.createPlaylist(this);
	    			  setStatus(PlaylistStatus.FRESH);
	    			  // AudioService is told about the playlist before the caller broadcasts
	    			  // PLAYLIST_LOADED.
	    			  AudioService.onPlaylistLoaded(result);
	    		  }
	    	  }
    	  } catch (FileNotFoundException fnfe) {
			  // This catch must come before the IOException catch because FileNotFoundException is
			  // a subclass of IOException.
			  setStatus(PlaylistStatus.NOT_FOUND);
    	  } catch (IOException ioe) {
    		  ioe.printStackTrace();
    		  setStatus(PlaylistStatus.ERROR_LOADING);
    	  }
      }
      return result;
   }
   
   /**
    * A null playlist, a null or empty filename, or an IOException all fall through to
    * ERROR_SAVING. Only success returns early and sends PLAYLIST_SAVED.
    */
   private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
    	   setStatus(PlaylistStatus.SAVING);
           // The saving store is kept in loader, where onDestroy sees it and leaves it running
           // while the status is SAVING.
           loader = new PlaylistStore(playlist);
           if (loader == null) return;
           try {
        	   loader.save(this, filename);
        	   setStatus(PlaylistStatus.SAVED);
        	   Intent localIntent = new Intent();  
	           localIntent.setAction(ACTIONPREFIX.concat("broadcast.PLAYLIST_SAVED"));  
	           localIntent.addCategory(Intent.CATEGORY_DEFAULT);  
	           localIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
	           broadcastManager.sendBroadcast(localIntent);
	           return;
		   } catch (IOException e) {
			   e.printStackTrace();
		   }
			
        } 
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
   }
   
   /**
    * commit() writes synchronously on the worker thread, so getStatus in another component sees
    * the new value as soon as this returns.
    */
   private void setStatus(PlaylistStatus newStatus) {
	   status = newStatus;
	   final SharedPreferences sharedPrefs = getSharedPreferences(ACTIONPREFIX, MODE_PRIVATE);
	   if (sharedPrefs != null) {
		   final SharedPreferences.Editor editor = sharedPrefs.edit();
		   if (editor != null) {
			   editor.putString("STATUS", newStatus.name());
			   editor.commit();
		   }
	   }
   }

   /**
    * A max age of 0 turns off the staleness check, so any existing file is loaded whatever its
    * modification time.
    */
   static Intent createLoadIntent(Context context, String filename) {
       Intent intent = new Intent(ACTIONPREFIX + "action.LOAD", null, context, Radio264570_PlaylistManager.class);
       intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
       intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
       return intent;
   }

   /**
    * The status extra is read from the field, so callers set the failing status first. Filename
    * and id are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId) {
	   Intent localIntent = new Intent();  
       localIntent.setAction(ACTIONPREFIX.concat("broadcast.ERROR"));  
       localIntent.addCategory(Intent.CATEGORY_DEFAULT);  
       localIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS", status.name());
       if (filename != null) localIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
       if (playlistId != null) localIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID", playlistId);
       broadcastManager.sendBroadcast(localIntent);
   }
   
}
