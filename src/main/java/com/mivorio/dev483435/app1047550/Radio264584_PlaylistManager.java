/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A load reads a stored playlist through
 * Playlist.PlaylistStore and rejects it as stale when it is older than a maximum age. An expand
 * rebuilds the current playlist with tracks taken from four string-array resources, and a save
 * writes the current playlist to a named file. The static current playlist links these steps: a
 * load or an expand replaces it, and an expand or a save starts from it. Each load, expand and
 * save records its PlaylistStatus in SharedPreferences, where the static status queries read it,
 * and an ACTION_CANCEL intent is caught on the main thread to stop the running store or builder.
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

/**
 * Radio264584_PlaylistManager
 *
 * Loads, expands and saves a Playlist.
 */
public class Radio264584_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; an expand or a save needs it to be set first,
     * for example by a successful load.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcastManager = null;

    /**
     * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread. loader holds the store of the latest load or save,
     * and expander holds the builder of the latest expansion.
     */
    private volatile Playlist.PlaylistStore loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never cleared, so once it is set, every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every outcome broadcast, errors included, goes through this local manager, so only
        // receivers in this app's process get it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any load in progress (but not saving!) and any expansion in progress.
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist reuses the loader field, so the SAVING check is what leaves a save's
            // store alone; only a pending or running store is marked STOPPED.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here on the main thread rather than queued, since a queued cancel would run
            // only after the work it should stop had finished.
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Once the service stops, onDestroy also cancels any builder or store still
                // pending.
                stopSelf();
            }
        }
        // The cancel intent is still queued as usual; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
     * however old it is.
     */
    static Intent createLoadIntent(Context ctx, String fn) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio264584_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fn);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Creates a PlaylistManager.
     */
    public Radio264584_PlaylistManager() {
        super("Radio264584_PlaylistManager");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is one day: 1000 * 60 * 60 * 24 = 86,400,000
                // ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked before the result, so a cancel from any source wins even when a
                    // playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist sees it.
                            Radio264584_PlaylistManager.setCurrentPlaylist(playlist);
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
                        // which is also used when the store reported failure.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String currentPlaylistId = null;
                if (p != null) {
                    currentPlaylistId = p.id;
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, (String) null);
                    return;
                }
                // 0 is not a valid resource id, so each of the four extras must name a
                // string-array resource; otherwise getStringArray throws
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Only an empty filename suppresses saving here; a null one reaches savePlaylist,
                // which reports ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if (p != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The builder keeps the playlist's id and name, and below its image URL,
                        // genre and link; only the tracks come from the resources.
                        expander = new Playlist.PlaylistBuilder(p.id, p.name);
                        if (expander != null) {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            expander.imageUrl = p.imageUrl;
                            expander.genre = p.genre;
                            expander.link = p.link;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The builder's cancellation is checked first, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio264584_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // Save it as well?
                    if (saveAfterExpanding) {
                        // The save runs in this same worker call, after the expanded broadcast,
                        // and sends its own SAVED or error broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current, which may be null; savePlaylist reports that
                // as ERROR_SAVING.
                Playlist p = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Cancelled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without cancellation or failure and is fresh;
     * otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before reading, so a slow load does not make the file look
                // older.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The value is the file's age in ms. Example: a max age of 86,400,000 and a
                    // file modified 90,000,000 ms ago gives 90,000,000 > 86,400,000, so the status
                    // is STALE and no playlist is made. A negative age, from a modification time
                    // after now, is also STALE.
                    long timeUntilStale = now - loader.lastModified;
                    if (maxAgeMillis > 0 && (timeUntilStale < 0 || timeUntilStale > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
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
     * Needs a non-null playlist and a non-empty filename; otherwise ERROR_SAVING is broadcast and
     * nothing is written.
     */
    private void savePlaylist(Playlist p, String fn) {
        if (p == null || fn == null || "".equals(fn)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fn, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Save to file.
        loader = new Playlist.PlaylistStore(p);
        try {
            if (loader != null) {
                loader.save(this, fn);
                // SAVED and its broadcast follow only when save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, fn);
                broadcastManager.sendBroadcast(i);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fn, null);
        }
    }

    /**
     * Updates the in-memory status and persists its name. commit writes before returning, so a
     * later getStatus reads the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status rather than a service field, so it also works while the service
     * is not running. It returns UNKNOWN when nothing is stored, and valueOf maps the stored enum
     * name back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_PLAYLIST_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * isBusy covers loading and expanding, and isWorking below covers saving and expanding, so
     * expanding counts as both.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isWorking(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * The error carries the current status, so setStatus must run first. The filename and id are
     * added only when they are non-null.
     */
    private void broadcastError(String fn, String pid) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fn != null) {
            i.putExtra(EXTRA_FILENAME, fn);
        }
        if (pid != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, pid);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Lets callers build the same action and broadcast names.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    // Settings
    public static final String PREFS_NAME = "com.mivorio.dev483435.app1047550.Radio264584.PlaylistManager";
    /**
     * Key under which setStatus stores the status name in the PREFS_NAME preferences.
     */
    public static final String PREFS_PLAYLIST_STATUS = "STATUS";

    // Actions
    public static final String ACTION_PREFIX = "com.mivorio.dev483435.app1047550.Radio264584.PlaylistManager.";
    /**
     * Matched in onHandleIntent; ACTION_CANCEL takes effect in onStartCommand only.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Intent extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read as a long; a value of 0 or less turns off the staleness check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the filename extra is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() on error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
}
