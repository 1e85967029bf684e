package com.mivorio.dev483435.app1047550;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * on a separate handler thread.
 */
public class Radio264560_PlaylistManager extends IntentService {

	/**
	 * The action and broadcast names in this class are written out in full rather than built from
	 * this prefix, so changing the prefix here does not change them.
	 */
	public static String getActionPrefix()  {
		return "com.mivorio.dev483435.app1047550.Radio264560.PlaylistManager.";
	}
	
    // Static variables (used by the getLoadedPlaylist() static method and shared by threads)
	private static Playlist loadedPlaylist = null;
    
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    
    /* Local broadcaster used to notify the app's components of playlist events.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio264560_PlaylistManager() {
        super("Radio264560_PlaylistManager");
    }
    
    static void setLoadedPlaylist(Playlist pl)  {
    	loadedPlaylist = pl;
    }
    
    /* For use by other components to get the playlist that is being managed by this service.
     */
    static Playlist getLoadedPlaylist()  {
    	return loadedPlaylist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Called when the service is shutting down.
     * Clean up anything thats been left "dangling".
     */
    @Override
    public void onDestroy()  {
        // Set loading state to "stopped" (unless in saving status, status saved on completion of the save)
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))  {
            this.loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
        }
        
        // Cancel the expansion process
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))   {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)  {
        // Check for the cancel action
        if (intent != null) {
            // CANCEL is handled here because onStartCommand runs at once on the main thread. In
            // onHandleIntent it would wait in the queue until the current load or expand had
            // finished. The cancelled flag is never cleared, so it holds until this service
            // instance is destroyed.
            if ("com.mivorio.dev483435.app1047550.Radio264560.PlaylistManager.action.CANCEL".equals(intent.getAction()))  {
                this.cancelled = true;
                if (this.loader != null)  {
                    this.loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
                }
                if (this.expander != null)  {
                    this.expander.cancel();
                }
                // This stops the service even if other intents are still queued.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Called each time someone sends an intent to this service.
     * No intent means this has been restarted after termination.  Return as nothing to do.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.mivorio.dev483435.app1047550.Radio264560.PlaylistManager.action.LOAD".equals(action)) {
                // Load a stored playlist into the currently loaded playlist
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours. A value of 0 or less means the file
                // never goes stale.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                // Check filename
                if ((filename != null) && (!"".equals(filename)))  {
                    // Try to load file contents as a playlist
                    Playlist savedPlaylist = this.loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a cancelled load never
                    // replaces the loaded playlist, even if loadPlaylist returned one.
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || 
                            ((this.expander != null) && this.expander.isCancelled())) {
                        // User canceled
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (savedPlaylist != null)  {
                        // Saved playlist was loaded ok.
                        // Make it the current playlist and broadcast this to the application.
                        if (savedPlaylist != null)  {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev483435.app1047550.Radio264560.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The shared playlist is replaced only on a successful, uncancelled
                            // load. Otherwise getLoadedPlaylist keeps returning the previous one.
                            loadedPlaylist = savedPlaylist;
                            loadedIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID", savedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                    else  {
                        // Broadcast that the playlist wasn't loaded, along with the status
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev483435.app1047550.Radio264560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else  {
                    // The filename was null or empty.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } 
            else if ("com.mivorio.dev483435.app1047550.Radio264560.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand the current playlist drawing data from specified resources
                this.setStatus(PlaylistStatus.EXPANDING);
                
                // EXPAND works on whatever playlist is currently loaded, so a LOAD must have
                // succeeded first. Otherwise it ends in ERROR_EXPANDING with neither a filename
                // nor an id.
                Playlist resourcePlaylist = loadedPlaylist;
                if (resourcePlaylist != null)  {
                    Playlist expandedPlaylist = null;
                    boolean doSaveAfterExpanding = false;
                    
                    // Get the parameters to the expand action
                    String basePlaylistId = resourcePlaylist.id;
                    // Callers must supply all four ids. getStringArray throws
                    // Resources.NotFoundException for the default 0 or for any missing array.
                    int filesResourceId = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so the save flag is still read, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(saveFileName))  {
                        doSaveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    
    				// Check what to do
    				if (this.cancelled)  {
    					// User canceled
    					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					// Cancelled before expansion started. The broadcast carries the id of the
    					// unexpanded playlist.
    					broadcastError(null, resourcePlaylist.id);
    					return;
    				}
    				else if (resourcePlaylist != null)  {
    					// Expand playlist with the data retrieved from the resources
    					Resources resources = this.getResources();
    					if (resources != null)  {
    						// The builder is stored in the field before building so that
    						// onStartCommand or onDestroy can cancel it from the main thread while
    						// build runs here.
    						expander = new Playlist.PlaylistBuilder(resourcePlaylist.id, resourcePlaylist.name);
    						if (expander != null)  {
    							// Get the file resources
    							String[] expandFiles = resources.getStringArray(filesResourceId);
    							String[] expandTitles = resources.getStringArray(titlesResourceId);
    							String[] expandDescriptions = resources.getStringArray(descriptionsResourceId);
    							String[] expandTrackTypes = resources.getStringArray(trackTypesResourceId);
    							
                                // Copy the values that need to be replicated to the expanded playlist
                                Playlist.PlaylistBuilder builder = this.expander;
                                // These values do not come from the resource arrays, so they are
                                // copied from the source playlist.
                                builder.url = resourcePlaylist.url;
                                
                                // Build the playlist content on this thread (so that the action can be cancelled)
                                expandedPlaylist = 
                                    builder.addTracks(expandFiles, expandTitles, expandDescriptions, 
                                            expandTrackTypes).build();
    						}
    					}
    				}

                    // This is checked after build, so a cancel during building discards the result
                    // and the unexpanded playlist stays loaded.
                    if ((this.expander != null) && this.expander.isCancelled())  {
                        // User canceled the expand operation - don't save the expanded playlist
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    else if (expandedPlaylist != null)  {
                        // AudioService is given the expanded playlist, before loadedPlaylist is
                        // replaced.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        
                        // Notify the audio service of the playlist that was expanded
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast the expanded playlist to components that may be watching
                        if (expandedPlaylist != null)  {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev483435.app1047550.Radio264560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        
                        // Should the expanded playlist be saved?
                        if (doSaveAfterExpanding)  {
                            // A save failure here leaves the status at ERROR_SAVING and broadcasts
                            // a separate ERROR, even though the expansion itself succeeded.
                            this.savePlaylist(expandedPlaylist, saveFileName);
                        }
                    }
                    else  {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                }
                else  {
                    // No playlist to expand
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, (String)null);
                }
            }
            else if ("com.mivorio.dev483435.app1047550.Radio264560.PlaylistManager.action.SAVE".equals(action)) {
                // Save the currently loaded playlist to a file.
                this.setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist is loaded. With none loaded, the save ends in
                // ERROR_SAVING.
                Playlist savePlaylist = loadedPlaylist;
                String saveFilename = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
                this.savePlaylist(savePlaylist, saveFilename);
            }
            else if ("com.mivorio.dev483435.app1047550.Radio264560.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /* Loads a playlist from a file based on its filename.  Returns null if the file is missing, stale,
     * could not be read or the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new store for each load, so no state or cancellation carries over from an earlier load
        // or save.
        this.loader = new Playlist.PlaylistStore();
        Playlist loadedPlaylist = null;
        
        if (loader != null)  {
            try {
                // Set current time for use in establishing whether this is a stale playlist
                long nowMillisecs = System.currentTimeMillis();
                
                // The current time was read before loading, so the time spent loading does not add
                // to the playlist's age.
                this.loader.load(this, filename);
                // Check if cancelled or failed
                if (!this.loader.isCancelled() && !this.loader.hasFailed())  {
                	// Check if stale (a max age of zero or less means it never goes stale)
                    long ageMillisecs = nowMillisecs - this.loader.lastModified;
                	// Example: with a maximum of 86400000 and a file modified 25 hours ago, the
                	// age is 90000000, so the playlist is STALE. A negative age (a modification
                	// time in the future) also counts as stale unless the maximum is 0 or less.
                	if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)))  {
                        // Build the playlist from the loaded data on this thread
                        loadedPlaylist = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        
                        // Notify the audio service of the new playlist
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                	}
                	else  {
                	    // This playlist data is stale
                	    this.setStatus(PlaylistStatus.STALE);
                	}
                }
                else if (this.loader.hasFailed())  {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch, since FileNotFoundException
                // is a subclass of it.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    /* Saves the playlist to the given file.
     * Creates a new loader for each file save so that each save has its own state.
     */
    private void savePlaylist(Playlist savePlaylist, String saveFilename) {
        // A null playlist, or a null or empty filename, skips straight to the error report below.
        if ((savePlaylist != null) && (saveFilename != null) && (!"".equals(saveFilename)))  {
            // Save the playlist to its file
            this.setStatus(PlaylistStatus.SAVING);
            // This replaces the field, so onDestroy now sees this store. Because the status is
            // SAVING, onDestroy leaves it running.
            this.loader = new Playlist.PlaylistStore(savePlaylist);
            if (this.loader == null)  {
                return;
            }
            try {
                this.loader.save(this, saveFilename);
                this.setStatus(PlaylistStatus.SAVED);
                
                // Broadcast to components that may be watching
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev483435.app1047550.Radio264560.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", saveFilename);
                this.broadcaster.sendBroadcast(broadcastIntent);
                // Returning here skips the error report. An IOException falls through to it.
                return;
            }
            catch (IOException ioe)  {
                // Log the error
                ioe.printStackTrace();
            }
        }
        // Report error
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }

    /**
     * Internal method to set the status and store it in the shared preferences.
     */
    private void setStatus(PlaylistStatus ps)  {
        // The field is set first because broadcastError reads this.status for its STATUS extra.
        this.status = ps;
        SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev483435.app1047550.Radio264560.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null)  {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)  {
                editor.putString("STATUS", ps.name());
                // commit() writes synchronously, so getStatus calls from other components see the
                // new value once this returns. The stored value outlives the service.
                editor.commit();
            }
        }
    }
    
    /**
     * Get the stored status as a static external call.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx)  {
        PlaylistStatus editorStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences("com.mivorio.dev483435.app1047550.Radio264560.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null)  {
            if (settings.contains("STATUS"))  {
                // valueOf throws IllegalArgumentException for a stored name with no matching
                // constant, so renaming PlaylistStatus constants breaks statuses already saved.
                editorStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return editorStatus;
    }
    
    /**
     * Check if currently expanding a playlist as a static external call.
     */
    static boolean isExpanding(ContextWrapper ctx)  {
        // This reads the persisted status from the last setStatus call, not the live field.
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Check if currently loading or expanding a playlist as a static external call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)  {
        PlaylistStatus editorStatus = getStatus(ctx);
        return ((editorStatus == PlaylistStatus.LOADING) || (editorStatus == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Check if currently saving or expanding a playlist as a static external call.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)  {
        PlaylistStatus editorStatus = getStatus(ctx);
        return ((editorStatus == PlaylistStatus.SAVING) || (editorStatus == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Return an intent to load an existing playlist by filename, regardless of its age.
     */
    static Intent createLoadIntent(Context ctx, String filename)  {
        Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264560.PlaylistManager.action.LOAD", null, ctx, Radio264560_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 means the file is loaded however old it is.
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /* Broadcasts an error with the current status and, if given, the filename and playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastErrorIntent = new Intent();
        broadcastErrorIntent.setAction("com.mivorio.dev483435.app1047550.Radio264560.PlaylistManager.broadcast.ERROR");
        broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this, because the status is read from the field.
        broadcastErrorIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS", status.name());
        
        // FILENAME and PLAYLIST_ID are left out of the intent, not sent as null, when they are not
        // given.
        if (filename != null)  {
            broadcastErrorIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)  {
            broadcastErrorIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastErrorIntent);
    }
}
