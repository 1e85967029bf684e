/*
 * Loads, expands and saves a playlist on an IntentService worker thread and reports each outcome
 * through local broadcasts. LOAD reads a stored playlist through Playlist.PlaylistStore and
 * rejects one older than the given max age; EXPAND rebuilds the shared current playlist from four
 * string-array resources and may save it; SAVE writes the current playlist. The resulting playlist
 * lives in a static field other classes read, and every status change is also written to private
 * SharedPreferences so activities can query it through getStatus. A CANCEL intent is handled at
 * once on the main thread by stopping the active store and builder.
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

public class Radio264581_PlaylistManager extends IntentService
{
	/**
	 * Shared by the action and broadcast names and, without its trailing dot, by the preferences
	 * file name.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev483435.app1047550.Radio264581.PlaylistManager.";
	}
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Extra keys use their own prefix, which lacks the Radio264581 segment found in the action
	 * prefix.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.";
	static final String STATUS = EXTRA_PREFIX + "STATUS";
	static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Boolean extra for EXPAND; a save after expanding also needs a FILENAME extra.
	 */
	static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
	
    static final String FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app
	 * process get them.
	 */
	private static final String BROADCAST = getActionPrefix() + "broadcast.";
	static final String ERROR = BROADCAST + "ERROR";
    static final String PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
    
    /**
     * The action prefix minus its final dot; setStatus and getStatus must use this same name so
     * the status the service writes is the one activities read.
     */
    private static final String PREFERENCES_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
    
    /**
     * Store of the latest load or save; CANCEL and onDestroy mark it STOPPED. Volatile because
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Builder of the latest EXPAND, cancelled by CANCEL and onDestroy the same way.
     */
    private volatile Playlist.PlaylistBuilder builder;
    
    /**
     * Set only by CANCEL and never reset here, so it affects every later LOAD and EXPAND handled
     * by this service instance.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Last value given to setStatus; broadcastError and the not-loaded broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio264581_PlaylistManager()
	{
		super(Radio264581_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * The last loaded or expanded playlist; EXPAND and SAVE both read it, so either one without an
	 * earlier load or setCurrentPlaylist finds null and reports an error.
	 */
	private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
	
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Created before any intent is handled, since every broadcast below goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A store that is saving is left to finish; only a pending or running load is marked
        // STOPPED.
        if(this.status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning()))
        {
            this.loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
        }
        if(this.builder != null && (this.builder.isPending() || this.builder.isRunning()))
        {
            this.builder.cancel();
        }
        super.onDestroy();
    }
	
    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            // CANCEL is acted on here, on the main thread, because onHandleIntent processes queued
            // intents one at a time and would see it only after the current work ends.
            if(ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                if(this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
                }
                if(this.builder != null)
                {
                    this.builder.cancel();
                }
                this.stopSelf();
            }
        }
        // Every intent is still queued, CANCEL included; onHandleIntent matches CANCEL to no
        // action and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
	            // The status becomes LOADING before the file name is checked, so a missing name is
	            // first recorded as loading and then as ERROR_LOADING.
	            this.setStatus(PlaylistStatus.LOADING);
	                
	            final String filename = intent.getStringExtra(FILENAME);
	            // defaults to one day
	            final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
	                
	            // Null and empty names both fail; broadcastError leaves FILENAME out when it is
	            // null.
	            if(filename == null || "".equals(filename))
	            {
	                this.setStatus(PlaylistStatus.ERROR_LOADING);
	                this.broadcastError(filename, null);
	            }
	            else
	            {
	                // Blocks the worker thread until the store finishes; loadPlaylist sets FRESH,
	                // STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when the store was
	                // cancelled.
	                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
	                    
	                // Cancellation is checked first, so a playlist that did load is dropped, not
	                // published, when CANCEL arrived during the load.
	                if(this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
	                        (this.builder != null && this.builder.isCancelled()))
	                {
	                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    this.broadcastError(filename, null);
	                }
	                else if(playlist != null)
	                {
	                    if(playlist != null)
	                    {
	                        final Intent internalIntent = new Intent();
	                        internalIntent.setAction(Radio264581_PlaylistManager.PLAYLIST_LOADED);
	                        internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            
	                        // Published before the broadcast so a receiver calling
	                        // getCurrentPlaylist sees the new playlist.
	                        currentPlaylist = playlist;
	                            
	                        internalIntent.putExtra(FILENAME, filename);
	                        internalIntent.putExtra(PLAYLIST_ID, playlist.id);
	                            
	                        this.broadcastManager.sendBroadcast(internalIntent);
	                    }
	                }
	                else
	                {
	                    // Covers stale, missing and unreadable files; the STATUS extra tells the
	                    // receiver which one.
	                    final Intent internalIntent = new Intent();
	                    internalIntent.setAction(Radio264581_PlaylistManager.PLAYLIST_NOT_LOADED);
	                    internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        
	                    internalIntent.putExtra(STATUS, this.status.name());
	                    internalIntent.putExtra(FILENAME, filename);
	                        
	                    this.broadcastManager.sendBroadcast(internalIntent);
	                }
	            }
			}
	        else if(ACTION_EXPAND.equals(action))
	        {
	            this.setStatus(PlaylistStatus.EXPANDING);
	                
	            // This local shadows the static field and holds the playlist as it was before
	            // expansion.
	            final Playlist currentPlaylist = Radio264581_PlaylistManager.getCurrentPlaylist();
	            if(currentPlaylist != null)
	            {
	                final String id = currentPlaylist.id;
	                Playlist expandedPlaylist = null;
	                // All four array ids must be supplied; the default 0 is never a valid resource
	                // id, and getStringArray throws Resources.NotFoundException for it.
	                final int filesResId = intent.getIntExtra(
	                        FILES_RES_ID, 0);
	                final int titlesResId = intent.getIntExtra(
	                        TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(FILENAME);
	                // With no FILENAME extra the name is null, the flag can still be true, and
	                // savePlaylist then reports ERROR_SAVING.
	                final boolean saveAfterExpanding = !"".equals(filename)
	                        && intent.getBooleanExtra(Radio264581_PlaylistManager.SAVE_AFTER_EXPANDING, false);
	                    
	                // A CANCEL received before this point ends the expansion before any resources
	                // are read.
	                if(this.cancelled)
	                {
	                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    this.broadcastError(null, currentPlaylist.id);
	                    return;
	                }
	                else if(currentPlaylist == null)
	                {
	                    expandedPlaylist = null;
	                }
	                else
	                {
	                    final Resources resources = this.getResources();
	                    if(resources != null)
                        {
                            // The new builder keeps the current id, name and description; the
                            // tracks come from the resource arrays.
                            builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if(builder != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                
                                builder.description = currentPlaylist.description;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
	                }
	                    
	                // A builder cancelled during addTracks or build ends here with
	                // CANCELLED_EXPANDING, and the old playlist stays current.
	                if(this.builder != null && this.builder.isCancelled())
	                {
	                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    this.broadcastError(null, id);
	                    return;
	                }
	                    
	                if(expandedPlaylist != null)
	                {
	                    this.setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService receives the playlist from before expansion, since the
	                    // static field is only replaced below.
	                    AudioService.onPlaylistExpanded(currentPlaylist);
	                        
	                    if(expandedPlaylist != null)
	                    {
	                        final Intent internalIntent = new Intent();
	                        internalIntent.setAction(Radio264581_PlaylistManager.PLAYLIST_EXPANDED);
	                        internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            
	                        // Replaced before the broadcast so receivers read the expanded
	                        // playlist.
	                        Radio264581_PlaylistManager.currentPlaylist = expandedPlaylist;
	                        internalIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
	                            
	                        this.broadcastManager.sendBroadcast(internalIntent);
	                    }
	                    if(saveAfterExpanding)
	                    {
	                        // Runs on the same worker thread after the expanded broadcast, moving
	                        // the status from EXPANDED to SAVING and then to SAVED or
	                        // ERROR_SAVING.
	                        this.savePlaylist(expandedPlaylist, filename);
	                    }
	                }
	                else
	                {
	                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    this.broadcastError(null, id);
	                }
	            }
	            else
	            {
	                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	                this.broadcastError(null, null);
	            }
	        }
			else if(ACTION_SAVE.equals(action))
			{
	            // The status is SAVING before savePlaylist checks its arguments; a null current
	            // playlist or a missing file name then turns it into ERROR_SAVING.
	            this.setStatus(PlaylistStatus.SAVING);
	                
	            this.savePlaylist(Radio264581_PlaylistManager.getCurrentPlaylist(),
	                    intent.getStringExtra(FILENAME));
	        }
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
	    Playlist result = null;
	    
	    // Kept in the field, not a local, so CANCEL and onDestroy can reach the store while load
	    // runs.
	    this.loader = new Playlist.PlaylistStore();
        if(this.loader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if(this.loader.isCancelled() || this.loader.hasFailed())
                {
                    result = null;
                    // A cancelled load leaves the status at LOADING; onHandleIntent turns it into
                    // CANCELLED_LOADING.
                    if(!this.loader.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    final long millisecsAgo = now - this.loader.lastModified;
                    // A max age of 0 or less, as createLoadIntent sends, skips this check. With
                    // the one-day default of 86400000, a file modified 90000000 ms ago is stale,
                    // and so is one whose lastModified lies in the future, which gives a negative
                    // age.
                    if(maxAgeMillis > 0 && (millisecsAgo < 0 || millisecsAgo > maxAgeMillis))
                    {
                        result = null;
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh playlist, and before
                        // onHandleIntent publishes it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch(final FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND and not ERROR_LOADING.
                result = null;
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(final IOException e)
            {
                e.printStackTrace();
                result = null;
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
	    return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
	    if(playlist != null && filename != null && !"".equals(filename))
        {
            this.setStatus(PlaylistStatus.SAVING);
            
            // Stored in the loader field so CANCEL can stop it; onDestroy leaves it running while
            // the status is SAVING.
            this.loader = new Playlist.PlaylistStore(playlist);
            if(this.loader != null)
            {
                try
                {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    
                    final Intent internalIntent = new Intent();
                    internalIntent.setAction(Radio264581_PlaylistManager.PLAYLIST_SAVED);
                    internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    internalIntent.putExtra(FILENAME, filename);
                    
                    this.broadcastManager.sendBroadcast(internalIntent);
                    
                    // Returning here keeps a successful save from reaching the error broadcast
                    // below.
                    return;
                }
                catch(final IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }
        
        // Reached when the playlist or file name is null or empty, or when save throws
        // IOException.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
	    // The field serves this instance's broadcasts; the preference copy lets any component read
	    // the status through getStatus, even while the service is not running.
	    this.status = status;
	    
	    SharedPreferences preferences = this.getSharedPreferences(
	            PREFERENCES_NAME, Context.MODE_PRIVATE);
	    if(preferences != null)
	    {
	        SharedPreferences.Editor editor = preferences.edit();
	        if(editor != null)
	        {
	            editor.putString("STATUS", status.name());
	            // commit writes synchronously on the worker thread, so the stored value is current
	            // before the matching broadcast is sent.
	            editor.commit();
	        }
	    }
	}
	
    static PlaylistStatus getStatus(final ContextWrapper appCompatActivity)
    {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences preferences = appCompatActivity.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    static boolean isExpanding(final ContextWrapper appCompatActivity)
    {
        return getStatus(appCompatActivity) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These checks read the stored status, which only setStatus changes, so a value left at
     * LOADING or EXPANDING keeps reading as busy until the next status change.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper appCompatActivity)
    {
        final PlaylistStatus status = getStatus(appCompatActivity);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper appCompatActivity)
    {
        final PlaylistStatus status = getStatus(appCompatActivity);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A max age of 0 turns the staleness check off, so any readable stored playlist loads as
     * FRESH.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio264581_PlaylistManager.class);
        intent.putExtra(Radio264581_PlaylistManager.FILENAME, filename);
        intent.putExtra(Radio264581_PlaylistManager.MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    /**
     * STATUS always carries the current status name; FILENAME and PLAYLIST_ID are added only when
     * not null, so receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent internalIntent = new Intent();
        internalIntent.setAction(Radio264581_PlaylistManager.ERROR);
        internalIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
        internalIntent.putExtra(STATUS, this.status.name());
        if(filename != null)
        {
            internalIntent.putExtra(FILENAME, filename);
        }
        if(playlistId != null)
        {
            internalIntent.putExtra(PLAYLIST_ID, playlistId);
        }
            
        this.broadcastManager.sendBroadcast(internalIntent);
    }
    
}
