/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a stored playlist through a
 * PlaylistStore, rejects it as stale when it is older than the requested age, and on success makes
 * it the shared static current playlist. An expand rebuilds that current playlist with tracks from
 * four string-array resources and can then save it, while a save writes the current playlist to a
 * file. Each step records a PlaylistStatus both in a volatile field and in shared preferences, so
 * other components can query progress through the static status helpers. Cancel requests are
 * caught in onStartCommand on the main thread, so they flag the running loader or expander without
 * waiting behind queued requests.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a background
 * thread. Broadcasts intents which notify the application when a playlist has been loaded,
 * expanded or saved, or when an error occurred.
 */
public class Radio264572_PlaylistManager extends IntentService {
    /**
     * Last value passed to setStatus. It is volatile because the worker thread writes it while
     * onDestroy reads it on the main thread, and broadcastError copies its name into every error
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREFS_STATUS_KEY = "STATUS";

    private static final String ACTION_BASE = "com.mivorio.dev483435.app1047550.Radio264572.PlaylistManager";
    private static final String PREFS_FILE = ACTION_BASE;
    private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";

    /**
     * Extra keys use a shorter prefix than the action and broadcast names, so receivers must use
     * these constants rather than getActionPrefix.
     */
    private static final String EXTRA_BASE = "com.mivorio.dev483435.app1047550.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";

    private static final String BROADCAST_BASE = ACTION_BASE + ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";

    /**
     * Store for the latest load or save, replaced by each call to loadPlaylist or savePlaylist and
     * set to STOPPED from the main thread on cancel or destroy.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Set by a cancel intent and never reset in this class, so every later load or expand handled
     * by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static so the playlist outlives the service instance; a successful load or expand replaces
     * it, and expand and save both read it.
     */
    private static Playlist currentPlaylist;

    public Radio264572_PlaylistManager() {
        super("Radio264572_PlaylistManager");
    }

    /**
     * Lets other components supply the playlist that a later expand or save works on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio264572_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* (non-Javadoc)
      * @see android.app.Service#onCreate()
      */
    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
      * @see android.app.Service#onDestroy()
      */
    @Override
    public void onDestroy() {
        // While saving, the store is left running so the write is not cut short; the expander
        // below is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            // Stop a running load or save, unless the current status is SAVING.
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
                loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /* (non-Javadoc)
      * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
      */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Handled here because onStartCommand runs on the main thread as soon as the intent
            // arrives, whereas onHandleIntent only gets it after the work ahead of it in the
            // queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the stop logic for any
                // pending store or expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /* (non-Javadoc)
      * @see android.app.IntentService#onHandleIntent(android.content.Intent)
      */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;


        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms;
            // createLoadIntent sends 0 instead, which turns the age check off.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if ((fileName == null) || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);

                return;
            }

            Playlist playlist = loadPlaylist(fileName, maxAge);

            // Cancellation is checked after the load returns and wins over its result, so even a
            // loaded playlist is dropped; an earlier expander that reports cancelled also marks
            // this load cancelled.
            if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, fileName);

                broadcastManager.sendBroadcast(broadcast);
            } else if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before broadcasting so receivers can fetch the playlist through
                // getCurrentPlaylist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(broadcast);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Local copy, so a setCurrentPlaylist call from another thread cannot swap the
            // playlist midway through expansion.
            Playlist current = currentPlaylist;
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;
            }
            String lastLoadedPlaylistId = current.id;

            // Each id names a string-array resource; the four arrays are passed together to
            // addTracks.
            int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name passes this test; savePlaylist then rejects it, so null with the
            // flag true ends in ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else if (current != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field so a cancel on the main thread can reach it; the id and
                    // name, and the metadata copied below, keep the expanded playlist's identity.
                    expander = new Playlist.PlaylistBuilder(current.id, current.name);
                    if (expander != null) {
                        String[] audioUrls = resources.getStringArray(fileResId);
                        String[] titles = resources.getStringArray(titleResId);
                        String[] descriptions = resources.getStringArray(descResId);
                        String[] trackTypes = resources.getStringArray(trackTypeResId);

                        Playlist.PlaylistBuilder builder = expander;
                        builder.author = current.author;
                        builder.url = current.url;
                        builder.category = current.category;
                        builder.imageUrl = current.imageUrl;
                        playlist = builder.addTracks(audioUrls, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // Cancellation through the builder takes precedence over a built playlist.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, lastLoadedPlaylistId);
            } else if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, lastLoadedPlaylistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the playlist as it was before expansion, since
                // currentPlaylist is only replaced below.
                AudioService.onPlaylistExpanded(current);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(broadcast);

                // Saving follows the expanded broadcast, so the status moves from EXPANDED to
                // SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(playlist, fileName);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null current playlist makes savePlaylist report ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String fileName = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // this is handled by onStartCommand.
        }
    }

    /**
     * Returns the playlist only when the store loaded it without failure or cancellation and it
     * passed the age check; otherwise returns null with the status explaining why.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        loader = new Playlist.PlaylistStore();
        if (loader == null)
            return null;

        Playlist playlist = null;
        try {
            // Taken before loading, so age is measured from the start of the request.
            long timeStamp = System.currentTimeMillis();
            loader.load(this, fileName);

            // On failure the status becomes ERROR_LOADING, on cancel it stays LOADING, and null is returned.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                long age = timeStamp - loader.lastModified;
                // With maxAge 86,400,000 and a file last modified 25 hours earlier, age is
                // 90,000,000, which exceeds maxAge, so the result is STALE and null; a negative
                // age, from a modification time in the future, is also stale.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Only a fresh playlist is reported to AudioService.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so this handler must come before
            // the general one.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips straight to the error report at the
        // end.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            // Assigning the store to loader lets a cancel reach the save; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);

                broadcastManager.sendBroadcast(intent);

                // Returning here skips the error report below, which is reached only after bad
                // input or an IOException.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // commit writes synchronously, so a getStatus call made right after sees the new value.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get the previously saved status.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREFS_STATUS_KEY))) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the persisted status rather than the field, so callers need only a
     * context, not the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 fails the maxAge > 0 test in loadPlaylist, so any existing file is accepted
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio264572_PlaylistManager.class);
        intent.putExtra(Radio264572_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * The current status name is always included; a null file name or playlist id leaves that
     * extra out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast names are built on ACTION_BASE too, so every action and broadcast name starts with
     * this prefix.
     */
    public static String getActionPrefix() {
        return Radio264572_PlaylistManager.ACTION_BASE + ".";
    }

}
