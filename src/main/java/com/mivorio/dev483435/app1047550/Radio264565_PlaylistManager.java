/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome by local broadcast and recording a status both in a field and in private
 * SharedPreferences. onHandleIntent dispatches by action: LOAD reads a stored playlist through
 * Playlist.PlaylistStore and checks its age, EXPAND builds a playlist from string-array resources
 * with Playlist.PlaylistBuilder starting from the static currentPlaylist, and SAVE writes
 * currentPlaylist to a file. A successful load or expand replaces currentPlaylist, so a later save
 * writes whatever was last loaded or expanded. CANCEL is acted on in onStartCommand, which stops
 * the running loader or expander through shared volatile fields, and the static getStatus helpers
 * read the stored status so callers need no service instance.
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

public class Radio264565_PlaylistManager extends IntentService{

    /**
     * The action and broadcast names below start with this prefix; the extra keys use a different
     * one.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev483435.app1047550.Radio264565.PlaylistManager.";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev483435.app1047550.Radio264565.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev483435.app1047550.Radio264565.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev483435.app1047550.Radio264565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev483435.app1047550.Radio264565.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev483435.app1047550.Radio264565.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_LOAD = "com.mivorio.dev483435.app1047550.Radio264565.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev483435.app1047550.Radio264565.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev483435.app1047550.Radio264565.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev483435.app1047550.Radio264565.PlaylistManager.action.CANCEL";

    /**
     * Resource ids of the four string arrays that EXPAND turns into tracks; each reads as 0 when
     * the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read in onDestroy and onStartCommand on the main thread,
     * hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the store for a load and is replaced by a new store wrapping the playlist during a
     * save, so onDestroy checks status to tell the two apart.
     */
    private volatile Playlist.PlaylistStore loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a CANCEL intent on the main thread and polled by the worker thread after loading or
     * before expanding.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives each service instance and is reachable from the static accessors;
     * broadcastLoaded and broadcastExpanded replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio264565_PlaylistManager() {
        super("Radio264565_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio264565_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish; only a pending or running load is stopped, by
        // setting the store's state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
            }
        }

        // The expander is cancelled whatever the status, since a partly built playlist is of no
        // use.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * CANCEL is acted on here because onStartCommand runs on the main thread at once, whereas
     * onHandleIntent would only reach it after the current work item. The intent is still passed
     * to super, so it is queued and later met by the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, 86,400,000 ms, when the extra is absent; createLoadIntent
                // passes 0, which turns the age check off.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000 /* 1 day */);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked only after loadPlaylist returns, so a cancelled load
                    // sends ERROR with status CANCELLED_LOADING and the filename even if a
                    // playlist was built.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                    } else {
                        // A null playlist leaves the reason in status (NOT_FOUND, STALE or
                        // ERROR_LOADING), so the NOT_LOADED broadcast carries it; read failures
                        // land here rather than in BROADCAST_ERROR.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename never reaches the store and is reported as
                    // ERROR_LOADING with BROADCAST_ERROR.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // currentPlaylist is read once, so a playlist loaded concurrently does not change
                // the source partway through this expansion.
                Playlist playlist = null, source = currentPlaylist;
                String sourceId = null, outputFilename = null;

                if (source != null) {
                    sourceId = source.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    outputFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(outputFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the source's id and name, and the next lines copy
                            // its source and flags, so the expanded playlist carries the same
                            // identity.
                            expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (expander != null) {
                                // All four ids must name existing string-array resources, because
                                // getStringArray throws Resources.NotFoundException for an unknown
                                // id such as the default 0.
                                String[] files = res.getStringArray(filesResId),
                                        titles = res.getStringArray(titlesResId),
                                        descriptions = res.getStringArray(descriptionsResId),
                                        trackTypes = res.getStringArray(trackTypesResId);
                                expander.source = source.source;
                                expander.flags = source.flags;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a CANCEL that arrived while addTracks or build was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                        return;
                    }

                    // On success the order is: status EXPANDED, AudioService told about the source
                    // playlist, broadcast (which also makes the result current), then the optional
                    // save, so listeners hear of the expansion before any SAVED or save-error
                    // broadcast.
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(source);
                        broadcastExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, outputFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the store loaded without being cancelled or failing and the
     * file's age is within maxAgeMilliSecs; otherwise it returns null and leaves the reason in
     * status. The clock is read before loading, so time spent reading does not add to the age.
     * Example: maxAge 86,400,000 and lastModified two days back gives age 172,800,000, which is
     * above the limit, so the status becomes STALE and null is returned. A negative age, from a
     * modification time in the future, is also STALE unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        loader = new Playlist.PlaylistStore();
        Playlist playlist = null;

        if (loader != null) {
            try {
                long currentMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled store that has not failed falls through both branches, leaving
                // status at LOADING; onHandleIntent then detects the cancel itself.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentMilliSecs - loader.lastModified;
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every exit except a successful save ends in ERROR_SAVING and BROADCAST_ERROR, including a
     * null playlist and a null or empty filename; the filename is added to the broadcast only when
     * it is non-null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    // Returning here skips the shared error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so once this returns a getStatus call from any context sees the
     * new value; broadcastError reads the field, so status must be set before it is called.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev483435.app1047550.Radio264565.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet, for example before the service has handled
     * its first intent.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev483435.app1047550.Radio264565.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the stored file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio264565_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * currentPlaylist is replaced before sending, so a receiver calling getCurrentPlaylist gets
     * this playlist.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is the current field value, so each call site sets the final status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String sourceId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (sourceId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sourceId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
