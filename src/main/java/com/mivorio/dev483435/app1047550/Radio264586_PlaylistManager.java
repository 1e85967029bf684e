/*
 * Loads, expands and saves playlists on the IntentService worker thread, driven by Intents whose
 * actions start with getActionPrefix(). Each outcome is sent as a local broadcast, and each status
 * change is also written to shared preferences, where getStatus and the is* helpers read it. The
 * current playlist lives in a static field: a successful LOAD or EXPAND replaces it, while EXPAND
 * and SAVE read it, so EXPAND and SAVE need an earlier load or a setPlaylist call. CANCEL is
 * handled in onStartCommand on the main thread, which stops the store or builder that
 * onHandleIntent is using; the volatile fields carry that state between the two threads.
 */
package com.mivorio.dev483435.app1047550;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

//--------------------------------------------------------------------------------------------------
// This service provides functionality to other activities, through Intents.
//
// - It loads playlists on a background thread, so input/output does not affect the UI
// - It expands a playlist with the files, titles, descriptions and track types from resources
//   on a background thread, to keep the UI responsive
// - It saves playlists to file
//
// Activities know whether this service is busy through shared preferences
//
// The current playlist is kept in a static member, so it doesn't have to travel in every Intent
//--------------------------------------------------------------------------------------------------

