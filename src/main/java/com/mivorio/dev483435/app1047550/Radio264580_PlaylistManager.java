/*
 * Runs playlist loading, expansion and saving as an IntentService and reports each outcome to
 * in-app receivers through local broadcasts. Requests arrive as intents carrying an action string.
 * onStartCommand reacts to cancel requests at once, while onHandleIntent processes the other
 * actions one at a time on the service's worker thread. The static sharedPlaylist passes work
 * between the steps: a load stores it, an expand reads it and replaces it with the expanded
 * result, and a save writes whichever playlist it holds, so the expected order is load, then
 * expand, then save. Each status change is kept in a volatile field and also persisted to
 * SharedPreferences, so other components can query it through getStatus and the is* helpers.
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

public class Radio264580_PlaylistManager extends IntentService {

    public static String getActionPrefix() { return "com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager."; }

    private static final String ACTION_LOAD = "com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast goes through LocalBroadcastManager, so it reaches only receivers registered
     * in this app's process. Receivers read EXTRA_STATUS, EXTRA_FILENAME and EXTRA_PLAYLIST_ID
     * from these intents.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS";

    /**
     * Casting the first factor to long makes the whole product long arithmetic: 24 * 60 * 60 *
     * 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (long) 24 * 60 * 60 * 1000; // 24 hours

    /**
     * The fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread by a cancel request and checked by the worker during load and expand.
     */
    private volatile boolean cancelled;

    // shared playlist

    private static Playlist sharedPlaylist;

    /**
     * The field is static, so the playlist outlives this service instance and stays visible to the
     * rest of the package between requests. Access is not synchronized.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    // service overrides

    public Radio264580_PlaylistManager() {
        super("Radio264580_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, so every broadcast sent from onHandleIntent
        // has a manager to use.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is still pending or running is stopped, except while saving, so a save in
        // progress is allowed to finish writing. A running expander is cancelled regardless of
        // status.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistStore.LoaderState.STOPPED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. A cancel handled only in
        // onHandleIntent would wait until the current job finished, so it takes effect here
        // instead.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.LoaderState.STOPPED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still goes to super and is queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the 24-hour default applies. createLoadIntent passes
                // 0, which makes loadPlaylist accept a file of any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // If we have no file name, we can't load it.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null name produces an error broadcast with no filename extra, because
                    // broadcastError skips null values.
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAge);

                // Report a cancelled load with an explicit cancelled status.

                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {

                    // Share the loaded playlist and pass its id to any
                    // BROADCAST_PLAYLIST_LOADED receivers.

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so a receiver that calls
                        // getSharedPlaylist on receipt gets it. The status stays FRESH, as set by
                        // loadPlaylist.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }

                // Let receiver know playlist wasn't loaded.

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever the last load or expand left in the shared slot.
                final Playlist sourcePlaylist = getSharedPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, (String) null);
                    return;
                }
                String id = sourcePlaylist.id;
                Playlist playlist = null;

                // Expand playlist tracks into files.
                // PlaylistBuilder addTracks does the actual expansion process.

                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save after expanding happens only when it was requested and the name is not
                // empty. A null name passes this check, but savePlaylist then rejects it and
                // reports ERROR_SAVING.
                final boolean collate = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is stored in the field so that a cancel request or onDestroy
                        // can call cancel on it while addTracks is running. It copies the source's
                        // metadata, and addTracks supplies the new tracks.
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            expander.source = sourcePlaylist.source;
                            expander.flags = sourcePlaylist.flags;
                            expander.author = sourcePlaylist.author;
                            expander.description = sourcePlaylist.description;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled expansion is reported with an explicit cancelled status.

                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                // An expanded playlist means everything went OK.

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the source playlist, not the newly built one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    // If we have a playlist, send a broadcast to the receiver

                    if (playlist != null) {

                        // Send a broadcast to a receiver with an intent to let it know that the
                        // playlist has expanded.

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one, so a later ACTION_SAVE
                        // writes the expanded version.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // If a save after expanding was requested, start the save.

                    if (collate) {
                        // The save runs in this same worker call, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null shared playlist or a missing file name ends in ERROR_SAVING inside
                // savePlaylist.
                final Playlist playlist = getSharedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand, so there is nothing left to do here.
                return;
            }
        }
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough; otherwise it returns null
     * and leaves the reason in status. Example: with maxAge 86,400,000 and a file last modified
     * 90,000,000 ms ago, ppAge exceeds maxAge, so the status becomes STALE and the result is null.
     * A negative age is also treated as stale unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {

        // The store is kept in the field so that onStartCommand and onDestroy can stop it during
        // the load.
        playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {

                // Load the playlist file.

                final long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                // If the store was cancelled without failing, no status is set here and it stays
                // LOADING. The caller's cancel check then reports it.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

                    // If the playlist is newer than our maximum age, load it.

                    final long ppAge = now - playlistStore.lastModified;
                    if (maxAge <= 0 || ppAge >= 0 && ppAge <= maxAge) {
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success the method returns early. Any other path, including a null playlist, a null or
     * empty name, or a failed write, ends with ERROR_SAVING and an error broadcast that carries
     * the file name.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field means onDestroy sees the saving store, and onDestroy skips
            // stopping it while the status is SAVING.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException iox) {
                iox.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a component that calls getStatus right after this returns
     * sees the new value. The blocking write runs on whichever thread calls setStatus, which here
     * is the worker.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs =
                getSharedPreferences("com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
                context.getSharedPreferences("com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status =
                    PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the staleness check, so loadPlaylist reports any successfully read
     * file as FRESH.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio264580_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // load it whatever its age
        return loadIntent;
    }

    /**
     * The status extra is read from the field at send time, so callers must call setStatus before
     * this.
     */
    private void broadcastError(final String fileName, final String id) {

        // Send a broadcast to a receiver with an intent to let it know about the
        // error status.

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);

    }
}
