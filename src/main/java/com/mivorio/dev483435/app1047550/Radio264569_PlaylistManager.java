/*
 * Loads a playlist from a file, builds an expanded playlist from the current one plus string-array
 * resources, and saves a playlist to a file, handling one queued intent at a time on the
 * IntentService worker thread. Each step records a status in a volatile field and also commits it
 * to private shared preferences, so other components can poll it through readStatus and the is...
 * helpers. Results go out as local broadcasts, and a loaded or expanded playlist becomes the
 * static current playlist, which EXPAND uses as its seed and SAVE writes out. A CANCEL intent is
 * caught in onStartCommand on the main thread, so it can stop the running store or builder without
 * waiting in the queue.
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

public class Radio264569_PlaylistManager extends IntentService {

    public Radio264569_PlaylistManager() {
        super("Radio264569_PlaylistManager");
        // The status stays UNKNOWN until the first handled intent sets it.
        status = PlaylistStatus.UNKNOWN;
    }

    //==============================================================================================
    // Broadcasts
    //==============================================================================================
    private LocalBroadcastManager           broadcaster;
    /**
     * The prefix ends with a dot so each action suffix appends directly.
     */
    private static final String             ACTION_PREFIX               = "com.mivorio.dev483435.app1047550.Radio264569" + ".PlaylistManager.";
    public  static final String             ACTION_CANCEL               = ACTION_PREFIX + "action.CANCEL";
    private static final String             ACTION_LOAD                 = ACTION_PREFIX + "action.LOAD";
    private static final String             ACTION_EXPAND               = ACTION_PREFIX + "action.EXPAND";
    private static final String             ACTION_SAVE                 = ACTION_PREFIX + "action.SAVE";

    private static final String             BROADCAST_PREFIX            = "com.mivorio.dev483435.app1047550.Radio264569" + ".PlaylistManager.broadcast.";
    public  static final String             BROADCAST_PLAYLIST_LOADED   = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public  static final String             BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public  static final String             BROADCAST_PLAYLIST_SAVED    = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public  static final String             BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public  static final String             BROADCAST_ERROR             = BROADCAST_PREFIX + "ERROR";

    // Extras use a prefix without the radio component
    private static final String             EXTRA_PREFIX                = "com.mivorio.dev483435.app1047550.PlaylistManager.";
    public  static final String             EXTRA_STATUS                = EXTRA_PREFIX + "extra.STATUS";
    public  static final String             EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public  static final String             EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public  static final String             EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public  static final String             EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public  static final String             EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public  static final String             EXTRA_FILENAME              = EXTRA_PREFIX + "extra.FILENAME";
    public  static final String             EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public  static final String             EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    //==============================================================================================
    // Status
    //==============================================================================================
    private volatile PlaylistStatus         status;
    /**
     * Dropping the trailing dot of ACTION_PREFIX gives the preferences file name, e.g.
     * "...Radio264569.PlaylistManager".
     */
    private static final String             PLAYLIST_MANAGER_SETTINGS   = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String             STATUS_SETTING              = "STATUS";

    //==============================================================================================
    // Tasks
    //==============================================================================================
    private volatile Playlist.PlaylistStore   loader;
    /**
     * The worker thread writes these fields and the main thread reads them in onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent on the main thread and read by the worker after a load and before an
     * expansion.
     */
    private volatile boolean                cancelled;

    //==============================================================================================
    // The current Playlist
    //==============================================================================================
    private static Playlist                 currentPlaylist;

    /**
     * The field is static, so every instance of the service and every caller share one current
     * playlist.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    //==============================================================================================
    // Start with the IntentService
    //==============================================================================================
    @Override
    public void onCreate() {
        super.onCreate();

        // Each broadcast method uses this manager, so it must exist before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the store that is writing the file, so it is left
        // running and only a load is stopped.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
        }

        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL can stop work
        // already in progress on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued, where onHandleIntent matches no action and ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first so isLoadingOrExpanding reports it while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An empty filename is still put in the error broadcast; a null one is left out by
                // broadcastError.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String)null);
				}
                else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns because the flag or the store
                    // can be stopped from the main thread mid-load.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String)null);
					}
                    else if(playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
                    else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The seed is whatever the last load or expansion made current.
                final Playlist seed = Radio264569_PlaylistManager.getCurrentPlaylist();
                if(seed == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, (String)null);
                }
                else {
                Playlist playlist = null;
                String seedId = seed.id;
                // A missing extra yields resource id 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is off for an empty filename, but a null filename passes this test
                // (!"".equals(null) is true) and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveIt = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                // A cancel that arrived before this intent ran stops it before any builder is
                // made.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, seed.id);
                    return;
                }
                else if(seed != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
                        // The builder is kept in a field so CANCEL or onDestroy can cancel it
                        // while addTracks and build run.
                        this.expander = new Playlist.PlaylistBuilder(seed.id, seed.name);
						if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] types = resources.getStringArray(typesResId);
							final Playlist.PlaylistBuilder builder = this.expander;
							// The seed's id, name and image carry over; only
							// the tracks come from the resource arrays.
							builder.imageUrl = seed.imageUrl;
							builder.name = seed.name;
							playlist = builder
                                    .addTracks(files, titles, descriptions, types)
                                    .build();
						}
					}
                }

                // Only the builder's own cancellation is checked after building.
                if((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, seedId);
                }
                else if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist before listeners hear of the expansion.
                    // broadcastPlaylistExpanded then replaces the current playlist.
                    AudioService.onPlaylistExpanded(playlist);

					// This call also makes the expanded playlist current, so a later SAVE writes
					// it.
					broadcastPlaylistExpanded(filename, playlist);

					// The save reuses the same filename and moves the status on from EXPANDED to
					// SAVED or ERROR_SAVING.
					if(saveIt) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, seedId);
                }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or filename is turned into ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(Radio264569_PlaylistManager.getCurrentPlaylist(), filename);
            }
        }
    }

    /**
     * Returns a playlist only if it loaded, was neither cancelled nor failed, and is fresh. It
     * sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled store leaves the status at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAge 86400000 and a file modified two hours earlier, age is
                    // 7200000, within range, so the playlist is built and marked FRESH.
                    final long age = now - loader.lastModified;
                    // A maxAge of zero or less disables the age check; a negative age, i.e. a
                    // modification time later than now, counts as STALE.
                    if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist before the loaded broadcast goes out
                        // and before it becomes current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // No problem
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // The new store replaces the loader field, so onDestroy sees it together with status
            // SAVING and leaves it running.
            loader = new Playlist.PlaylistStore(playlist);

            if (loader == null) {
                return;
            }
            else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // The saved broadcast carries only the filename, not a playlist id.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, (String)null);
                }
            }
        }
    }

    //==============================================================================================
    // Status
    //==============================================================================================
    private void setStatus(PlaylistStatus status) {
        // The field serves this process's broadcasts; the preferences copy serves readStatus
        // callers elsewhere.
        this.status = status;

        final SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString(STATUS_SETTING, status.name());
                // commit() writes synchronously, so the new status is visible to readStatus as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise the stored enum name is converted
     * back with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_SETTINGS, MODE_PRIVATE);
        if(settings != null) {
            if(settings.contains(STATUS_SETTING)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS_SETTING, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The stored status outlives the service, so these helpers report the last step recorded
     * rather than whether the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //==============================================================================================
    // Packing intents
    //==============================================================================================
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio264569_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    //==============================================================================================
    // Broadcasts
    //==============================================================================================
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before the intent is sent, so receivers calling
            // getCurrentPlaylist see the new one.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Sent when a load ended without a playlist and without being cancelled.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use the status to tell NOT_FOUND, STALE and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(String filename, Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The filename argument is not put in this intent; receivers get only the playlist id.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which operation failed or was cancelled; filename and
        // playlist id are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        // The returned prefix keeps its trailing dot.
        return ACTION_PREFIX;
    }
}
