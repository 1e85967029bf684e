/*
 * Runs playlist work as queued background commands: loading a saved playlist file, expanding the
 * loaded playlist stub with tracks from string-array resources, and saving it back. Callers build
 * intents from the action and extra constants, for a load through createLoadIntent, and
 * onHandleIntent handles them one at a time on the IntentService worker thread. Results go out as
 * local broadcasts carrying a filename, a playlist id or a status name. The loaded playlist lives
 * in a static field, and each status change is mirrored into shared preferences so getStatus and
 * the is-helpers can read it from any context. A cancel intent is acted on in onStartCommand so it
 * can stop a command that is already running.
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

public class Radio264563_PlaylistManager extends IntentService
{
    /**
     * Set only by a cancel intent and never reset in this class, so once set, a later load or
     * expand in the same service instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Store for the current load or save. It is volatile because the worker thread replaces it
     * while onStartCommand and onDestroy, both on the main thread, read it to stop it.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    /**
     * Builder for the current expand, replaced on the worker thread and cancelled from the main
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;

    // Shared through the static accessors, only the playlist id is sent in Intents
    private static Playlist loadedPlaylist;
    /**
     * Last value given to setStatus; broadcastError and the not-loaded broadcast send its name, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PLAYLIST_MANAGER_NAME = "com.mivorio.dev483435.app1047550.Radio264563.PlaylistManager";
    private static final String ACTION_PREFIX = PLAYLIST_MANAGER_NAME + ".";

    /**
     * Package-private, so only classes in this package can name these commands; all four are built
     * on ACTION_PREFIX.
     */
    static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use their own base string, without the class-name segment that actions and
     * broadcasts carry, so senders and receivers must use these constants rather than rebuild the
     * strings.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev483435.app1047550.PlaylistManager" + ".extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String BROADCAST_PREFIX = PLAYLIST_MANAGER_NAME + ".broadcast.";

    /**
     * Each broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this process get it.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Creates an IntentService.
     */
    public Radio264563_PlaylistManager()
    {
        // The name is used for the IntentService worker thread.
        super("Radio264563_PlaylistManager");
    }

    /* package */ static void setLoadedPlaylist(Playlist playlist)
    {
        // Lets other classes in the package install the playlist that a later expand or save
        // command will act on, since both read this field rather than an intent extra.
        loadedPlaylist = playlist;
    }

    /* package */ static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained before any command is handled, because every branch of onHandleIntent ends by
        // sending through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A store is left alone while the status is SAVING; otherwise a store still pending or
        // running is set to STOPPED.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
                && (playlistFile.isPending() || playlistFile.isRunning()))
        {
            playlistFile.state = Playlist.PlaylistStore.LoaderState.STOPPED;
        }
        // Cancels an expansion that has not finished when the service is destroyed.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches the store and builder of the command currently inside onHandleIntent instead
            // of waiting behind it.
            if (ACTION_CANCEL_PLAYLIST.equals(action))
            {
                cancelled = true;
                if (playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistStore.LoaderState.STOPPED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even with other commands queued;
                // onDestroy then stops anything still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist playlist = null;

        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent, the limit is 86400000 ms, which is 24 hours;
                // createLoadIntent always sends 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING with an
                // error broadcast.
                if ((filename != null) && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, so cancellation wins even when a
                    // playlist was read, in which case AudioService has already been told of it.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
                        ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver that resolves the id
                            // through getLoadedPlaylist finds this playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Carries the status loadPlaylist left behind, so receivers can tell
                        // STALE, NOT_FOUND and ERROR_LOADING apart.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last load, expand or setLoadedPlaylist
                // left; with none, it fails as ERROR_EXPANDING with an error broadcast that has
                // neither filename nor id.
                final Playlist stub = loadedPlaylist;
                if (stub != null)
                {
                    final String playlistId = stub.id;

                    // A missing resource id extra reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean save = false;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist later rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before any resources are read, so a cancel that came earlier ends
                    // the command here.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, stub.id);
                        return;
                    }
                    else if (stub != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // A new builder for every expand, kept in the field so that a cancel
                            // or onDestroy can reach it while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(stub.id, stub.name);
                            if (expander != null)
                            {
                                // The four arrays are read in full here and handed together to
                                // addTracks.
                                final String[] arrayOfFiles = resources.getStringArray(filesResId);
                                final String[] arrayOfTitles = resources.getStringArray(titlesResId);
                                final String[] arrayOfDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] arrayOfTrackTypes = resources.getStringArray(trackTypesResId);

                                expander.name = stub.name;
                                expander.name = stub.name;
                                expander.id = stub.id;
                                expander.description = stub.description;
                                playlist = expander
                                            .addTracks(arrayOfFiles, arrayOfTitles, arrayOfDescriptions, arrayOfTrackTypes)
                                            .build();
                            }
                        }
                     }

                    // A builder cancelled during addTracks or build takes precedence over any
                    // playlist it produced.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // do this before indicating expansion is complete
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the stub before the broadcast, so a
                            // lookup by id returns the full track list.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, so the status goes EXPANDED,
                        // then SAVING, then SAVED or ERROR_SAVING.
                        if (save)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is currently loaded; with none loaded this ends in
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL_PLAYLIST.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file was read without cancel or failure and is fresh
     * enough. Otherwise it returns null, with the status explaining why, except after cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistStore();
        if (playlistFile != null)
        {
            try
            {
                // Taken before the load, so the age is measured from when loading began.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled load sets no status here and returns null; onHandleIntent then
                // reports CANCELLED_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    final long age = now - playlistFile.lastModified;
                    // A file is stale only when maxAge is positive. For example, with maxAge
                    // 86400000 and lastModified 25 hours before now, age is 90000000, so the
                    // status is STALE. A negative age, meaning a timestamp later than now, is
                    // stale too.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistFile.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // do this before indicating load is complete
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistFile.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch has to come before the IOException one, since FileNotFoundException
                // is a subclass; a missing file gets NOT_FOUND rather than ERROR_LOADING.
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

    /**
     * Writes through a new store kept in playlistFile, which onDestroy leaves running while the
     * status is SAVING. Success broadcasts PLAYLIST_SAVED and returns early. A null playlist, a
     * null or empty filename, or an IOException all fall through to ERROR_SAVING and an error
     * broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistStore(playlist);
            if (playlistFile == null)
            {
                return;
            }
            try
            {
                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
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

    /**
     * Sets the field first, then writes the name with commit, which writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // make the current status available to other components
        SharedPreferences preferences =
                getSharedPreferences(PLAYLIST_MANAGER_NAME,
                        Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /* package */ static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Stays UNKNOWN when no status was ever stored; a stored name is mapped back with valueOf,
        // which throws if it is not a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(PLAYLIST_MANAGER_NAME,
                        Context.MODE_PRIVATE);
        if (preferences != null)
        {
            if (preferences.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(
                        preferences.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These helpers read the status persisted by setStatus, not the service's field, so any
     * component holding a context can ask about the service's progress.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Also true during the save that can follow an expand, since savePlaylist sets SAVING itself.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent aimed at this class with the load action and filename; the caller
     * still has to start it.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Radio264563_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means the saved playlist never goes stale.
        intent.putExtra(EXTRA_MAX_AGE, (long ) 0);
        return intent;
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null, so receivers must check whether they are present.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
           broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the prefix shared by all four action constants.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
}
