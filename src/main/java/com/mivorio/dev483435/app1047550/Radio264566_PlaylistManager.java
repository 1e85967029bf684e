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

public class Radio264566_PlaylistManager extends IntentService {
	/**
	 * The current playlist. May be null at times.  For safety, always access
	 * using {@link #getCurrentPlaylist()} and {@link #setCurrentPlaylist(Playlist)}
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Playlist manager status.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * The object performing the current load, if any. May be stopped.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	
	/**
	 * The object performing the current expand, if any. May be cancelled.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Flag indicating whether the user has cancelled the current operation.
	 * This is used to cancel operations that have not actually started yet.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Local broadcast manager
	 */
	private LocalBroadcastManager broadcastManager; 
	
	/**
	 * Package name of PlaylistManager class
	 */
	private final static String ME ="com.mivorio.dev483435.app1047550.Radio264566.PlaylistManager";
	
	/**
	 * Sets the current playlist.
	 */
	@SuppressWarnings("static-method")
	static void setCurrentPlaylist(Playlist playlist) {
		// Static, so the playlist outlives the service instance that set it and is seen by every
		// caller in the process.
		Radio264566_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Gets the current playlist. 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return Radio264566_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Instantiates a new playlist manager.
	 */
	public Radio264566_PlaylistManager() {
		// The name is used for the worker thread on which onHandleIntent runs intents one at a
		// time.
		super("Radio264566_PlaylistManager");
		// UNKNOWN stays in memory only; nothing reaches the shared prefs until the first
		// setStatus.
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts from this service stay inside the app's process.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader created for saving is left alone, so a save in progress is not cancelled when
		// the service stops.
		if (this.status!=PlaylistStatus.SAVING && this.playlistLoader!=null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
			// Stop loading operations
			this.playlistLoader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
		}
		
		if (this.playlistExpander!=null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			// Cancel expander
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL can reach a load
		// or expand that is already running on the worker thread.
		String action = (intent!=null ? intent.getAction() : null);
		if (intent!=null && Radio264566_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// Set the cancelled flag
			this.cancelled = true;
			
			// If loading, stop loading now
			if (this.playlistLoader!=null) {
				this.playlistLoader.state = Playlist.PlaylistStore.LoaderState.STOPPED;
			}
			
			// If expanding, cancel expanding now
			if (this.playlistExpander!=null) {
				this.playlistExpander.cancel();
			}
			
			// Stop service
			this.stopSelf();
		}
		
		// Every intent, CANCEL included, is still queued; onHandleIntent treats CANCEL as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (intent==null) return;
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// Mark status
			this.setStatus(PlaylistStatus.LOADING);
			
			// Get extras
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is one day when the extra is absent; createLoadIntent passes 0, which
			// accepts a playlist of any age.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			// Load a playlist
			Playlist playlist = null;
			if (filename!=null && !"".equals(filename)) {
				playlist = this.loadPlaylist(filename, maxAgeMillis);
			} else {
				// Mark status and break
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				// A null filename is left out of the error extras; an empty one is sent as is.
				this.broadcastError(filename, null);
				return;
			}
			
			// Check the cancellation state
			if (this.cancelled || (this.playlistLoader!=null && this.playlistLoader.isCancelled()) || (this.playlistExpander!=null && this.playlistExpander.isCancelled())) {
				// Mark status and break
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				// Cancellation wins even if a playlist was parsed: it does not become current, and
				// the error carries CANCELLED_LOADING.
				this.broadcastError(filename, null);
				return;
			}
			
			// Notify of completion
			if (playlist!=null) {
				// Send broadcast
				if (playlist!=null) {
					// The current playlist is replaced only by a load that succeeded and was not
					// cancelled.
					Intent msg = new Intent();
					msg.setAction(ACTION_BROADCAST_PL_LOADED); 
					msg.addCategory("android.intent.category.DEFAULT"); 
					
					// Save playlist object as current
					Radio264566_PlaylistManager.setCurrentPlaylist(playlist);
					msg.putExtra(EXTRA_FILENAME, filename);
					msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(msg); 
				}
			}else{
				// Send broadcast
				Intent msg = new Intent();
				msg.setAction(ACTION_BROADCAST_PL_NOT_LOADED); 
				msg.addCategory("android.intent.category.DEFAULT"); 
				// The status here is NOT_FOUND, STALE or ERROR_LOADING.
				msg.putExtra(EXTRA_STATUS, this.status.name());
				msg.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(msg); 
			}
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			// Mark status
			this.setStatus(PlaylistStatus.EXPANDING);
			
			// Get current playlist
			Playlist p = Radio264566_PlaylistManager.getCurrentPlaylist();
			// Expanding needs a current playlist, which only a successful load or an earlier
			// expand sets.
			if (p==null) {
				// Nothing to expand; mark status and break
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, (String)null);
				return;
			}
			// The id is captured first so that cancel and error broadcasts name the source
			// playlist even when nothing is built.
			String playlistId = p.id;
			
			// Get extras
			Playlist playlist = null;
			// The four resource ids default to 0, which getStringArray rejects with
			// Resources.NotFoundException, so callers must supply all of them.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test; savePlaylist then reports ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// A CANCEL that arrived before this intent ran skips the expansion.
			if (Radio264566_PlaylistManager.this.cancelled) {
				// Mark status
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, p.id);
				return;
			} else if (p!=null) {
				// Expand a playlist
				Resources res = getResources();
				if (res!=null) {
					this.playlistExpander = new Playlist.PlaylistBuilder(p.id, p.name);
					if (this.playlistExpander!=null) {
						// The arrays are passed to build in the order files, titles, descriptions,
						// track types.
						String[] filesArray = res.getStringArray(filesResId);
						String[] titlesArray = res.getStringArray(titlesResId);
						String[] descriptionsArray = res.getStringArray(descriptionsResId);
						String[] trackTypesArray = res.getStringArray(trackTypesResId);
						
						// Set basic playlist data (pass through from original)
						this.playlistExpander.category = p.category;
						this.playlistExpander.source = p.source;
						
						// build and create run on the worker thread; a cancel() made meanwhile is
						// checked just below.
						playlist = this.playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}
			}
			
			// Check the cancelled flag
			if (this.playlistExpander!=null && this.playlistExpander.isCancelled()) {
				// Mark status and break
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// Uses the id captured before the expansion.
				this.broadcastError(null, playlistId);
				return;
			}
			
			// Notify of completion
			if (playlist!=null) {
				// Mark status and notify
				this.setStatus(PlaylistStatus.EXPANDED);
				
				// Pass onto audio service
				AudioService.onPlaylistExpanded(playlist);
					
				// Send broadcast
				if (playlist!=null) {
					// The broadcast goes out with status EXPANDED before any save, which then
					// moves the status to SAVING and SAVED or ERROR_SAVING.
					Intent msg = new Intent();
					msg.setAction(ACTION_BROADCAST_PL_EXPANDED); 
					msg.addCategory("android.intent.category.DEFAULT"); 
					
					// Save playlist object as current
					Radio264566_PlaylistManager.setCurrentPlaylist(playlist);
					msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(msg);
				}
				
				// Save playlist
				if (save)
					this.savePlaylist(playlist, filename);
			} else {
				// Mark status and break
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				// A null result means the resources were unavailable or the expander created
				// nothing.
				this.broadcastError(null, playlistId);
			}
			return; 
		} else if (ACTION_SAVE.equals(action)) {
			// Mark status
			this.setStatus(PlaylistStatus.SAVING);
			
			// Save a playlist
			this.savePlaylist(Radio264566_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to be done here -- handled in onStartCommand
			return;
		}
	}
	
	/**
	 * Loads the playlist on the current thread.
	 * @param filename filename of the playlist file
	 * @param maxAgeMillis maximum age of the playlist
	 * @return the loaded playlist ({@code null} if the file was not found, was too old,
	 * 	or was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Create loader
		this.playlistLoader = new Playlist.PlaylistStore();
		
		Playlist playlist = null;
		if (this.playlistLoader!=null) {
			// FileNotFoundException gives NOT_FOUND and any other IOException gives ERROR_LOADING;
			// both return null.
			try { 
				// Load the playlist file and attempt to parse it.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				// If cancelled, the file is not parsed, null is returned and the status stays
				// LOADING; if failed, the status becomes ERROR_LOADING.
				if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
					// Only check to see if we should parse if we have not been cancelled
					long age = (now - this.playlistLoader.lastModified);
					// A max age of 0 or less disables the check. A negative age, meaning
					// lastModified lies after now, counts as stale. Example: a limit of 86,400,000
					// with a file modified 7,200,000 ms ago passes.
					if (maxAgeMillis<=0 || (age>=0 && age<=maxAgeMillis)) {
						// Parse the playlist
						playlist = this.playlistLoader.createPlaylist(this);
						
						// Mark status
						this.setStatus(PlaylistStatus.FRESH);
						
						// Pass onto audio service
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Mark status
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.playlistLoader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Mark status
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				// Mark status
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves the specified playlist on the current thread.
	 * @param playlist playlist to save
	 * @param filename name of the file to write to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Local status indicator
		boolean error = true;
		
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
		// broadcast.
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			// Mark status
			this.setStatus(PlaylistStatus.SAVING);
			
			// Create loader from passed-in playlist
			this.playlistLoader = new Playlist.PlaylistStore(playlist);
			if (this.playlistLoader!=null) {
				// The new loader replaces the field, and the SAVING status keeps onDestroy from
				// cancelling it.
				try {
					// Save the playlist file
					this.playlistLoader.save(this, filename);
					
					// Mark status and send message
					this.setStatus(PlaylistStatus.SAVED);

					// Status is OK!
					error = false;
					
					// Send broadcast
					Intent msg = new Intent();
					msg.setAction(ACTION_BROADCAST_PL_SAVED); 
					msg.addCategory("android.intent.category.DEFAULT"); 
					msg.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(msg); 
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Still true after an IOException or bad arguments.
		if (error) {
			// Mark status
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Send broadcast
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the status and saves it to the shared prefs.
	 * @param status status to set
	 */
	private void setStatus(PlaylistStatus status) {
		// The status is kept in the field for broadcasts and in shared prefs so the static
		// getStatus can read it without a service reference.
		this.status = status;
		
		// Save status
		SharedPreferences prefs = this.getSharedPreferences(ME, MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus right after sees the new value; this
				// runs on the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Gets the status from the shared prefs.
	 * @param context context
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Load status
		SharedPreferences prefs = context.getSharedPreferences(ME, MODE_PRIVATE);
		if (prefs!=null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a stored name that matches no
			// PlaylistStatus constant. The stored value outlives the service, so it is the last
			// status written, not proof that the service is running.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Checks if this playlist manager is expanding a playlist.
	 * @return {@code true} if this playlist manager is expanding a playlist
	 * @param context gets the shared prefs from the specified wrapper's context
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context)==PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Checks if this playlist manager is loading or expanding a playlist.
	 * @param context gets the shared prefs from the specified wrapper's context
	 * @return {@code true} if this playlist manager is running
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context); 
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Checks if this playlist manager is saving or expanding a playlist.
	 * @param context gets the shared prefs from the specified wrapper's context
	 * @return {@code true} if this playlist manager is running
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context); 
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Creates an {@link android.content.Intent} to load the specified file. Callers
	 * must call  {@link android.content.Context#startService(android.content.Intent)}
	 * to execute the intent.
	 * @param context context that will start the service
	 * @param filename filename to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 means a playlist of any age is accepted.
		Intent msg = new Intent(Radio264566_PlaylistManager.ACTION_LOAD, null, context, Radio264566_PlaylistManager.class); 
		msg.putExtra(EXTRA_FILENAME, filename);  
		msg.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return msg; 
	}
	
	/**
	 * Broadcasts an error.
	 * @param filename filename, if applicable (may be null)
	 * @param playlistId playlist ID, if applicable (may be null)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent msg = new Intent();
		msg.setAction(ACTION_BROADCAST_PL_ERROR); 
		msg.addCategory("android.intent.category.DEFAULT"); 
		// Callers set the status before calling, since its current name is what gets sent.
		msg.putExtra(EXTRA_STATUS, this.status.name());
		if (filename!=null) msg.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null) msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(msg); 
	}
	
	/** 
	 * Gets the action prefix. 
	 * @return the action prefix 
	 */  
	public static String getActionPrefix() {
		// Every ACTION_ constant starts with this prefix; the EXTRA_ keys do not.
		return ME + ".";
	}
	
	/** Fully qualified path to intent to expand an existing playlist. */
	public static final String ACTION_EXPAND = ME + ".action.EXPAND";
	
	/** Fully qualified path to intent to load and parse a playlist. */
	public static final String ACTION_LOAD = ME + ".action.LOAD";

	/** Fully qualified path to intent to save a playlist. */
	public static final String ACTION_SAVE = ME + ".action.SAVE";
	
	/** Fully qualified path to intent to cancel any current operation. */
	public static final String ACTION_CANCEL = ME + ".action.CANCEL";
	
	/** Fully qualified path to intent that broadcasts playlist loaded intent. */
	public static final String ACTION_BROADCAST_PL_LOADED = ME + ".broadcast.PLAYLIST_LOADED";
	
	/** Fully qualified path to intent that broadcasts playlist not loaded intent. */
	public static final String ACTION_BROADCAST_PL_NOT_LOADED = ME + ".broadcast.PLAYLIST_NOT_LOADED";
	
	/** Fully qualified path to intent that broadcasts playlist saved intent. */
	public static final String ACTION_BROADCAST_PL_SAVED = ME + ".broadcast.PLAYLIST_SAVED";
	
	/** Fully qualified path to intent that broadcasts playlist expanded intent. */
	public static final String ACTION_BROADCAST_PL_EXPANDED = ME + ".broadcast.PLAYLIST_EXPANDED";

	/** Fully qualified path to intent that broadcasts playlist loading/saving/expanding error intent. */
	public static final String ACTION_BROADCAST_PL_ERROR = ME + ".broadcast.ERROR";
	
	/** Fully qualified path to intent field containing filename (optional). */
	public static final String EXTRA_FILENAME = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME";
	
	/** Fully qualified path to intent field containing {@link PlaylistStatus}.
	 * Most of these statuses indicate an error, but various ones do not.*/
	public static final String EXTRA_STATUS = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS";
	
	/** Fully qualified path to intent field containing max age of a playlist, in milliseconds.
	 * Specify {@code <= 0} for this extra to be ignored and any age playlist to be loaded. */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** Fully qualified path to intent field resource id to the files string array.  */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID";
	
	/** Fully qualified path to intent field resource id containing the titles string array.  */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Fully qualified path to intent field resource id containing the descriptions string array.  */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Fully qualified path to intent field resource id containing the track types string array.  */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** Fully qualified path to intent field boolean indicating whether to save the current
	 * playlist after expanding it. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** Fully qualified path to PlaylistID extra.  */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev483435.app1047550.PlaylistManager.extra.PLAYLIST_ID";
}
