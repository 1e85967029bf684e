/*
 * Runs playlist jobs one at a time on a worker thread as an IntentService: it loads a stored
 * playlist from a file, expands the currently loaded playlist with track arrays read from
 * resources, and saves a playlist back to a file. Each job records its progress in a volatile
 * status field, and setStatus also writes it to private shared preferences, so other components
 * can poll it through getStatus and the is helpers without binding. Results go out as local
 * broadcasts. The last loaded or expanded playlist is kept in a static field that the expand and
 * save jobs read, so a successful load or a setLoadedPlaylist call must come before them. A cancel
 * intent is handled in onStartCommand and stops the loader or builder that is running.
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

public class Radio264568_PlaylistManager extends IntentService {

    /**
     * Set in onCreate and used by every broadcast send, which is safe because the service
     * lifecycle runs onCreate before any onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    public Radio264568_PlaylistManager() {
        super("Radio264568_PlaylistManager");
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * its name is also the EXTRA_STATUS value in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PREFS_NAME =
            "com.mivorio.dev483435.app1047550.Radio264568.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * getActionPrefix only returns a literal, so calling it from these static initializers works
     * whatever their declaration order.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Public so that receivers can register for them; every broadcast also carries
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    public static String getActionPrefix() {
        return "com.mivorio.dev483435.app1047550.Radio264568.PlaylistManager.";
    }

    /**
     * Extra keys use a shorter prefix than the action strings, so receivers must read them with
     * these exact values.
     */
    private static final String EXTRA_STATUS =
            "com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These hold the most recent job's loader or builder, even after that job ends; onStartCommand
     * and onDestroy read them on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistStore fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance for as long as the process lives and is shared
     * with package code through the two accessors.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store doing a save is left running so the write is not cut short; only a load or a
        // build in progress is stopped here.
        if (status != PlaylistStatus.SAVING &&
                fileLoader != null &&
                (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent is delivered, before IntentService
        // queues it, so cancelling reaches a job that is running instead of waiting behind it; the
        // intent is still queued and ignored later.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 1000*60*60*24 = 86,400,000 ms, one day; createLoadIntent passes 0
            // instead, which skips the age check in loadPlaylist.
            final long maxAgeInMillis =
                    intent.getLongExtra(
                            EXTRA_MAX_AGE_MILLISECS,
                            1000 * 60 * 60 * 24);

            // Check internal storage if it exists and is not too old
            Playlist playlist = null;
            String playlistId = null;
            // A null or empty filename ends the job with ERROR_LOADING; an empty name is still put
            // in the error broadcast, a null one is not.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeInMillis);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // If cancelled, exit now
            if (cancelled ||
                    (fileLoader != null &&
                            fileLoader.isCancelled()) ||
                    (expander != null &&
                            expander.isCancelled())) {
                // Taken when the cancel flag is set, the loader reports cancellation, or a builder
                // left over from an earlier expand does; the loaded playlist is then dropped,
                // though loadPlaylist may already have passed it to AudioService.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                playlistId = playlist.id;

                if (playlist != null) {
                    Intent bi = new Intent();
                    bi.setAction(BROADCAST_PLAYLIST_LOADED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so that a receiver calling getLoadedPlaylist
                    // sees the new playlist.
                    loadedPlaylist = playlist;
                    bi.putExtra(EXTRA_FILENAME, filename);
                    bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                    broadcaster.sendBroadcast(bi);
                }

            } else {
                // Broadcast that the playlist was not loaded
                Intent bi = new Intent();
                // The status set by loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING, tells
                // receivers why nothing was loaded.
                bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bi.addCategory(Intent.CATEGORY_DEFAULT);
                bi.putExtra(EXTRA_STATUS, status.name());
                bi.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(bi);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so a setLoadedPlaylist call made during the job cannot change
            // the header being expanded.
            final Playlist headerPlaylist = loadedPlaylist;
            Playlist expandedPlaylist = null;
            String playlistId = null;
            if (headerPlaylist != null) {
                playlistId = headerPlaylist.id;

                // Expand audio extras
                final int filesResId =
                        intent.getIntExtra(
                                EXTRA_FILES_RES_ID,
                                0);
                // Each of these ids names a string array in resources, and addTracks receives the
                // four arrays side by side.
                final int titlesResId =
                        intent.getIntExtra(
                                EXTRA_TITLES_RES_ID,
                                0);
                final int descriptionsResId =
                        intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID,
                                0);
                final int trackTypesResId =
                        intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID,
                                0);
                final String filenameToSave =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename that is not empty; a null filename passes
                // this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (
                                !"".equals(filenameToSave)
                        )
                                &&
                                intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING,
                                        false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, headerPlaylist.id);
                    return;
                } else {
                    if (headerPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field rather than a local so that a cancel intent on the
                            // main thread can reach the builder while addTracks and build run.
                            expander =
                                    new Playlist.PlaylistBuilder(
                                            headerPlaylist.id,
                                            headerPlaylist.name);
                            if (expander != null) {
                                final String[] files =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // The builder constructor takes only id and name, so the other
                                // header metadata is copied across by hand.
                                expander.author = headerPlaylist.author;
                                expander.genre = headerPlaylist.genre;
                                expander.imageUrl = headerPlaylist.imageUrl;
                                expandedPlaylist =
                                        expander
                                                .addTracks(
                                                        files,
                                                        titles,
                                                        descriptions,
                                                        trackTypes)
                                                .build();
                            }
                        }
                    }
                }
                // Checked after build, so a cancel that lands during building is reported as
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the broadcast is sent and
                    // before loadedPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent bi = new Intent();
                        bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bi.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist means a later SAVE job writes the expanded
                        // tracks rather than the header.
                        loadedPlaylist = expandedPlaylist;
                        bi.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(bi);
                    }
                    // The save runs inside this same job after the EXPANDED broadcast, so the
                    // status moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filenameToSave);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Reached when nothing has been loaded yet, so there is no header to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever is in the shared field; a null playlist or a missing filename ends
            // with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(
                    loadedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Do nothing, handled in onStartCommand()
        }
    }

    /**
     * Returns a playlist only when the load succeeds, is not cancelled and passes the age check;
     * otherwise it returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist result = null;
        final long now = System.currentTimeMillis();

        // Load playlist
        fileLoader = new Playlist.PlaylistStore();
        if (fileLoader != null) {
            try {
                fileLoader.load(this, filename);
                if (fileLoader.isCancelled()) {
                    // Do nothing (stopped)
                } else {
                    if (!fileLoader.hasFailed()) {
                        // Example: a file modified two hours ago with the one-day default gives
                        // 7,200,000 ms, which is within 86,400,000, so it is fresh; a negative
                        // age, from a timestamp in the future, counts as stale; a max age of 0
                        // accepts any age.
                        final long storeAge =
                                now - fileLoader.lastModified;
                        if (maxAgeInMillis > 0 &&
                                (storeAge < 0 ||
                                        storeAge > maxAgeInMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            result = fileLoader.createPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told here, before onHandleIntent makes its own
                            // cancellation check.
                            AudioService.onPlaylistLoaded(result);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // File not found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Miscellaneous I/O error
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Success returns early after the SAVED broadcast; invalid input or an IOException falls
     * through to the shared ERROR_SAVING path below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new store replaces fileLoader, and because status is SAVING, onDestroy leaves it
            // alone.
            fileLoader = new Playlist.PlaylistStore(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent bi = new Intent();
                    bi.setAction(BROADCAST_PLAYLIST_SAVED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(bi);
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
     * commit writes synchronously, so once this returns getStatus in other components reads the
     * new value; it is called on the worker thread, where blocking is acceptable.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor =
                    settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; valueOf throws IllegalArgumentException
     * if the stored text is not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                result =
                        PlaylistStatus.valueOf(
                                settings.getString(
                                        PREF_STATUS,
                                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * These helpers read the persisted value, so they report the last status written even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit intent aimed at this service, so it is delivered without any intent
     * filter.
     */
    static Intent createLoadIntent(
            Context context,
            String filename) {

        Intent intent =
                new Intent(
                        ACTION_LOAD,
                        null,
                        context,
                        Radio264568_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of zero disables the age check
        intent.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L);

        return intent;
    }

    /**
     * The current status name is always included; filename and playlist id are added only when not
     * null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bi.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bi);
    }

}