public class Radio264586_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance, which IntentService destroys once its queue is
     * empty; activities read it through getPlaylist after a PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast.
     */
    private static Playlist currentPlaylist;

	// There are two workers that can be cancelled
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every loadFromFile and savePlaylist call on the worker thread, and read from the
	 * main thread by onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistStore store;
	/**
	 * Created only by EXPAND; it stays set afterwards, so later LOAD cancel checks also look at
	 * it.
	 */
	private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL intent and never cleared within an instance; the worker checks it after
     * loading and before expanding.
     */
    private volatile boolean cancelRequested;

    // Local broadcaster
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getPlaylist() { return currentPlaylist; }

    public Radio264586_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio264586_PlaylistManager");
	}

    public static String getActionPrefix()
    {
        // Every action and broadcast is this prefix plus a suffix, for example prefix +
        // "action.LOAD" or prefix + "broadcast.ERROR".
        return "com.mivorio.dev483435.app1047550.Radio264586.PlaylistManager.";
    }

    public void onCreate()
    {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast helper below uses
        // it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A store doing a save is not stopped, so a save in progress can finish; a load or build still
     * running is stopped.
     */
    public void onDestroy()
    {
    	// Stop a running or pending store, unless a save is in progress
    	if (   status != PlaylistStatus.SAVING
    	    && store != null
    	    && (store.isRunning() || store.isPending()) )
    	{
    		// The stop is requested by writing the state field; the load itself is expected to
    		// notice the STOPPED state.
    		store.state = Playlist.PlaylistStore.LoaderState.STOPPED;
        }

		if (   builder != null
			&& (builder.isRunning() || builder.isPending()))
		{
			builder.cancel();
		}

    	super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect even while
     * onHandleIntent is busy with an earlier intent.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
	        final String action = intent.getAction();
	        
	        if ((getActionPrefix() + "action.CANCEL").equals(action))
	        {
                cancelRequested = true;

        		// Stop any store or builder at work
	            if (store != null)
	            	store.state = Playlist.PlaylistStore.LoaderState.STOPPED;

	            if (builder != null)
	            	builder.cancel();

	            stopSelf();
	        }
        }
        
    	// The CANCEL intent is still queued by super and later reaches onHandleIntent, which
    	// ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	if (intent == null)
    		return;

        final String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action))
        {
            // Written before any I/O, so isLoadingOrExpanding reports the service as busy for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);

        	String fileName   = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
        	// When the extra is missing, the default of 86400000 ms (24 × 60 × 60 × 1000, one day)
        	// applies; createLoadIntent passes 0, which turns the age check off.
        	long maxAgeMillis = intent.getLongExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        	// Nothing to load without a file name
			if (fileName == null || "".equals(fileName))
			{
                // The error broadcast omits FILENAME when it is null, and carries "" when it is
                // empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
				return;
            }

        	// loadFromFile sets the final status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
        	// and returns null on every path except FRESH.
        	Playlist loadedPlaylist = loadFromFile(fileName, maxAgeMillis);

            // Loading was cancelled
            if (   cancelRequested
                || (store != null && store.isCancelled())
                || (builder != null && builder.isCancelled()))
            {
                // Overrides whatever status loadFromFile left, so receivers see CANCELLED_LOADING
                // instead of a load error.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            if (loadedPlaylist != null)
            {
                if (loadedPlaylist != null)
                {
                    Intent bi = new Intent();
                    bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    bi.addCategory(Intent.CATEGORY_DEFAULT);

                    // The static playlist is replaced before sending, so a receiver that calls
                    // getPlaylist on this broadcast gets the new one.
                    Radio264586_PlaylistManager.setPlaylist(loadedPlaylist);

                    bi.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", fileName);
                    bi.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                    broadcaster.sendBroadcast(bi);
                }
            }
            else
            {
                Intent bi = new Intent();
                bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                // Here status is STALE, NOT_FOUND or ERROR_LOADING, because a cancelled store was
                // already handled above; receivers use it to tell an old file from a missing or
                // unreadable one.
                bi.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS", status.name());
                bi.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", fileName);

                broadcaster.sendBroadcast(bi);
            }
        }

        else if ((getActionPrefix() + "action.EXPAND").equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from the playlist already held statically and builds a new one,
            // leaving the base one unchanged until success.
            Playlist basePlaylist = getPlaylist();
            Playlist newPlaylist = null;

            if (basePlaylist != null)
            {
                String basePlaylistId = basePlaylist.id;

                Resources resources;
                int filesResId;
                int descriptionsResId;
                int trackTypesResId;
                int titlesResId;

                // Every id defaults to 0 when its extra is absent, and Resources.getStringArray
                // throws NotFoundException for an id that does not exist, so callers must supply
                // all four.
                filesResId         = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId        = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId  = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId    = intent.getIntExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                // Optionally save the playlist once it is expanded
                String fileName = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
                // A null file name passes the first test, because !"".equals(null) is true;
                // savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
                boolean persistAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Cancelled before expanding
                if (cancelRequested)
                {
                    // Checked before any resources are read, so a cancel that arrives first skips
                    // the whole build.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                else if (basePlaylist != null)
                {
                    resources = getResources();
                    if (resources != null)
                    {
                        // Create a builder that will perform the work
                        builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);

                        if (builder != null)
                        {
                            // The actual data
                            String[] files         = resources.getStringArray(filesResId);
                            // The four arrays are handed to addTracks together in this order:
                            // files, titles, descriptions, track types.
                            String[] titles        = resources.getStringArray(titlesResId);
                            String[] descriptions  = resources.getStringArray(descriptionsResId);
                            String[] trackTypes    = resources.getStringArray(trackTypesResId);

                            // Other properties
                            Playlist.PlaylistBuilder currentBuilder = builder;
                            // Copies the base playlist's metadata so that the expanded playlist
                            // differs only in its tracks.
                            currentBuilder.description = basePlaylist.description;
                            currentBuilder.category    = basePlaylist.category;
                            currentBuilder.source      = basePlaylist.source;
                            currentBuilder.flags       = basePlaylist.flags;

                            // The build runs on the worker thread and can be cut short by
                            // builder.cancel() from onStartCommand or onDestroy; the check below
                            // detects that.
                            newPlaylist = currentBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The builder was cancelled
                if (   builder != null
                    && builder.isCancelled())
                {
                    // A cancelled build yields CANCELLED_EXPANDING even if build() still returned
                    // a playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                else if (newPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told about the base playlist, not the new one, and before
                    // the static playlist is replaced.
                    AudioService.onPlaylistExpanded(basePlaylist);

                    if (newPlaylist != null)
                    {
                        Intent bi = new Intent();
                        bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        bi.addCategory(Intent.CATEGORY_DEFAULT);

                        Radio264586_PlaylistManager.setPlaylist(newPlaylist);

                        bi.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcaster.sendBroadcast(bi);
                    }

                    if (persistAfterExpanding)
                    {
                        // The save runs on the same worker thread straight after the expand
                        // broadcast, so the status goes EXPANDED, SAVING, then SAVED or
                        // ERROR_SAVING.
                        savePlaylist(newPlaylist, fileName);
                    }
                    return;
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
            }
            else
            {
                // No playlist was loaded or set, so there is nothing to expand and no id to
                // report.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        }

        else if ((getActionPrefix() + "action.SAVE").equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME");
            // A null current playlist or a missing file name ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(getPlaylist(), fileName);
            return;
        }

        else if ((getActionPrefix() + "action.CANCEL").equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }

    //----------------------------------------------------------------------------------------------
	// Loads the playlist from file
	// A playlist older than maxAgeMillis is stale and isn't returned (0 disables the check)
	//----------------------------------------------------------------------------------------------
    private Playlist loadFromFile(String fileName, long maxAgeMillis)
	{
		// Initialize instance
		store = new Playlist.PlaylistStore();
		// Stays null unless the file loads and passes the age check.
		Playlist playlist = null;

		if (store != null)
		{
			long now = 0;

			try
			{
				// The time is taken before loading, so the age is measured against the start of
				// the load.
				now = System.currentTimeMillis();

				this.store.load(this, fileName);

				// No point in continuing if the store was cancelled
				if (!this.store.isCancelled() && !this.store.hasFailed())
				{
					// For example, now = 1,000,000 and lastModified = 900,000 give age 100,000,
					// which is fresh under the one-day default of 86,400,000.
					long age = now - this.store.lastModified;

					// A zero or negative maxAgeMillis disables the check; when it is enabled, a
					// negative age (a file time later than now) also counts as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The playlist object is built only for fresh data, so stale data never
						// becomes the current playlist.
						playlist = store.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (!this.store.isCancelled())
				{
					// A cancelled store leaves the status at LOADING; onHandleIntent then sets
					// CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (java.io.FileNotFoundException fe)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
    }
    
    //----------------------------------------------------------------------------------------------
	// Saves the playlist to file
	//----------------------------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String fileName)
	{
        // Failing here sends an error broadcast but creates no store, so onDestroy and CANCEL
        // still see the previous one.
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

		setStatus(PlaylistStatus.SAVING);
		// The store field now points at this save, so CANCEL can stop it; onDestroy leaves it
		// alone while the status is SAVING.
		store = new Playlist.PlaylistStore(playlist);

		if (store == null)
			return;

		try
		{
            this.store.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);

	    	Intent bi = new Intent();
	        bi.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	        bi.addCategory(Intent.CATEGORY_DEFAULT);
	        bi.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", fileName);

	        broadcaster.sendBroadcast(bi);
	        return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

        // Reached only when save threw an IOException; success returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    //----------------------------------------------------------------------------------------------
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is read by onDestroy and by broadcastError, which copies its name into error
        // broadcasts.
        status = newStatus;

        // Distributing the status update through Shared Preferences means that other activities
        // won't have to deal with broadcasts
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev483435.app1047550.Radio264586.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Status
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is stored before the worker goes
                // on to the next step.
                editor.commit();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when no status was ever written; valueOf throws
        // IllegalArgumentException for a stored name that no longer matches an enum constant.
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev483435.app1047550.Radio264586.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Status
            if (prefs.contains("STATUS"))
            {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                newStatus = PlaylistStatus.valueOf(statusName);
            }
        }

        return newStatus;
    }

    //----------------------------------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
		// True only while the EXPAND branch is between its first setStatus and its final outcome.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    //----------------------------------------------------------------------------------------------
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||    status == PlaylistStatus.EXPANDING );
    }

    //----------------------------------------------------------------------------------------------
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    /**
     * Builds an explicit LOAD intent aimed at this service, which the caller passes to
     * startService.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        // A max age of 0 disables the staleness check
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio264586_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The current status name goes with every error, so one ERROR broadcast covers failed,
     * cancelled and missing-input cases; null file names and ids are left out instead of being
     * sent as null extras.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent bi = new Intent();
        bi.setAction(getActionPrefix() + "broadcast.ERROR");
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null)
        {
            bi.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            bi.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(bi);
    }
}
