/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in the
 * status field and in private shared preferences, so other components can poll it through
 * getStatus. A finished load or expand becomes the static current playlist, which later EXPAND and
 * SAVE jobs read instead of taking a playlist in the intent. Cancellation arrives through
 * onStartCommand on the main thread and works by setting flags that the worker checks after each
 * long step.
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

public class Radio264585_PlaylistManager extends IntentService
{
    /**
     * Static so that the activity, AudioService and later service instances all see the same
     * playlist; only the loaded and expanded broadcasts replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy read or change state on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Replaced by each load and each save, so it refers to whichever of those jobs ran last.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Only ever set to true, so after one CANCEL every later job in this service instance reports
     * a cancelled status.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public Radio264585_PlaylistManager()
    {
        super("Radio264585_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left to finish, so a playlist file is not cut off partway through when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING && store != null)
        {
            if (store.isRunning() || store.isPending())
            {
                store.state = Playlist.PlaylistStore.LoaderState.STOPPED;
            }
        }

        if (builder != null)
        {
            if (builder.isRunning() || builder.isPending())
            {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL must act here rather than in onHandleIntent, because the worker thread is busy
        // with the job being cancelled and would only reach the CANCEL intent after that job ends.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (CANCEL.equals(action))
            {
                cancelled = true;

                if (store != null)
                {
                    store.state = Playlist.PlaylistStore.LoaderState.STOPPED;
                }

                if (builder != null)
                {
                    builder.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued; onHandleIntent ignores it when it comes up.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_KEY);
                // The default age limit is one day, 86,400,000 ms; createLoadIntent passes 0,
                // which turns the age check off.
                final long maxAgeMs = intent.getLongExtra(MAX_AGE_KEY, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMs);
                    // The load is reported as cancelled even if a playlist was read, so receivers
                    // never get a playlist that arrives after a cancel.
                    if (cancelled || (store != null && store.isCancelled())
                        || (builder != null && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        else
                        {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist from the last successful load or expand; without
                // one it goes straight to ERROR_EXPANDING.
                Playlist playlist = Radio264585_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    final String oldId = playlist.id;
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
                    final String filename = intent.getStringExtra(FILENAME_KEY);
                    // Save only when the caller asked for it and the filename is not empty; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(SAVE_KEY, false);
                    Playlist expanded;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        expanded = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }

                    // The builder may have been cancelled from the main thread while build was
                    // running, so this is checked after expandPlaylist returns.
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    }
                    else
                    {
                        if (expanded != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the playlist as it was before expansion;
                            // broadcastPlaylistExpanded then makes the expanded copy current.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(expanded);
                            if (save)
                            {
                                savePlaylist(expanded, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE.equals(action))
            {
                // Saves whatever playlist is current at the time this job runs, not when the
                // intent was sent.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio264585_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(FILENAME_KEY);
                savePlaylist(playlist, filename);
            }
            else if (CANCEL.equals(action))
            {
                // handled in onStartCommand
                ;
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is new enough; otherwise it returns null and
     * leaves the reason in status (STALE, NOT_FOUND, ERROR_LOADING, or LOADING when cancelled).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();
        if (store != null)
        {
            try
            {
                // Time is taken before the load, so a slow read does not add to the measured age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                long lastModified = 0;
                // A cancelled load leaves the status at LOADING and returns null.
                if (!store.isCancelled() && !store.hasFailed())
                {
                    lastModified = store.lastModified;
                    long age = (now - lastModified);
                    // With the one-day default, a file written 2 hours ago has age 7,200,000 ms
                    // and is FRESH; a timestamp in the future gives a negative age and counts as
                    // STALE unless the limit is 0 or less.
                    if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs))
                    {
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (store.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
        return playlist;
    }

    /**
     * Keeps the playlist's id, name, author, description, image and link and adds tracks from four
     * parallel string-array resources; the builder is stored in a field so onStartCommand and
     * onDestroy can cancel it.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId)
    {
        Playlist expanded = null;
        if (playlist != null)
        {
            Resources resources = getResources();
            if (resources != null)
            {
                builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                if (builder != null)
                {
                    final String[] allFiles = resources.getStringArray(filesResId);
                    final String[] allTitles = resources.getStringArray(titlesResId);
                    final String[] allDescriptions = resources.getStringArray(descriptionsResId);
                    final String[] allTrackTypes = resources.getStringArray(trackTypesResId);
                    Playlist.PlaylistBuilder playlistBuilder = builder;
                    playlistBuilder.author = playlist.author;
                    playlistBuilder.description = playlist.description;
                    playlistBuilder.imageUrl = playlist.imageUrl;
                    playlistBuilder.link = playlist.link;
                    expanded = playlistBuilder
                        .addTracks(allFiles, allTitles, allDescriptions, allTrackTypes).build();
                }
            }
        }

        return expanded;
    }

    /**
     * Reports ERROR_SAVING and an error broadcast whenever the playlist is null, the filename is
     * null or empty, or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Set here as well as in onHandleIntent because the EXPAND path calls this method
            // without passing through the SAVE case.
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(playlist);
            if (store == null)
            {
                return;
            }
            try
            {
                store.save(this, filename);
                // The flag is cleared only after the write returns, so an IOException leaves it
                // true and leads to the error report below.
                error = false;
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(SAVED_BROADCAST);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_KEY, filename);
                broadcaster.sendBroadcast(intent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preference are both updated; commit writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
            Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF_KEY))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY,
                PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading, and in isSaving below also as saving, because an expand can be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Age limit 0 makes the job accept the saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(LOAD, null, context, Radio264585_PlaylistManager.class);
        intent.putExtra(FILENAME_KEY, filename);
        intent.putExtra(MAX_AGE_KEY, 0L);
        return intent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist get the new one.
            Radio264585_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(FILENAME_KEY, filename);
            intent.putExtra(PLAYLIST_ID_KEY, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left behind, which tells receivers why nothing loaded.
        intent.putExtra(STATUS_KEY, status.name());
        intent.putExtra(FILENAME_KEY, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Radio264585_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(PLAYLIST_ID_KEY, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The status extra is the most recent status set; the filename and playlist id extras are left
     * out when they are null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_KEY, status.name());
        if (filename != null)
        {
            intent.putExtra(FILENAME_KEY, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(PLAYLIST_ID_KEY, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Receivers can build the broadcast action names from this prefix to register their filters.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev483435.app1047550.Radio264585.PlaylistManager.";
    /**
     * Extra keys use a different prefix from actions and broadcasts, so they cannot be built from
     * getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev483435.app1047550.PlaylistManager.";
    private static final String LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String PLAYLIST_ID_KEY = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String STATUS_KEY = EXTRA_PREFIX + "extra.STATUS";
    private static final String FILENAME_KEY = EXTRA_PREFIX + "extra.FILENAME";
    private static final String MAX_AGE_KEY = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_KEY = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_KEY = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_KEY = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_KEY = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_KEY = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev483435.app1047550.Radio264585.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";
}
