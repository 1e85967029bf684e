/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process LocalBroadcastManager broadcasts. A load reads a stored
 * playlist through a PlaylistStore and rejects it when it is older than a maximum age. An expand
 * rebuilds the current playlist with tracks taken from four string-array resources and can then
 * save it. The last finished playlist lives in a static field shared by the whole process, and
 * every status change is also written to SharedPreferences, so other components can query progress
 * through the static getStatus helpers. Cancel requests bypass the queue in onStartCommand and
 * flag the running work through volatile fields.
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

public class Radio264588_PlaylistManager extends IntentService {
    /**
     * Prefix for action and broadcast names; getActionPrefix exposes it so receivers can build
     * matching filters.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev483435.app1047550.Radio264588.PlaylistManager.";
    // Extras use a different prefix than actions and broadcasts
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev483435.app1047550.PlaylistManager.";
    /**
     * Name of the private preferences file that stores the latest status under PREF_STATUS.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev483435.app1047550.Radio264588.PlaylistManager";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Optional long for LOAD; when absent it defaults to 86400000 ms (24 hours), and zero or a
     * negative value turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Only takes effect with a non-empty EXTRA_FILENAME; a missing filename still passes the test
     * in onHandleIntent and then ends in ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String PREF_STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Process-wide playlist, replaced after each successful load or expand and read by SAVE and
     * EXPAND; it is static, so it outlives any one service instance.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread; the store field holds whichever of load
     * or save ran last.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Mirror of the value persisted by setStatus; broadcastError and the NOT_LOADED broadcast read
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so later LOAD and EXPAND requests handled by
     * this instance report cancellation until the service stops.
     */
    private volatile boolean cancelled;

    /**
     * An {@link IntentService} subclass which can handle actions related to
     * loading, saving and expanding a playlist.
     */
    public Radio264588_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Radio264588_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this process; receivers must register with the same
        // LocalBroadcastManager instance.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is stopped, but while SAVING the store is left alone so the write can
        // run to completion.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
        }

        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is handled here on the main thread because onHandleIntent runs requests one
            // after another and would only reach it after the current work finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is passed to super and queued for onHandleIntent, where
        // the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A null or empty filename fails at once with ERROR_LOADING, and no load is
                // attempted.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING in status and
                    // returns a playlist only with FRESH.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after the load returns, so a cancelled load reports
                    // CANCELLED_LOADING even if it produced a playlist.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist() left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Radio264588_PlaylistManager.currentPlaylist;

                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;
                    // All four array ids are required; a missing extra gives 0, which is not a
                    // valid resource id for getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a filename of "" gives false; a missing filename gives null, which
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();

                        if (res != null) {
                            // The builder keeps the current playlist's id and name and is stored
                            // in the field, so a CANCEL on the main thread can reach it.
                            playlistExpander = new Playlist.PlaylistBuilder(
                                    currentPlaylist.id, currentPlaylist.name);

                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder pe = playlistExpander;
                                pe.source = currentPlaylist.source;
                                pe.description = currentPlaylist.description;
                                pe.name = currentPlaylist.name;
                                pe.category = currentPlaylist.category;
                                // Metadata is copied from the current playlist before the resource
                                // tracks are added and the playlist is built.
                                playlist = pe.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel that arrives mid-expansion discards the
                    // result and reports CANCELLED_EXPANDING with the playlist id.
                    if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, before the static field is replaced
                        // below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio264588_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so listeners see EXPANDED
                        // first and then a SAVED or error broadcast.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist was last loaded or expanded in this process; a null
                // playlist or filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
                ;
            }
        }
    }

    /**
     * Returns the playlist only when it loaded without failure and is fresh enough; otherwise it
     * returns null with the reason left in status. A cancelled load that did not fail leaves
     * status at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistStore();
        Playlist playlist = null;

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long lastModified = playlistLoader.lastModified;
                    final long age = now - lastModified;

                    // Example: a maxAge of 86400000 and a file last modified 25 hours earlier give
                    // an age of 90000000, so STALE. A timestamp in the future gives a negative age
                    // and is also STALE. A maxAge of 0 accepts any age.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Stale or failed loads skip this notification; only a fresh playlist
                        // reaches AudioService.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist to filename and announces SAVED; bad input or an IOException instead
     * reports ERROR_SAVING through an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The new store replaces playlistLoader, so after a save the field no longer refers to the
        // last load.
        playlistLoader = new Playlist.PlaylistStore(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(Radio264588_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and persists its enum name; commit writes synchronously, so a
     * getStatus call from elsewhere sees the value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Mode 0 is MODE_PRIVATE.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status and gives UNKNOWN when none was ever written; the stored text
     * must be a PlaylistStatus constant name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final boolean result = (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here, so this is true for both kinds of work.
        final boolean result = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
        return result;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        final boolean result = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
        return result;
    }

    /**
     * Explicit intent targeting this service; its max age of 0 turns off the staleness check, so
     * any stored playlist is accepted regardless of age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio264588_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Status is always attached, but filename and playlist id only when non-null, so receivers
     * must handle their absence.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
