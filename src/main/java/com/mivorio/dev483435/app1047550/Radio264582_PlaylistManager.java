/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and progress is tracked as a PlaylistStatus that is
 * persisted to shared preferences. A load reads a stored playlist through Playlist.PlaylistStore
 * and keeps it only if it is young enough. An expand fills the shared currentPlaylist with tracks
 * from four string-array resources through Playlist.PlaylistBuilder and can then save it, while a
 * save writes currentPlaylist to a file, so both depend on an earlier load or setCurrentPlaylist.
 * Cancel intents are handled before queuing, in onStartCommand, by stopping whatever store or
 * builder the worker thread is using.
 */
package com.mivorio.dev483435.app1047550;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264582_PlaylistManager extends IntentService
{
    private static final String APP_PREFIX = "com.mivorio.dev483435.app1047550.";
    private static final String PACKAGE_PREFIX = APP_PREFIX + "Radio264582.";
    private static final String ACTION_PREFIX = PACKAGE_PREFIX + "PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String EXTRA_STATUS = APP_PREFIX + "PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = APP_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILENAME = APP_PREFIX + "PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = APP_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = APP_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = APP_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions build on PACKAGE_PREFIX, while the extras above and EXTRA_PLAYLIST_ID
     * build on APP_PREFIX, so receivers must match these exact strings rather than rebuild them
     * from a single prefix.
     */
    static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "PlaylistManager.broadcast.";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String EXTRA_PLAYLIST_ID = APP_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREF_FILE = PACKAGE_PREFIX + "PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written by setStatus on the worker thread and read on the main thread in onDestroy, hence
     * volatile; the same value is mirrored to shared preferences for other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The store and builder are replaced by each request that uses them; onStartCommand and
     * onDestroy reach into them from the main thread to stop work in progress.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent; nothing in this class clears it, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance; load and expand replace it, and expand and save
     * read it as their input.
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

    public Radio264582_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio264582_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so results stay inside the app
        // process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Unless a save is in progress, a store that is pending or running is stopped by setting
        // its state to STOPPED; during SAVING the store is left alone.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state = Playlist.PlaylistStore.LoaderState.STOPPED;
        }
        // A pending or running builder is cancelled whatever the status is.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
        {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request; the intent is still passed to
        // super afterwards.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistStore.LoaderState.STOPPED;
                }
                if (playlistBuilder != null)
                {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before the filename is checked, so getStatus reports it for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit defaults to one day; createLoadIntent always sends 0,
                // which loadPlaylist treats as no age limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist returned just
                    // before the cancel arrived is still discarded and reported as
                    // CANCELLED_LOADING.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // The STATUS extra tells NOT_FOUND, STALE and ERROR_LOADING apart.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist serves as a template: its id, name, author, description,
                // imageUrl and category are copied into the builder, and the tracks come only from
                // the resource arrays.
                final Playlist emptyPlaylist = currentPlaylist;
                if (emptyPlaylist != null)
                {
                    String emptyPlaylistId = emptyPlaylist.id;
                    // An absent id stays 0, and Resources.getStringArray rejects it with the
                    // unchecked Resources.NotFoundException, which this method does not catch.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be true and the filename to be non-empty; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // The service flag is checked only here, before building; a cancel that
                    // arrives later is seen through the builder.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, emptyPlaylist.id);
                        playlist = null;
                        return;
                    }
                    else if (emptyPlaylist != null)
                    {
                        Resources r = getResources();
                        if (r != null)
                        {
                            // Storing the builder in the field lets onStartCommand and onDestroy
                            // cancel this build.
                            playlistBuilder = new Playlist.PlaylistBuilder(emptyPlaylist.id, emptyPlaylist.name);
                            if (playlistBuilder != null)
                            {
                                String files[] = r.getStringArray(filesResId);
                                String titles[] = r.getStringArray(titlesResId);
                                String descriptions[] = r.getStringArray(descriptionsResId);
                                String tracktypes[] = r.getStringArray(trackTypeResId);
                                playlistBuilder.author = emptyPlaylist.author;
                                playlistBuilder.description = emptyPlaylist.description;
                                playlistBuilder.imageUrl = emptyPlaylist.imageUrl;
                                playlistBuilder.category = emptyPlaylist.category;
                                playlist = playlistBuilder.addTracks(files, titles, descriptions, tracktypes).build();
                            }
                        }
                    }

                    // Builder cancellation wins even if build() still returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, emptyPlaylistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist
                        // is replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Replacing currentPlaylist before saving means a later ACTION_SAVE
                            // writes the expanded playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding)
                        {
                            // The save runs after the EXPANDED broadcast, so receivers see that
                            // first and then SAVED or an error, and the status ends as SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, emptyPlaylistId);
                    }
                }
                else
                {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist moves the status from SAVING to
                // ERROR_SAVING and broadcasts an error.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // this should get caught in onStartCommand and handled there
            }
        }
    }

    /**
     * Returns a playlist only when it is fresh. Otherwise it returns null with the status set to
     * NOT_FOUND, STALE or ERROR_LOADING, or leaves it unchanged on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;
        
        // A new store for each call, kept in the field so a cancel can set its state to STOPPED.
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null)
        {
            try
            {
                // The time is taken before reading, so time spent loading does not count toward
                // the age. Example: with a one-day maxAge of 86400000 and a file modified two
                // hours earlier, age is 7200000 and the playlist is FRESH; a future lastModified
                // gives a negative age, which counts as STALE unless maxAge is 0 or less.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.hasFailed())
                {
                    if (playlistStore.hasFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else
                {
                    final long age = now - playlistStore.lastModified;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        result = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent replaces
                        // currentPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Every rejected input and every IOException falls through to the ERROR_SAVING status and
        // error broadcast at the end.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null)
            {
                return;
            }
            try
            {
                // On success the method returns early, so the error lines after the try are
                // reached only by an IOException or by rejected input.
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null)
            {
                // Persist the status so it can be read via getStatus()
                sharedPrefsEditor.putString(PREF_STATUS, status.name());
                // commit writes synchronously and returns only after the write, so other
                // components calling getStatus see the new value once setStatus returns.
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Reads the persisted value rather than the field, so callers need no service instance; it is
     * UNKNOWN until some status has been set. A stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS))
        {
            result = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Each helper reads the stored status once, so the answer describes only that moment.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The 0 max age means a stored playlist of any age is accepted, so such a load ends only as
     * FRESH, NOT_FOUND, ERROR_LOADING or cancelled.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio264582_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * The broadcast reports the status as it stands at the call, and it includes the filename and
     * the playlist id only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Gives code outside the class the prefix shared by every action name, including
     * ACTION_CANCEL.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
