/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the latest playlist in a static field, and reports each outcome through local broadcasts.
 * A load reads a stored file through PlaylistStore and rejects it as stale when it is older than a
 * maximum age. An expand rebuilds the held playlist with tracks from four string-array resources
 * and can then save it, and a save writes the held playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through the static readers. A cancel intent is handled on the main thread in onStartCommand
 * and sets flags that the worker checks after loading or expanding.
 */
package com.mivorio.dev483435.app1047550;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev483435.app1047550.Playlist.PlaylistBuilder;
import com.mivorio.dev483435.app1047550.Playlist.PlaylistStore;
import com.mivorio.dev483435.app1047550.Playlist.PlaylistStore.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio264575_PlaylistManager extends IntentService {
    /**
     * Both the intent actions and the broadcast actions are built from this prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev483435.app1047550.Radio264575.PlaylistManager.";
    private static final String SHARED_PREFERENCES = "com.mivorio.dev483435.app1047550.Radio264575.PlaylistManager";
    private static final String SHARED_PREF_KEY_PLAYLIST_STATUS = "STATUS";
    /**
     * Broadcast action names that receivers register for with the local broadcast manager.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String INTENT_PREFIX = ACTION_PREFIX + "action.";
    /**
     * Extra keys use their own prefix, which does not start with ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * These two keys are private, so only code in this class can set them; createLoadIntent sets
     * the max age.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String ACTION_LOAD = INTENT_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = INTENT_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = INTENT_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = INTENT_PREFIX + "CANCEL";

    /**
     * Static, so it outlives one service instance and is shared with callers of getLoadedPlaylist.
     * It is replaced after a successful load or expand, and it is what EXPAND and SAVE work on.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread. It is only ever set to true.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so that a cancel request or onDestroy can reach the expander or store that
     * the worker thread is using; savePlaylist also reuses playlistLoader.
     */
    private volatile PlaylistBuilder playlistExpander;
    private volatile PlaylistStore playlistLoader;
    /**
     * Mirrored to shared preferences by setStatus; broadcasts read this field for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Keeps a reference to the most-recently loaded Playlist.
     * Loaded playlist should be read by calling getLoadedPlaylist().
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio264575_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Returns null until a load, an expand or setLoadedPlaylist has stored a playlist in this
     * process.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public Radio264575_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Radio264575_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers in this app process get
        // them.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // While saving, playlistLoader holds the store being written, so it is not stopped; an
        // expander is still cancelled.
        if (status != PlaylistStatus.SAVING) {
            // If loading store, cancel it
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = LoaderState.STOPPED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request instead of waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Issue a cancel request to the loader
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = LoaderState.STOPPED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which stops the loader and cancels the
                // expander again.
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, including cancel intents, which
        // are ignored there.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        String receivedAction;
        String filename;
        Playlist playlist = null;

        if (intent != null) {
            receivedAction = intent.getAction();
            if (ACTION_LOAD.equals(receivedAction)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 60*60*24*1000 = 86,400,000 ms, or 24
                // hours. createLoadIntent passes 0, which turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
                // A null or empty filename ends the request with ERROR_LOADING; with a null
                // filename the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Open the file
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // If expanding or if cancellation issued in other thread while we were loading, then don't use result
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else //noinspection ConstantConditions
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Storing the result here is what lets later EXPAND and SAVE
                                // requests, and getLoadedPlaylist, see it.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);

                            }
                        } else {
                            // A null playlist leaves the status set by loadPlaylist (STALE,
                            // NOT_FOUND or ERROR_LOADING). That status is sent in EXTRA_STATUS.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                }
            } else if (ACTION_EXPAND.equals(receivedAction)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesID = 0;
                int titlesID = 0;
                int descriptionsID = 0;
                int trackTypesID = 0;
                String playlistID = null;
                String[] files = null;
                String[] titles = null;
                String[] descriptions = null;
                String[] trackTypes = null;
                Resources r = null;
                filename = null;
                // sourcePlaylist keeps the playlist as it was before expansion, while playlist
                // becomes the expanded copy.
                Playlist sourcePlaylist = loadedPlaylist;
                playlist = sourcePlaylist;
                boolean saveAfterExpanding = false;

                if (playlist != null) {
                    playlistID = playlist.id;
                    // Each of the four IDs must name a string-array resource; a missing extra
                    // gives 0, which getStringArray cannot resolve.
                    filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion is considered only when the filename is not the empty
                    // string. A null filename passes this test, but savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Cancellation is checked before building; in that case the method returns at
                    // once and leaves loadedPlaylist untouched.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        r = getResources();
                        if (r != null) {
                            // The expanded playlist takes the source's id and name, the four
                            // fields copied below, and tracks from the four resource arrays.
                            playlistExpander = new PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                files = r.getStringArray(filesID);
                                titles = r.getStringArray(titlesID);
                                descriptions = r.getStringArray(descriptionsID);
                                trackTypes = r.getStringArray(trackTypesID);
                                // Copy the playlist's own properties to the expanded playlist
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.link = playlist.link;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // cancel() on the expander may come from onStartCommand or onDestroy during
                    // addTracks or build, so the built result is dropped when the expander reports
                    // it was cancelled.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the source playlist, not the expanded
                            // one.
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the source as the loaded
                                // playlist, so a later SAVE writes the expanded version.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // When saving follows, the status moves from EXPANDED to SAVING and
                            // then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    // With no loaded playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(receivedAction)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // SAVE writes whatever is currently loaded; a null playlist or a null or empty
                // filename leads to ERROR_SAVING.
                playlist = loadedPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(receivedAction)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh. Otherwise it returns null and
     * leaves the status as STALE, NOT_FOUND or ERROR_LOADING. If the store was stopped without
     * failing, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistLoader = new PlaylistStore();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                playlistLoader.load(Radio264575_PlaylistManager.this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAgeMillisecs = now - playlistLoader.lastModified;
                    // A maxAgeMillisecs of 0 or less skips the check. For example, with 86,400,000
                    // and a file modified 25 hours ago, the age is 90,000,000, so the file is
                    // STALE. A negative age, from a modification time in the future, is stale as
                    // well.
                    if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is built and AudioService is notified only on the fresh
                        // path.
                        playlist = playlistLoader.createPlaylist(Radio264575_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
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
     * The only successful path returns right after the SAVED broadcast. Every other path, whether
     * a bad argument or an IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save the playlist
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces playlistLoader with a store wrapping the playlist, which is the store
            // onDestroy leaves alone while the status is SAVING.
            playlistLoader = new PlaylistStore(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(Radio264575_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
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
     * commit() writes synchronously on the calling thread, so readStatus in another component sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // Save the status to shared preferences
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(SHARED_PREF_KEY_PLAYLIST_STATUS, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Only enum names are written under this
     * key, which valueOf converts back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREF_KEY_PLAYLIST_STATUS)) {
            readStatus = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREF_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return readStatus;
    }

    /**
     * Reads the persisted status, so callers outside the service can check it; the value stays
     * after the service ends.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True only while the last stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True only while the last stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Loading request with 0 max age always loads from downloaded file if we have it
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio264575_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The value is a long (0L) so that getLongExtra finds it; an int extra would not match,
        // and the 24-hour default would be used.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status field, so callers set the status before calling. The filename and playlist
     * id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast;
        broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the prefix that both the intent actions and the broadcast actions start with.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
