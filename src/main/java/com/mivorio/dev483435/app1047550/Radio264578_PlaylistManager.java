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
 * An {@link IntentService} that loads, expands and saves playlists
 * on a background thread.<br/>
 * <br/>
 * Actions:
 * <ul>
 * <li>{@link #ACTION_LOAD LOAD}: loads a playlist from a file,
 * unless the file is older than the given age limit.</li>
 * <li>{@link #ACTION_SAVE SAVE}: saves the current playlist to a file.</li>
 * <li>{@link #ACTION_EXPAND EXPAND}: applies string array resources
 * (files, titles, descriptions, track types) to the current playlist,
 * optionally saving it afterwards.</li>
 * <li>{@link #ACTION_CANCEL CANCEL}: stops a running load or expansion.</li>
 * </ul>
 * Results are reported with local broadcasts:
 * {@link #BROADCAST_PLAYLIST_LOADED}, {@link #BROADCAST_PLAYLIST_NOT_LOADED},
 * {@link #BROADCAST_PLAYLIST_SAVED}, {@link #BROADCAST_PLAYLIST_EXPANDED}
 * and {@link #BROADCAST_ERROR}.<br/>
 * <br/>
 * The current {@link PlaylistStatus status} is also stored in shared
 * preferences and can be read with {@link #getStatus(ContextWrapper)}.
 */
public class Radio264578_PlaylistManager extends IntentService {
    /**
     * Maximum age of a saved playlist file in milliseconds.
     * Older files are treated as stale.
     * Used by {@link #ACTION_LOAD}.<br/>
     * <br/>
     * Default if unspecified: <code>86400000L</code> (1 day).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Contains a resource ID pointing to a
     * String[] of File names.
     *  Used by {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID";
    /**
     * File name of a playlist.
     * Used by {@link #ACTION_LOAD},
     * {@link #ACTION_SAVE},
     * {@link #ACTION_EXPAND}, and most of the Broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME";
    /**
     * Contains a resource ID pointing to a
     * String[] of Descriptions.
     *  Used by {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * If set, the expanded playlist is saved to
     * {@link #EXTRA_FILENAME}. This is optional and defaults to
     * <code>false</code>.
     *  Used by {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Contains a resource ID pointing to a
     * String[] of Titles.
     *  Used by {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * The ID of the playlist a Broadcast refers to.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Contains a resource ID pointing to a
     * String[] of Track Types.
     *  Used by {@link #ACTION_EXPAND}.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The name of the current {@link PlaylistStatus status},
     * sent with error and not-loaded Broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS";
    /**
     * Prefix of the actions and broadcasts of this service.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev483435.app1047550.Radio264578.PlaylistManager.";
    /**
     * Loads a playlist from the file named by
     * {@link #EXTRA_FILENAME}, unless it is older than
     * {@link #EXTRA_MAX_AGE_MILLISECS}.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Saves the current playlist to the file named by
     * {@link #EXTRA_FILENAME}.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Expands the current playlist with the string arrays given by
     * {@link #EXTRA_FILES_RES_ID EXTRA_FILES_RES_ID},
     * {@link #EXTRA_TITLES_RES_ID EXTRA_TITLES_RES_ID},
     * {@link #EXTRA_DESCRIPTIONS_RES_ID EXTRA_DESCRIPTIONS_RES_ID} and
     * {@link #EXTRA_TRACK_TYPES_RES_ID EXTRA_TRACK_TYPES_RES_ID}.
     * If {@link #EXTRA_SAVE_AFTER_EXPANDING} is set and
     * {@link #EXTRA_FILENAME} is given, the result is saved afterwards.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Set this action to CANCEL any LOAD or EXPAND.
     * It takes no arguments.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Sent when the Playlist was loaded into memory, with
     * {@link #EXTRA_FILENAME EXTRA_FILENAME} and
     * {@link #EXTRA_PLAYLIST_ID EXTRA_PLAYLIST_ID}.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when no Playlist was loaded, e.g. because the file
     * was not found or was stale, with
     * {@link #EXTRA_STATUS EXTRA_STATUS} and
     * {@link #EXTRA_FILENAME EXTRA_FILENAME}.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";;
    /**
     * Sent when the Playlist has been saved.
     * The only extra is the filename.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent when the Playlist has been Expanded. The only extra
     * is the {@link #EXTRA_PLAYLIST_ID PLAYLIST ID}.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent when loading, expanding or saving failed or was cancelled.
     * Carries {@link #EXTRA_STATUS EXTRA_STATUS} and, when known,
     * {@link #EXTRA_FILENAME EXTRA_FILENAME} or
     * {@link #EXTRA_PLAYLIST_ID EXTRA_PLAYLIST_ID}.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Shared Preferences file name containing the {@link PlaylistStatus status}
     *
     */
    protected static final String PREFS_KEY = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * The {@link PlaylistStatus status} of the playlist
     * is encoded as an enum name, a <code>String</code>.
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * Holds the current {@link Playlist}.
     */
    static private Playlist currentPlaylist;
    /**
     * Sends the local broadcasts.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Set when {@link #setStatus(PlaylistStatus)} is called.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set with the current store.
     */
    volatile private Playlist.PlaylistStore store;
    /**
     * Set when the current PlaylistBuilder is set.
     */
    volatile private Playlist.PlaylistBuilder expander;

    /**
     * Set when {@link Radio264578_PlaylistManager#ACTION_CANCEL ACTION_CANCEL}
     * is received.
     */
    volatile private boolean cancelled;

    public Radio264578_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio264578_PlaylistManager.class.getSimpleName());
    }

    /**
     * Replaces the current playlist.
     *
     * @param fresh the new current playlist
     */
    static void setCurrentPlaylist(Playlist fresh) {
        // Static, so the playlist outlives any single service instance and is shared by LOAD,
        // EXPAND and SAVE.
        currentPlaylist = fresh;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Prepare the {@link LocalBroadcastManager}.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every result goes out through broadcaster, so it must exist before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    /**
     * Stops a running load (unless saving) and a running expansion.
     */
    @Override
    public void onDestroy() {
        // While SAVING, the store is left alone so a save in progress is not stopped. Otherwise a
        // running or pending load is marked STOPPED.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isRunning() || store.isPending()) {
                    store.state = Playlist.PlaylistStore.LoaderState.STOPPED;
                }
            }
        }
        // The expander is cancelled whatever the status. onHandleIntent then sees isCancelled and
        // reports CANCELLED_EXPANDING.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Capture the
     * {@link Radio264578_PlaylistManager#ACTION_CANCEL ACTION_CANCEL},
     * then call supers.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, while onHandleIntent runs queued intents one at a time on the
        // worker thread. A CANCEL queued behind a LOAD or EXPAND would only be handled after that
        // work ends, so it is acted on here. The cancelled flag is never cleared, so it stays set
        // for the rest of this service instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // stop the running load and expansion
                if (store != null) {
                    store.state = Playlist.PlaylistStore.LoaderState.STOPPED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} and
     * {@link #ACTION_SAVE} on the worker thread and broadcasts
     * the result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default 86400000 ms is 24 h. A value of 0 turns off the age test.
                final long expiry = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, expiry);
                    if (!cancelled) {
                        // This also asks the store and expander directly, because onDestroy can
                        // stop them without setting cancelled.
                        final boolean canceled = store != null && store.isCancelled() || expander != null && expander.isCancelled();
                        if (canceled) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else if (playlist == null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        } else if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success, and before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // no filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the current playlist. With none loaded there is nothing to
                // expand.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // kept for the broadcasts after a cancel or failure
                final String oldId = oldPlaylist.id;
                // resource IDs of the string arrays to apply
                final int namesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                    Resources.ID_NULL);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, Resources.ID_NULL);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                    Resources.ID_NULL);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                    Resources.ID_NULL);
                // this one is optional
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename can still give doSave true,
                // and savePlaylist then reports ERROR_SAVING.
                final boolean doSave = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                // ACTION_CANCEL may arrive on another thread at any time.
                Playlist expanded = null;
                // Checked only once before building. A cancel arriving during the build is caught
                // through expander.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    expand:
                    {
                        if (res != null) {
                            // A new builder for each expansion, stored in the field so
                            // onStartCommand and onDestroy can cancel it. The id and title come
                            // from the old playlist.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                oldPlaylist.name);
                        } else {
                            // Leaves expanded null, which is reported as ERROR_EXPANDING.
                            break expand;
                        }
                        // apply the arrays and build the expanded playlist
                        if (expander != null) {
                            // All four extras must name string arrays. An ID_NULL id makes
                            // getStringArray throw Resources.NotFoundException, and nothing in
                            // this method catches it.
                            final String[] fileNames = res.getStringArray(namesResId);
                            final String[] displayNames = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(typesResId);
                            // The expanded playlist keeps the old source, description, path and
                            // update time.
                            expander.url = oldPlaylist.url;
                            expander.description = oldPlaylist.description;
                            expander.source = oldPlaylist.source;
                            expanded = expander.addTracks(fileNames, displayNames, descriptions,
                                trackTypes).build();
                        }
                    }
                }
                // Cancelled gets set on destroy too, so we check it again here.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called with the old playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (expanded != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // check if allowed to overwite saved playlist
                    if (doSave) {
                        // Runs after the EXPANDED broadcast, so the stored status ends as SAVED or
                        // ERROR_SAVING, not EXPANDED.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. A null playlist gives ERROR_SAVING.
                Playlist saveMe = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(saveMe, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * This is the {@link #ACTION_LOAD ACTION_LOAD} handler.
     * Loads the playlist from the file unless it is older
     * than <code>expiry</code> milliseconds.
     *
     * @param saved  the file name
     * @param expiry maximum age in milliseconds, or 0 for no limit
     * @return the loaded playlist, or <code>null</code>
     */
    private Playlist loadPlaylist(String saved, long expiry) {
        Playlist loaded = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Taken before the load, so time spent loading is not counted in the age.
                long now = System.currentTimeMillis();
                store.load(this, saved);
                // Apply the age test unless the load was cancelled or failed.
                if (store.isCancelled() || store.hasFailed()) {
                    // A cancelled load is reported by the caller; a failed one is an error.
                    if (!store.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - store.lastModified;
                    // Example: expiry 86400000 and a file modified 25 h ago give age 90000000,
                    // which is stale. A negative age, from a modification time after now, is also
                    // stale. An expiry of 0 or less accepts a file of any age.
                    if (expiry > 0L && (age < 0L || age > expiry)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loaded = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one. A missing file becomes NOT_FOUND, not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * This method saves the passed playlist.
     *
     * @param save     the playlist to save
     * @param filename the file name
     */
    private void  savePlaylist(Playlist save, String filename) {
        // A null playlist, a null or empty filename or an IOException all fall through to
        // ERROR_SAVING and BROADCAST_ERROR.
        if (save != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces any load store, so onDestroy during SAVING leaves this one running.
                store = new Playlist.PlaylistStore(save);
                if (store == null) {
                    return;
                }
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                    // Returns so a successful save does not fall through to the error path.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Sets the current status and stores it in shared preferences
     * so that other components can read it.
     *
     * @param current the new status
     */
    private void setStatus(PlaylistStatus current) {
        status = current;
        // commit() writes synchronously, so other components calling getStatus see the new value
        // once this returns. The field is updated first for this instance's broadcasts.
        final SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, current.name());
                editor.commit();
            }
        }
    }
    /**
     * This is the obvious converse of {@link #setStatus(PlaylistStatus)}.
     *
     * @param caller the context to read the preferences with
     * @return the stored status, or {@link PlaylistStatus#UNKNOWN}
     */
    static PlaylistStatus getStatus(ContextWrapper caller) {
        PlaylistStatus current = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = caller.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string no longer matches a
            // PlaylistStatus name.
            current = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return current;
    }
    /**
     * Simple inference about status.
     */
    static boolean isExpanding(ContextWrapper caller) {
        return getStatus(caller) == PlaylistStatus.EXPANDING;
    }
    /**
     * Another simple inference about status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper caller) {
        PlaylistStatus current = getStatus(caller);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }
    /**
     * Another.
     */
    static boolean isSavingOrExpanding(ContextWrapper caller) {
        PlaylistStatus current = getStatus(caller);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }
    /**
     * Creates an {@link #ACTION_LOAD} intent for the given file
     * without an age limit.
     *
     * @param caller   the context
     * @param filename the playlist file name
     * @return the intent
     */
    static Intent createLoadIntent(Context caller, String filename) {
        Intent load = new Intent(Radio264578_PlaylistManager.ACTION_LOAD,
            null, caller, Radio264578_PlaylistManager.class);
        load.putExtra(Radio264578_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age test, so a saved file of any age is loaded.
        load.putExtra(Radio264578_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }
    /**
     * Broadcasts {@link #BROADCAST_ERROR} with the current status.
     *
     * @param filename the file name, or <code>null</code>
     * @param id       the playlist ID, or <code>null</code>
     */
    private void broadcastError(String filename, String id) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status current at call time, so callers must call setStatus before this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(broadcast);
    }
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
