/*
 * Loads a playlist from a file, rebuilds the current playlist with tracks taken from string-array
 * resources, and saves it, reporting each outcome as a local broadcast. Requests arrive as intents
 * that onHandleIntent handles one at a time on the worker thread. A cancel intent is caught
 * earlier, in onStartCommand on the main thread, where it sets the cancelled flag and stops
 * whichever store or builder is in flight. The playlist last loaded or expanded sits in a static
 * field reached through setPlaylist and getPlaylist. Every status change is written to shared
 * preferences, so getStatus and the is… helpers can read it from any context.
 */
package com.mivorio.dev483435.app1047550;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio264577_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives a single service instance; it is set after a successful load or
   * expansion and is the input for EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because the worker thread writes these fields while onStartCommand and onDestroy read
   * them on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistStore playlistStore;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set only by a cancel intent and never cleared within this instance, so later load or expand
   * requests in the same queue end as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;

  public Radio264577_PlaylistManager() {
    super("Radio264577_PlaylistManager");
  }
  
  static void setPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A store that is saving is left running so the write is not cut short; only a pending or
    // running load is stopped.
    if (status != PlaylistStatus.SAVING) {
      if (playlistStore != null) {
        if (playlistStore.isPending() || playlistStore.isRunning()) {
          playlistStore.state = Playlist.PlaylistStore.LoaderState.STOPPED;
        }
      }
    }

    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();

      // onStartCommand runs before the intent is queued, so a cancel reaches work that
      // onHandleIntent is already doing; the intent still goes to super and arrives later in
      // onHandleIntent, where it is ignored.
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
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        Playlist playlist = null;
        setStatus(PlaylistStatus.LOADING);
        // Just loading the playlist
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra means one day; createLoadIntent passes 0, which turns the age check off
        // in loadPlaylist.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_LOAD_MAX_AGE);

        // A null or empty filename fails at once; the error broadcast then carries no filename
        // extra when it was null.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself, so the broadcasts
        // below report that status.
        playlist = loadPlaylist(filename, maxAgeMillis);
        // Checked after the load, so a playlist that finished loading after a cancel arrived is
        // dropped rather than published.
        if ( cancelled // if cancelled
             || playlistStore != null && playlistStore.isCancelled() // if the loader was cancelled
             || expander != null && expander.isCancelled() ) { // if the expander was cancelled
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is set before the broadcast, so a receiver that calls
            // getPlaylist sees the new one.
            setPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else {
          // Reached for stale, missing or unreadable files; the status name tells receivers which.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(broadcastIntent);
        }

        return;
      } // action.LOAD

      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expand
        Playlist playlistToExpand = currentPlaylist;
        Playlist playlist = null;
        String filename = null;
        boolean saveAfterExpanding = false;

        if (playlistToExpand != null) {
          // Each of the four extras must name a string-array resource, since every one is passed
          // to getStringArray.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A non-empty filename is needed to honour the save flag; a null filename passes this
          // test, but savePlaylist then rejects it with ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }          
          
          // A cancel seen before the build skips it entirely; the check after the build catches a
          // builder cancelled while it ran.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          }
          else if (playlistToExpand != null) {
            Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // The builder gets only id and name, so the remaining fields are copied from the
                // source playlist.
                expander.name = playlistToExpand.name;
                expander.imageUrl = playlistToExpand.imageUrl;
                expander.link = playlistToExpand.link;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpand.id);
          return;
        }

        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told about the source playlist, while the shared field and the
          // broadcast get the newly built one.
          AudioService.onPlaylistExpanded(playlistToExpand);
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }

          // Saving runs on the same worker thread after the expanded broadcast, so the status goes
          // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistToExpand.id);
        }

        return;
      } // action.EXPAND

      if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the shared field holds; if it is null, savePlaylist reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
        return;
      } // action.SAVE
      
      if (ACTION_CANCEL.equals(action)) {
        // Ignored here, handled in onStartCommand()
      }
    }
  } // onHandle

  /**
   * Returns the playlist only when the file loads and is young enough; otherwise it returns null
   * with the reason left in status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    // Kept in the field so a cancel intent or onDestroy can stop this load by setting its state.
    playlistStore = new Playlist.PlaylistStore();
    if (playlistStore == null) {
      return null;
    }
    try {
      // The clock is read before the load, so the age is measured from when loading began.
      long currentTimeMillis = System.currentTimeMillis();
      playlistStore.load(this, filename);
      if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
        if (playlistStore.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }

      // Example: a file last modified two hours ago gives 7,200,000 ms, within the one-day default
      // of 86,400,000, so it is FRESH; a negative age, from a timestamp later than now, counts as
      // STALE unless maxAgeMillis is 0 or less.
      long playlistAgeMillis = currentTimeMillis - playlistStore.lastModified;
      if (maxAgeMillis <= 0 || ((playlistAgeMillis >= 0) && (playlistAgeMillis <= maxAgeMillis))) {
        playlist = playlistStore.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      else {
        setStatus(PlaylistStatus.STALE);
      }
    }
    catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * Writes the playlist and broadcasts PLAYLIST_SAVED; any invalid input or IOException falls
   * through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the field while the status is SAVING makes onDestroy leave this store alone.
      playlistStore = new Playlist.PlaylistStore(playlist);
      if (playlistStore == null) {
        return;
      }
      try {
        playlistStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so a getStatus call made right after this returns sees the new
   * value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;

    SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, 0);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(PREFERENCES_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Reads the status saved by setStatus and gives UNKNOWN when none has been written yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, 0);
    if (settings != null) {
      if (settings.contains(PREFERENCES_STATUS)) {
        status = PlaylistStatus.valueOf(settings.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Each helper reads the saved status again, so it reflects the last step any instance recorded.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  
  /**
   * A max age of 0 makes loadPlaylist accept a file of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent playlistIntent = new Intent(ACTION_LOAD, null, context, Radio264577_PlaylistManager.class);
    playlistIntent.putExtra(EXTRA_FILENAME, filename);
    playlistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return playlistIntent;
  }
  
  /**
   * Sends the status field as it stands at this moment, so each caller sets the status before
   * calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }
  
  /**
   * Prefix of this service's action and broadcast names.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Receivers must match these full strings; broadcasts go through LocalBroadcastManager, so only
   * this app's receivers get them.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev483435.app1047550.Radio264577.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  
  /**
   * Extra keys use a prefix that differs from the action prefix, so senders must build them from
   * these constants.
   */
  private static final String EXTRA_PREFIX = "com.mivorio.dev483435.app1047550.PlaylistManager.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  
  private static final String PREFERENCES_NAME = "com.mivorio.dev483435.app1047550.Radio264577.PlaylistManager";
  private static final String PREFERENCES_STATUS = "STATUS";
  
  /**
   * The limit applied when a load intent carries no max-age extra.
   */
  private static final long DEFAULT_LOAD_MAX_AGE = DateUtils.DAY_IN_MILLIS;
}
