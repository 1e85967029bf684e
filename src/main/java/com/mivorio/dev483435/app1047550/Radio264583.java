package com.mivorio.dev483435.app1047550;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as both the item-click and context-menu
 * listener of PlaylistAdapter; updatePlaylistView passes this activity for all three roles when it
 * creates the adapter.
 */
public class Radio264583 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Set only by onToolbarSwatchReady when it receives a background colour other than -1, and
	 * then painted onto the controls bar.
	 */
	private int toolbarColor;
	
	// Menu state
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with the key "material".
	 */
	private static MivorioActivity.ParentReachabilityChecker sharedMenuState = new MivorioActivity.ParentReachabilityChecker();
	@Override
	protected boolean isParentReachable()
	{
		return sharedMenuState.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Lowercases "Radio" and appends "_event", so the result is always "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio264583_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	
	/**
	 * Obtained once in onCreate; all three receivers are registered on it and unregistered from
	 * it, so broadcasts sent through it stay inside this app.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver field is non-null only between its registration in onStart and its removal in
	 * onStop, and that null check is what keeps a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Overwritten in onStart from PodcastPreferences, so this initial STREAM value only holds
	 * before the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	// Controls Views
	private TextView trackTitleView, timeCurrentView;
	/**
	 * Found in onCreate and found again in updateControls if still null; a layout without one of
	 * these ids leaves that field null.
	 */
	private ImageButton playButton, pauseButton, stopButton;
	
	// Track Info Dialog
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog; it is saved only while the dialog is showing and is
	 * otherwise read back as 0.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown by track-info dialog 2; kept in fields and in the saved bundle so the dialog can
	 * be rebuilt after a configuration change.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * The item whose info is being fetched; while it is non-null the progress dialog 3 is in use,
	 * and onCreate treats its presence in the bundle as "info was loading".
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	BackgroundTask pendingTask;
	/**
	 * Uri of the last live stream whose info lookup reported an error; hasNewBadHtml compares
	 * against it to skip a second lookup of the same stream.
	 */
	volatile String lastBadHtml;
	
	// Playlist
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification; the first place that
	 * gets both a playlist and a player clears it, whether or not anything was played.
	 */
	private boolean autoPlayPending;
	/**
	 * Protected so CacheSyncTask can reach the adapter through the activity reference when it
	 * finishes.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	// Cache
	private ActionDialogHelper serviceConnectionFlag;
	/**
	 * Also holds bindService's return value from onStart, so a failed bind leaves it false and
	 * onStart tries again next time.
	 */
	private boolean cacheBound;
	/**
	 * Created each time the cache service connects and cancelled in onStop; its loops check
	 * isCancelled so cancelling stops the scan early.
	 */
	private CacheSyncTask loadTask;
	
	// Menu
	private MenuItem refreshItem;
	/**
	 * Records a request to show refresh progress made before the menu's refresh item exists;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Decides whether the options menu keeps its refresh item; it is true for an expandable
	 * playlist and survives configuration changes through the bundle.
	 */
	private boolean needRefreshAction;

	// On Config Change
	boolean showingTrackInfo;
	
	// Resource
	int iconResId = -1;
	
	// Request code and track index of a pending permission request, resumed once the user responds
	private int pendingPermissionRequest = -1, pendingPermissionTrack = -1;
	
	// Playlist
	private Playlist playlist;
	
	/**
	 * Filled from the default display in onCreate and stays -1 when no display is returned.
	 */
	private int displayRotation = -1;
	
	@Override
	protected void setContentView()
	{
		// The radio controls are not in this layout; onCreate inflates them into its
		// music_controls stub.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		boolean fromNotification = false;
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio264583_activity_title);
		
		// Swaps the stub for radio_controls; setInflatedId(NO_ID) makes the inflated root keep the
		// id from that layout instead of taking one from the stub.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) stub.setVisibility(View.GONE);
		}
		
		// Each button is looked up only if not already set, and the activity becomes its click
		// listener; a layout without the id just leaves that control inactive.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Cached once per instance because the same id feeds AppInfo.getAppName in the share
		// fallbacks.
		if (iconResId == -1) iconResId = AppInfo.getIconResId(this);
		boolean loadingTrackInfo = false;
		
		// Restores track-info and menu state after a configuration change; the keys must match the
		// ones written in onSaveInstanceState exactly, including the "LastBad7Html" spelling.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) loadingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =  savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the saved status text straight back into the title view, which also sets
			// trackTitleView so later updatePlayerState calls leave the title alone.
			if (statusText != null) setTrackTitle(statusText);
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		final Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means the launch intent asked for no particular track.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// If we didn't just came out of a config change, and this is the first
		// time we are in this activity, then we are a candidate for auto-play.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		
		// When the playlist manager is already loading or expanding, the result will arrive
		// through PlaylistManagerReceiver, so no new request is started here.
		if (!Radio264583_PlaylistManager.isLoadingOrExpanding(this))
		{
			// A playlist is expandable when Playlist.isExpandable says so for the track types and
			// files arrays; it is then loaded or expanded by the manager service instead of built
			// here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264583_track_types, R.array.Radio264583_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				// Load the saved playlist; right after a config change the age check is skipped.
				long maxAge = 24 * 60 * 60 * 1000; // 24 hrs
				// Drops the age limit to 0 when a track-info dialog was showing or loading before
				// the restart.
				if (showingTrackInfo || loadingTrackInfo) maxAge = 0;
				// Normally passes 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, as the maximum
				// age; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist(maxAge);
			}
			else
			{
				// Builds the whole playlist synchronously from four resource arrays;
				// getShuffleMode here sees a null playlist and an unbound player in a new
				// instance, so it yields SEQUENTIAL.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				// The same id is given to the playlist built in expandPlaylist, so both ways of
				// creating it carry one identity.
				expander.id = "Radio264583/radio_playlist_1047550_483435_264583";
				Playlist.PlaylistBuilder tracksExpander = expander.addTracks(this, R.array.Radio264583_track_files, R.array.Radio264583_track_titles, R.array.Radio264583_track_descriptions, R.array.Radio264583_track_types);
				tracksExpander.creationMode = Playlist.CreationMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();
				
				updatePlaylistView();
			}
		}
		else
		{
			// After a configuration change these flags came from the bundle, so they are computed
			// again only on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio264583_track_types, R.array.Radio264583_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Radio264583_PlaylistManager.isExpanding(this))
			{
				// The menu does not exist yet during onCreate, so this only records the request
				// for onCreateOptionsMenu to act on.
				showRefreshing();
			}
		}
		
		// Makes the hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// get screen orientation
		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// -1 tells applyControlsColor to take the text colour from the toolbar theme.
		applyControlsColor(-1);
	}
	
	/**
	 * Defaults used until applyControlsColor replaces them from the theme or the toolbar swatch.
	 */
	private int controlsColor = 0xDFFFFFFF;
	private int controlsTintColor = 0xDFFFFFFF;
	
	/**
	 * Resolves the controls colour, then tints the play, pause and stop icons with SRC_IN and
	 * colours the title and time text; any of these views absent from the layout is skipped. An
	 * explicit colour equal to 0xFFFFFFFF is the int -1 and is handled like the theme sentinel.
	 */
	private void applyControlsColor(int textColor)
	{
		// -1 means: take the text color from the toolbar theme
		if (textColor == -1)
		{
			final int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			// With no toolbar theme attribute the previous controlsColor is kept.
			if (themeAttr != 0)
			{
				final Context themeContext = ThemeUtils.createThemedContext(this, themeAttr);
				controlsColor = ThemeUtils.getTextColor(themeContext);
			}
		}
		else
		{
			controlsColor = textColor;
		}
		
		// The tint starts equal to the controls colour and is replaced by the theme's tint for it
		// when a toolbar theme exists.
		controlsTintColor = controlsColor;
		final int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeAttr != 0)
		{
			final Context themeContext = ThemeUtils.createThemedContext(this, themeAttr);
			controlsTintColor = ThemeUtils.getTintColor(themeContext, controlsColor);
		}

		final ImageView playBtn = (ImageView) findViewById(R.id.play);
		if (playBtn != null)
		{
			playBtn.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
		if (pauseBtn != null)
		{
			pauseBtn.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(controlsColor);
		}
		
		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(controlsColor);
		}
		
		final ImageView stopBtn = (ImageView) findViewById(R.id.stop);
		if (stopBtn != null)
		{
			stopBtn.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Called with the toolbar's palette colours; a background of -1 leaves the controls bar
	 * unpainted, while the text colour is always applied, with -1 again meaning the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(final int bgColor, int textColor)
	{
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyControlsColor(textColor);
	}
	
	/**
	 * Overridden with an empty body, so nothing runs here when the user leaves the activity.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * Set when the player connects and cleared in onDestroy; every use checks it for null first.
	 */
	private AudioService audioService;       // Reference to the player service, if bound
	private boolean serviceBound = false;    // Is service currently bound?
	/**
	 * True from the bindService call until onStop; it keeps onStart from binding twice while a
	 * connection is pending and makes onStop unbind even before onServiceConnected has run.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * Runs when the player service binds: it refreshes the controls, resumes blinking for a paused
	 * track of this playlist, reconciles playlists and may start auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service that can come back empty, which is why
			// the code below checks audioService for null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Called before the playlists are reconciled, so it compares this activity's playlist
			// against the player's as they were at connect time.
			updatePlayerState();
			
			if (audioService != null)
			{
				// A track paused on this playlist gets its blinking time display back after the
				// activity returns.
				if (isPlayingThisPlaylist())
				{
					final AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null) blinkController.start();
					}
				}
			}
			
			// Use the "connect" time to sync-up the playlist
			if (playlist != null)
			{
				if (audioService != null)
				{
					final Playlist playerPlaylist = audioService.getPlaylist();
					final boolean isCurrentPlaylist = playlist.isSamePlaylist(playerPlaylist);
					// If the player already holds a non-empty playlist, this activity adopts it
					// when it is the same playlist and otherwise leaves the player alone; an empty
					// or null player playlist is replaced with this one.
					if (playerPlaylist != null && playerPlaylist.size() != 0)
					{
						// Keep the player's playlist when it matches this activity's playlist
						if (playlist.isSamePlaylist(playerPlaylist))
						{
							// Sharing the player's instance means index and state changes made by
							// the player are seen here without copying.
							playlist = playerPlaylist;
							// Tags the player with type 3, the same value the bind intent carries
							// as its player-type extra.
							audioService.playerType = 3;
							audioService.setUseCache(false);
							final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) adapter.setPlaylist(playerPlaylist); // sync with the service's playlist
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setUseCache(false);
					}
					
					// An explicit track index takes precedence over the pending auto-play. Either
					// one plays only when the player is stopped, or paused on another playlist,
					// and is consumed either way; for example AutoPlayTrack 2 with the player
					// paused on this same playlist starts nothing and resets the index to -1.
					if (autoPlayTrackIndex >= 0)
					{
						if ((audioService != null && audioService.isStopped()) ||
							(audioService != null && audioService.isPaused() && !isCurrentPlaylist))
						{
							playTrack(autoPlayTrackIndex);
						}
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						if ((audioService != null && audioService.isStopped()) ||
							(audioService != null && audioService.isPaused() && !isCurrentPlaylist))
						{
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	
	private AudioCacheService audioCacheService;       // Reference to the cache service, if bound
	
	/**
	 * When the cache service connects it is given its index files and a CacheSyncTask starts; the
	 * task reads activity fields, so its activity field is set before execute().
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.startLoad("Radio264583_cache.dat");
			loadTask = new CacheSyncTask();
			loadTask.activity = Radio264583.this;
			loadTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// serviceConnectionFlag is also dropped here, so it is null whenever the cache service
			// is not connected.
			serviceConnectionFlag = null;
		}
	};
	
	// seek bar
	private SeekBar seekBar;            // Playback seekbar
	
	/**
	 * Each tick toggles the time text between visible and invisible; it is started for a paused
	 * track and stopped wherever playback resumes or stops, and those places force the text
	 * visible again.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkState)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				// blinkState starts false, so the first tick hides the time and the second shows
				// it.
				blinkState = !blinkState;
			}
		}
	});
	private boolean blinkState = false;
	
	/**
	 * Created on the thread that constructs the activity, so posting through it moves task
	 * callbacks onto the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Shows the player's position every second; it reposts itself only while the player is
	 * playing, so the chain ends on its own after a pause or stop. It is posted on the seek bar
	 * when there is one and otherwise on the time view, and onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int step = audioService.getPosition();
					
					// -1 means the player has no position; the seek bar still receives -1 while
					// the text shows "0:00".
					if (step != -1)
					{
						seekBar.setProgress(step);
						setTimeText(TimeFormatter.format(step));
					}
					else
					{
						seekBar.setProgress(step);
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000); // every second
					}
				}
				else
				{
					final int step = audioService.getPosition();
					
					if (step != -1)
					{
						setTimeText(TimeFormatter.format(step));
					}
					else
					{
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(this, 1000); // every second
					}
				}
			}
		}
	};
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Re-read on every start, so a changed preference takes effect when the activity comes
		// back.
		this.playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds only when neither bound nor already binding, since onStart can run again before
		// the earlier connection completes.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			
			final Intent streamingIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.START", null, this, AudioService.class);
			// Player type 3 travels both as an intent extra here and in the playerType field set
			// on connect.
			streamingIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
			bindService(streamingIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's result, so a refused bind leaves it false and is retried
		// on the next start.
		if (!cacheBound) cacheBound = bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		
		// The five player actions below are the ones AudioServiceReceiver handles; an action added
		// there must also be added to this filter.
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev483435.app1047550.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			// set ringtone
			final IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		// Filters the playlist manager's loaded, not-loaded, saved, expanded and error broadcasts
		// for PlaylistManagerReceiver.
		if (playlistReceiver == null)
		{
			// playlist loading/saving/expanding
			final IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Refreshes controls from an already connected player; on the first start audioService is
		// still null and nothing changes until the connection callback.
		updatePlayerState();
	}

	/**
	 * Runs only for an expandable playlist: a manager status of EXPANDED starts a new expansion,
	 * SAVED reloads the saved file with the one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.resume();
			
			final PlaylistStatus status = Radio264583_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 24 * 60 * 60 * 1000; // 24 hrs
				loadPlaylist(maxAge);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	private boolean configChanging;
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Writes the list position, player state and current track on every pause so the next
		// start can restore the scroll position.
		savePlayerState();
		// onRetainCustomNonConfigurationInstance sets this to true, and each pause resets it.
		configChanging = false;
	}
	
	@Override
	public void onDelayedAdLoad() 
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Saves only when the manager is not already saving or expanding; an expansion is started
		// with SAVE_AFTER_EXPANDING set, so it saves by itself.
		if (playlistExpandable && !Radio264583_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// Cancels with interruption; the task's loops stop at their next isCancelled check and
		// onPostExecute then skips the list refresh.
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		
		// Unbinds even when only binding, since a bindService call that has not yet connected
		// still needs unbindService.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The updater may have been posted on either view, so it is removed from both.
		if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
		if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
		
		// Stops blinking and leaves the time visible so it is not stuck hidden when the activity
		// returns.
		if (blinkController != null) blinkController.stop();
		if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
		
		// Clearing the title view reference makes the next updatePlayerState set the title from
		// the player again; the seek bar is looked up again only on a Stopped state.
		trackTitleView = null;
		seekBar = null;
		
		// Collapses any refresh progress and clears a deferred request, so it does not start again
		// when the menu is rebuilt.
		hideRefreshing();
	}
	
	/**
	 * Created on first use and reused by showToast, so a new message replaces the text of the one
	 * still showing.
	 */
	private Toast toast = null;
	
	@Override
	protected void onDestroy()
	{
		// Cancels a running info lookup so its callback does not try to show dialogs for a
		// destroyed activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is under way; the base class still supplies the object
		// that is returned.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}
	
	/**
	 * Gives the manager an empty playlist shell with this playlist's id and settings, then asks it
	 * to fill the shell from the four resource arrays and save the result to the playlist file.
	 * PlaylistManagerReceiver handles the PLAYLIST_EXPANDED or ERROR broadcast that follows.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264583_PlaylistManager.class);
		final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.id = "Radio264583/radio_playlist_1047550_483435_264583";
		expander.creationMode = Playlist.CreationMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The playlist object travels through a static setter on the manager, because the intent
		// carries only resource ids, the filename and the save flag.
		Radio264583_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264583_track_files);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264583_track_titles);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264583_track_descriptions);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264583_track_types);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264583_playlist.json");
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
		// hideRefreshing.
		showRefreshing();
	}
	
	/**
	 * Creates the adapter on first call and otherwise swaps in the current playlist, restores the
	 * saved scroll position, and gives auto-play a chance when the playlist arrives after the
	 * player has connected.
	 */
	private void updatePlaylistView()
	{
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264583));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		
		// restore list scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// If ready to auto-play a track, then do so now
		if (playlist != null && audioService != null)
		{
			boolean isCurrentPlaylist = false;
			if (autoPlayTrackIndex >= 0)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				isCurrentPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
				
				if ((audioService != null && audioService.isStopped()) ||
					(audioService != null && audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				isCurrentPlaylist = playlist.isSamePlaylist(audioServicePlaylist);
				
				if ((audioService != null && audioService.isStopped()) ||
					(audioService != null && audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	private int autoPlayTrackIndex = -1;
	
	/**
	 * Negative indices are ignored; any other index goes straight to playTrack.
	 */
	@Override
	public final void onItemClick(int trackIndex)
	{
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Sets the playlist's current index first, then plays only when the adapter has an item at
	 * that index and the player is connected. The play request goes through startService so the
	 * player keeps running after this activity unbinds; when it is not bound yet, the same intent
	 * also binds it.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		
		// recyclerView is dereferenced here without a check, so this needs onCreate to have found
		// the recycler.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist); // attach the current playlist to the audio service before asking it to play
			audioService.playerType = 3;
			audioService.setUseCache(false);
			
			final Intent intent = new Intent(audioService.getPlayAction(), null, Radio264583.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", trackIndex);
			
			startService(intent);
			
			trackTitleView = null; // force the title view to be looked up again
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlayerState();
			}
		}
	}
	
	/**
	 * The named preference file holding the REPEAT_MODE and PLAYLIST_MODE choices, which is
	 * different from the activity preferences used for the scroll position.
	 */
	private SharedPreferences getPreferences()
	{
		return getSharedPreferences("com.mivorio.dev483435.app1047550.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Applies the repeat mode to the player and this playlist, stores its enum name, and shows the
	 * feedback text as a toast when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = getPreferences();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit() writes synchronously, so the stored value is on disk when the method
				// returns.
				editor.commit();
			}
		}
		
		if (feedbackText != null && feedbackText.length() > 0) showToast(feedbackText);
	}
	
	/**
	 * Sets the mode on this playlist and on the player's playlist separately, because they can be
	 * different objects when the player is on another playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String feedbackText)
	{
		if (playlist != null) playlist.shuffleMode = playlistMode;
		
		Playlist audioServicePlaylist = null;
		if (audioService != null) audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null) audioServicePlaylist.shuffleMode = playlistMode;
		
		final SharedPreferences prefs = getPreferences();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		
		if (feedbackText != null && feedbackText.length() > 0) showToast(feedbackText);
	}
	
	/**
	 * Precedence is this playlist's mode, then the player's, then SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getShuffleMode();
			}
			else
			{
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return playlistMode;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), and, when
	 * there is a playlist, its player state name and current index. Nothing is written without a
	 * layout manager.
	 */
	private void savePlayerState()
	{
		// save current scroll position
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	// Menu
	private boolean shareMenuVisible = true;
	
	/**
	 * The share item is always shown as an action, and the refresh item is kept only when
	 * needRefreshAction is set; a refresh requested before the menu existed starts as soon as the
	 * item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareMenuVisible)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) 
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction)
		{
			// Kept so showRefreshing and hideRefreshing can expand and collapse its action view
			// later.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) showRefreshing();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items left unhandled fall through to the base class; the two shuffle cases never set
		// handled, so the base class sees them too.
		boolean handled = false;
		switch (item.getItemId()) 
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Stores the scroll position and player state before the expansion replaces the
				// playlist.
				savePlayerState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			// With an active player, the text is listening_to formatted with the now-playing title
			// (unless it is the no-track text), followed by a space and the uri for URL tracks.
			// Otherwise the playlist's current item goes through buildShareText, and empty text
			// falls back to listening_to with the app name.
			case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.isActive())
				{
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					final AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isUrl())
					{
						if (text.length() > 0) text += " ";
						text += track.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildShareText(playlist.getCurrentItem());
				}
				if (text.length() == 0)
				{
					final String appName = AppInfo.getAppName(this, iconResId);
					text = getString(R.string.listening_to, appName);
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stopping goes through an intent to the service rather than a direct call.
					startService(new Intent(audioService.getStopAction(), null, Radio264583.this, audioService.getClass())); // starting the service with an intent causes it to be notified
				}
				handled = true;
				break;
			}
		}
		return (handled || super.onOptionsItemSelected(item));
	}
	
	/**
	 * These flags decide both which context-menu items are added and whether a selected item acts;
	 * as initialised only sharing is enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	
	/**
	 * False whenever the player or playlist is missing; otherwise the answer is
	 * Playlist.isSamePlaylist against the player's playlist.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean isThisPlaylist = false;
		if (audioService != null && playlist != null)
		{
			isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return isThisPlaylist;
	}
	
	/**
	 * Each menu item encodes the action as its group id and the track index as its item id;
	 * onContextItemSelected decodes the pair the same way, so the two methods must agree on the
	 * group numbers.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int aIndex)
	{
		if (playlist != null && playlist.isValidIndex(aIndex))
		{
			final AudioItem item = playlist.getItem(aIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track-info flow and is added only when the playlist returns an
				// item for the index.
				menu.add(6, aIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also needs hasPhoneService, so devices whose phone type is NONE
			// never see it.
			if (ringtoneAllowed && hasPhoneService())
			{
				menu.add(1, aIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, aIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, aIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, aIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * The item id carries the track index and the group id the action; an id of -1 and unknown
	 * groups are passed to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		final int itemIndex = menuItem.getItemId();
		if (itemIndex != -1)
		{
			handled = true;
			
			final int groupId = menuItem.getGroupId();
			switch (groupId)
			{
				// Sound-setting groups 1 to 3 first need write-settings permission, then storage
				// permission, and only then call setAudioAs; the group number is carried through
				// as both the file type and the permission request code.
				case 1: // Ringtone
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							checkStoragePermission(1, itemIndex);
						}
						else
						{
							checkSettingsPermission(1, itemIndex);
						}
					}
					break;
				case 2: // Sound
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							checkStoragePermission(2, itemIndex);
						}
						else
						{
							checkSettingsPermission(2, itemIndex);
						}
					}
					break;
				case 3: // Alarm
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							checkStoragePermission(3, itemIndex);
						}
						else
						{
							checkSettingsPermission(3, itemIndex);
						}
					}
					break;
				case 4: // Share
					if (shareAllowed)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(itemIndex);
							if (item != null)
							{
								String text = buildShareText(item);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, AppInfo.getAppName(this, iconResId));
								}
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case 6: // Info
					if (playlist != null)
					{
						final AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
						{
							item.type.isLiveStream();
							// Storing the item before showDialog(3) lets onPrepareDialog find it
							// and start the matching lookup.
							pendingItem = item;
							showDialog(3);
						}
					}
					break;
				// Queues a download that starts playback once done. The play intent is wrapped in
				// a PendingIntent with a fresh request code from IdGenerator, so requests for
				// different tracks are not merged into one PendingIntent by the system.
				case 11: // Play
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							final int requestCode = IdGenerator.nextId();
							final Playlist thisPlaylist = playlist;
							String trackTitle = item.title;
							
							final Intent playIntent = new Intent(
								"com.mivorio.dev483435.app1047550.audio.action.PLAY", 
								null, 
								this, 
								AudioService.class);
							
							playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", itemIndex);
							playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
							if (thisPlaylist != null)
							{
								playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID", thisPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX", Radio264583_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TITLE", trackTitle);
							}
							
							// Intent that loads the playlist when the user returns from the playing audio notification
							final Intent loadPlaylistIntent = Radio264583_PlaylistManager.createLoadIntent(this, "Radio264583_playlist.json");
							playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
							
							final PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoPlayIntent != null)
							{
								// A bound cache service is called directly; otherwise the same
								// download goes out as a DOWNLOAD intent carrying the auto-play
								// PendingIntent.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
								}
								else
								{
									final Intent cacheIntent = new Intent(
										"com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", 
										null, 
										getApplicationContext(), 
										AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", item.uri);
									cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Same download path as group 11 but without auto-play; live streams and
				// non-downloadable items are skipped.
				case 12: // Cache
					if (playlist != null)
					{
						final AudioItem item = playlist.getItem(itemIndex);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri);
							}
							else
							{
								final Intent cacheIntent = new Intent(
									"com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; there is no intent fallback here.
				case 13: // Stop Caching
					if (playlist != null && audioCacheService != null)
					{
						final AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 14: // Play
					playTrack(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15: // Play
					playTrack(itemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the player is on this playlist and the chosen row
				// is its current track, so a menu opened on another row does nothing.
				case 16: // Pause
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
						audioService.playerType = 3;
						audioService.setUseCache(false);
						startService(new Intent(audioService.getPauseAction(), null, Radio264583.this, audioService.getClass()));
					}
					break;
				case 17: // Stop
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
						audioService.playerType = 3;
						audioService.setUseCache(false);
						startService(new Intent(audioService.getStopAction(), null, Radio264583.this, audioService.getClass()));
					}
					break;
				// For the current track the player seeks to 0 and the cached progress resets; for
				// any other track only the cached progress resets, which needs the cache service.
				// The list is refreshed only when one of those happened.
				case 18: // Rewind
					if (audioService != null && playlist != null)
					{
						boolean wasUpdated = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
							audioService.playerType = 3;
							audioService.setUseCache(false);
							audioService.seekTo(0); // immediately restart current track
							if (audioCacheService != null) 
							{
								audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
							}
							wasUpdated = true;
						}
						else if (audioCacheService != null) 
						{
							audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
							wasUpdated = true;
						}
						
						if (wasUpdated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deletes the cached copy directly when the cache service is bound, otherwise
				// through a DELETE intent.
				case 19: // Delete
					if (playlist != null)
					{
						final AudioItem item = playlist.getItem(itemIndex);
						if (item != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCache(item.uri);
							}
							else
							{
								final Intent cacheIntent = new Intent(
									"com.mivorio.dev483435.app1047550.AudioCache.action.DELETE", 
									null, 
									getApplicationContext(), 
									AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", item.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				default:
					handled = false;
					break;
			}
		}
		return (handled || super.onContextItemSelected(menuItem));
	}
	
	/**
	 * Records the pending request, then either acts at once when storage write permission is held
	 * or asks for it using fileType as the request code so onRequestPermissionsResult can map the
	 * answer back. For example, fileType 2 with permission already held calls setAudioAs with
	 * TYPE_NOTIFICATION and clears the pending fields.
	 */
	private void checkStoragePermission(int fileType, int trackIndex)
	{
		this.pendingPermissionRequest = fileType;
		this.pendingPermissionTrack = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
			PackageManager.PERMISSION_GRANTED)
		{
			// True when the user has turned the request down before, so an explanation dialog is
			// shown first and the system request follows only after OK.
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				/* Explain to the user why we need to write to storage */
				
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int button)
					{
						switch (button)
						{
						case DialogInterface.BUTTON_POSITIVE:
							android.support.v4.app.ActivityCompat.requestPermissions(Radio264583.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							break;
						default:
							// User denied permission
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				};
				
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};
				
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, fileType);
			}
		}
		else
		{
			switch (fileType)
			{
			case 1: // Ringtone
				setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // Sound
				setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // Alarm
				setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	/**
	 * The positive and negative buttons share one listener, which tells them apart by the button
	 * constant.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Codes 1 to 3 map to the ringtone, notification and alarm types; an empty grantResults array,
	 * as when the request is interrupted, does nothing. The pending fields are cleared for every
	 * code, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1: // Ringtone
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2: // Sound
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3: // Alarm
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}
	
	/**
	 * Records the pending request and explains the need; OK opens the system page for this
	 * package's write-settings permission with request code 50, and onActivityResult carries on to
	 * the storage step from there.
	 */
	private void checkSettingsPermission(int fileType, int trackIndex)
	{
		this.pendingPermissionRequest = fileType;
		this.pendingPermissionTrack = trackIndex;
		
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				switch (i)
				{
				case DialogInterface.BUTTON_POSITIVE:
					final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					settingsIntent.setData(Uri.parse("package:com.mivorio.dev483435.app1047550"));
					startActivityForResult(settingsIntent, 50);
					break;
				default:
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		};
		
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}
	
	/**
	 * Before API 23 (M) there is no runtime write-settings check, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}
	
	/**
	 * Shows the refresh progress now, or once the refresh action exists.
	 */
	private void showRefreshing()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenActionReady = false;
		}
		else
		{
			// The refresh item does not exist yet, so the request is remembered for
			// onCreateOptionsMenu.
			startProgressWhenActionReady = true;
		}
	}
	
	/**
	 * Also clears a deferred request, so a menu created later will not start progress that has
	 * already been cancelled.
	 */
	private void hideRefreshing()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenActionReady = false;
	}
	
	/**
	 * Clears the pending lookup state at once, so a cancel of the progress dialog becomes a no-op,
	 * then does the dialog work on the main thread because task callbacks may arrive on another
	 * thread. With stream info the title becomes the item title, two line separators and the song
	 * title, e.g. "Jazz" and "Tune" give "Jazz", blank line, "Tune".
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo resolved)
	{
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					
					if (resolved != null && resolved != ShoutcastInfo.empty())
					{
						final String newline = System.getProperty("line.separator");
						if (resolved.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newline + newline + resolved.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						
						// The status line says online for any non-zero status, followed by
						// current/unique, peak and maximum listeners and the bitrate, one per
						// line.
						trackInfoShoutcast =
							getString(resolved.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
								getString(R.string.metadata_current_listeners, resolved.currentListeners, resolved.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, resolved.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, resolved.maxListeners) + newline +
								getString(R.string.metadata_bitrate, resolved.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// A stream has no artist, album or year, so those sections are emptied and
					// onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					hasNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * True when the uri is non-null and differs from the last uri whose stream lookup failed; for
	 * example, after uri U fails, the next info request for U skips the lookup and shows the
	 * dialog without stream details.
	 */
	private boolean hasNewBadHtml(String resolvedFrom)
	{
		return resolvedFrom != null && !resolvedFrom.equals(lastBadHtml);
	}
	
	/**
	 * Dialog 2 is the track-info view and dialog 3 an indeterminate progress dialog; cancelling
	 * dialog 3 cancels the running lookup and removes the dialog so it is created fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id)
		{
			case 2: 
				// Kept in a field because onPrepareDialog fills it in and onSaveInstanceState
				// reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override 
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				});
				
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override 
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				
				result = builder.create();
				break;
			case 3:
				result = new ProgressDialog(this);
				((ProgressDialog)result).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)result).setIndeterminate(true);
				
				result.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override 
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}
	
	/**
	 * For dialog 2 it fills the title and shows or hides the artist, album, year, stream and
	 * description sections (heading, divider and text together) according to whether each value is
	 * empty. For dialog 3 it starts the lookup that fits pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) 
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						title.setText(trackInfoTitle);
					}
					else
					{
						// A track with no title still gets a visible title line from a resource
						// string.
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
					if (artistText != null) 
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistDivider != null) artistDivider.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumDivider = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumDivider != null) albumDivider.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearDivider = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
					if (yearText != null) 
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} 
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearDivider != null) yearDivider.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				
				final View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View divider = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (text != null) 
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} 
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (text != null) text.setVisibility(View.GONE);
				}
				
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
					if (descriptionText != null) 
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
					
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll is applied after the restored text has been
							// laid out; otherwise the offset would be clamped against an empty
							// view.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} 
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) 
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams are queried for stream info unless this uri failed last time, in
				// which case the dialog opens with no stream details.
				if (item.type.isLiveStream())
				{
					if (hasNewBadHtml(item.uri))
					{
						pendingItem = item;
						final StreamInfoTask artTask = new StreamInfoTask(new StreamInfoTask.PlayerListener()
						{
							@Override
							public void onShoutcastInfo(final ShoutcastInfo info)
							{
								showTrackInfo(item, info);
							}
							
							@Override
							public void onError(String url, int code)
							{
								// Only the uri is recorded here, so the next request for the same
								// stream skips the lookup.
								lastBadHtml = item.uri;
							}
						});
						pendingTask = artTask;
						artTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					// Non-stream items read tag metadata; the callback posts to the main thread
					// before touching dialogs and fields.
					pendingItem = item;
					final TrackInfoCallback metadataListener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(final TrackInfo aItem)
						{
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										pendingItem = null;
										pendingTask = null;
										removeDialog(3);
										
										// Prefer the metadata read from the file, fall back to the playlist entry
										final TrackInfo source = (aItem != null ? aItem : new TrackInfo());
										// An empty or missing tag title falls back to the playlist
										// entry's title, while album, artist and year come only
										// from the tags.
										trackInfoTitle = (source.title != null && source.title.length() > 0 ? source.title : item.title);
										trackInfoAlbum = source.album;
										trackInfoArtist = source.artist;
										trackInfoYear = source.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					
					// Assets are opened through the asset manager, with the playlist folder
					// prefixed when it is non-empty; for example folder "music" and uri "a.mp3"
					// open "music/a.mp3".
					if (item.isAsset())
					{
						final AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
						pendingTask = assetTask;
						try
						{
							String assetFile = item.uri;
							if (playlist != null && playlist.folder != null && !("".equals(playlist.folder)))
							{
								assetFile = playlist.folder + "/" + assetFile;
							}
							assetTask.execute(getAssets().openFd(assetFile));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (mainHandler != null)
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						// Any other item is read by uri with StreamMetadataTask.
						final StreamMetadataTask streamTask = new StreamMetadataTask(metadataListener);
						pendingTask = streamTask;
						streamTask.execute(item.uri);
					}
				}
			}
			else
			{
				// No item is pending, so the progress dialog is removed, posted so removal happens
				// after the dialog finishes preparing.
				if (mainHandler != null)
				{
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Request 50 returns from the write-settings page; if the permission is now granted and a
	 * request is still pending, the flow continues with the storage check, and otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50: // Set Settings
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
				{
					checkStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Treats a missing TelephonyManager as having phone service; only a phone type of NONE returns
	 * false.
	 */
	private boolean hasPhoneService()
	{
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for ringtones only, that the device has phone service. It
	 * then hands the item, playlist folder and type to SetRingtoneService; each failed check shows
	 * its own toast.
	 */
	private void setAudioAs(int track, int rType)
	{
		// External storage has to be mounted
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				final AudioItem item = (playlist.isValidIndex(track) ? playlist.getItem(track) : null);
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (hasPhoneService() || rType != RingtoneManager.TYPE_RINGTONE)
						{
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE", rType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// The toast names the sound type through getTypeName, so rType must be one
						// of the three RingtoneManager types handled there.
						final String typeName = getTypeName(rType);
						final String format = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, format, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			final String typeName = getTypeName(rType);
			final String format = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, format, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getTypeName(int aRingtoneType)
	{
		String typeName;
		switch (aRingtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + aRingtoneType);
		}
		return typeName;
	}
	
	/**
	 * Appends album, artist and year in that order inside parentheses, separated by commas, when
	 * any of them is set. For example title "Song", album "A", year "1999" gives "Song (A, 1999)",
	 * and a URL item adds a space and its uri; without a title the uri alone is used. The result
	 * is always wrapped in the listening_to string.
	 */
	private String buildShareText(final AudioItem item)
	{
		String text = "";
		
		if (item != null)
		{
			final String title = item.title;
			if (title != null && title.length() > 0)
			{
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					text = title + " (";
					
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
						{
							text += ", " + artist;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					} 
					else if (hasArtist) 
					{
						text += artist;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear) 
					{
						text += year;
					}
					
					text += ")";
				}
				else
				{
					text = title;
				}
				
				if (item.isUrl())
				{
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		
		text = getString(R.string.listening_to, text);
		
		return text;
	}

	/**
	 * The last text put in the title; it is saved across configuration changes and compared with
	 * the no-track text to decide when a stopped player clears the title.
	 */
	private String statusText;

	/**
	 * Records the text, then looks up the title view only when the cached reference is null, which
	 * happens after onStop or playTrack clear it.
	 */
	private void setTrackTitle(String aText)
	{
		statusText = aText;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(aText);
		}
	}
	
	private void setTimeText(String aText)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(aText);
		}
	}
	
	/**
	 * Play sends the playlist's current index, or 0 without a playlist, and a current index of -1
	 * is sent as is. Previous and next go to the player only when it is on this playlist;
	 * otherwise they just move this playlist's index and redraw the rows. Repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The play button hands this playlist to the player first, so it plays this
					// list even if it was on another one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					final Intent intent = new Intent(audioService.getPlayAction(), null, Radio264583.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0); 
					intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, Radio264583.this, audioService.getClass())); // starting the service with an intent causes it to be notified
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, Radio264583.this, audioService.getClass())); // starting the service with an intent causes it to be notified
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, Radio264583.this, audioService.getClass())); // starting the service with an intent causes it to be notified
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, Radio264583.this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL); 
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE using whichever mode getShuffleMode
				// reports, and shows a toast for the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				switch (mode)
				{
					// figure out next
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Does nothing unless the player is on this playlist. The title is taken from the player only
	 * when the title view reference is null, the time text shows its position or "0:00", and while
	 * playing the updater is removed and reposted so that only one chain of one-second updates
	 * runs.
	 */
	private void updatePlayerState()
	{
		// Player exists and playlist's track is the player's track
		if (audioService != null && isPlayingThisPlaylist()) 
		{
			if (audioService.isActive())
			{
				if (trackTitleView == null) 
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				final int step = audioService.getPosition();
				if (step != -1)
				{
					setTimeText(TimeFormatter.format(step));
				}
				else
				{
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000); // every second
				}
			}
			else
			{
				setTimeText("0:00");
			}
			// Runs whether or not the player is active, so the play and pause buttons always
			// follow the player's playing flag.
			updateControls(audioService.isPlaying());
		}
	}
	
	/**
	 * The maximum age in milliseconds goes with the filename; the result comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void loadPlaylist(long expireAfterMillisecs)
	{
		final Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.action.LOAD", null, this, Radio264583_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264583_playlist.json");
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", expireAfterMillisecs);
		startService(intent);
	}
	
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.action.SAVE", null, this, Radio264583_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264583_playlist.json");
		// The playlist is handed over through the manager's static setter before the intent
		// starts, because the intent itself names only the file.
		Radio264583_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Counts as playing only when the player is also on this playlist; exactly one of play and
	 * pause is visible when both buttons exist.
	 */
	private void updateControls(boolean playing)
	{
		playing = playing && isPlayingThisPlaylist();
		
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Empty or null text shows nothing; otherwise the single reused toast is updated and shown.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) 
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Copies the player's position into the updated playlist when both are linked,
	 * then attaches the updated playlist to the player.
	 */
	private void syncServicePlaylist(Playlist updatedPlaylist)
	{
		if (audioService != null && updatedPlaylist != null)
		{
			final Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				Playlist.checkState();
				
				// When the player's playlist differs from this activity's current one and is not
				// the same playlist as the update, the method returns without attaching anything.
				if (!audioPlaylist.isEqualTo(playlist))
				{
					if (!audioPlaylist.isSamePlaylist(updatedPlaylist)) return;
					
					// Trusts the player's index only when its item matches the track the player
					// reports; otherwise it searches the update for that track, first by item and
					// then by uri, and an index of -1 leaves the update's index unchanged.
					int activePlaylistIndex = audioPlaylist.getCurrentIndex();
					if (activePlaylistIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(activePlaylistIndex), audioService.getCurrentItem()))
					{
						// The player's position does not match the playing track, so look the track up
						final AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							activePlaylistIndex = updatedPlaylist.indexOf(currentTrack);
							if (activePlaylistIndex == -1)
							{
								activePlaylistIndex = updatedPlaylist.indexOfUri(currentTrack.uri); // look for matching URI
							}
						}
						else
						{
							activePlaylistIndex = -1;
						}
					}
					
					if (updatedPlaylist.isValidIndex(activePlaylistIndex))
					{
						updatedPlaylist.setCurrentIndex(activePlaylistIndex);
					}
				}
				// The player state is copied whenever the player had a playlist; a player without
				// one simply gets the update attached.
				updatedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(updatedPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Reconciles the cache index with the files on disk and with the player state. It reads the
	 * activity's playlist and player once, from a background thread, and the activity field must
	 * be set before execute().
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio264583 activity;
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean) result;
			if (!isCancelled())
			{
				if (updated && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean glyphUpdated = false;
			// The playlist and player are read once at the start; if the activity replaces them
			// while the scan runs, the scan keeps working on the old objects.
			final Playlist syncPlaylist = activity.playlist;
			final AudioService syncAudioService = activity.audioService;
			if (syncPlaylist != null && activity.audioCacheService != null)
			{
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (syncAudioService != null)
				{
					final boolean isAttachedToCurrentPlaylist = syncPlaylist.isSamePlaylist(syncAudioService.getPlaylist());
					// When the player is on another playlist, AudioItem.empty() stands in as the
					// current track for the comparisons below.
					final AudioItem currentTrack = (isAttachedToCurrentPlaylist ? syncAudioService.getCurrentItem() : AudioItem.empty());
					final int size = syncPlaylist.size();
					for (int index = 0; index < size && !isCancelled(); index++)
					{
						final AudioItem item = syncPlaylist.getItem(index);
						if (item != null)
						{
							final String localPath = item.uri;
							
							final boolean isCurrentTrack = item.isSameAs(currentTrack);
							
							// Only items with a complete cache entry are reconciled with the disk.
							// When caching is disabled no file is checked, so cacheImageExists
							// stays false and a cached entry is un-flagged.
							if (activity.audioCacheService.isComplete(localPath))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(localPath);
								// A cached entry whose file no longer exists loses its cached
								// flag; a DOWNLOADED entry that is not flagged is flagged when its
								// file exists and reset to NONE otherwise.
								if (cacheItem.cached)
								{
									boolean cacheImageExists = false;
									
									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										File tempFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
										cacheImageExists = tempFile.exists();
									}
									
									// If the cached file was removed then update the index
									if (!cacheImageExists)
									{
										activity.audioCacheService.setFlag(localPath, false);
										glyphUpdated = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean cacheImageExists = false;
										
										if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File tempFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
											cacheImageExists = tempFile.exists();
										}
										
										if (cacheImageExists)
										{
											activity.audioCacheService.setFlag(localPath, true);
										}
										else
										{
											activity.audioCacheService.setStatus(localPath, CacheItem.CacheState.NONE);
										}
										glyphUpdated = true;
									}
								}
								
								final CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a QUEUED entry for a downloadable,
								// non-live track is downloaded; an entry marked PLAYING or
								// STREAMING that is not the player's current track is set to
								// STOPPED.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream()) // only downloadable, non-live audio
									{
										activity.audioCacheService.download(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// Playing or streaming, but not the current track of the player
									if (!(isAttachedToCurrentPlaylist && isCurrentTrack))
									{
										activity.audioCacheService.setStatus(localPath, CacheItem.CacheState.STOPPED);
										glyphUpdated = true;
									}
								}
							}
							
							// The player's current track is marked STREAMING or PLAYING while it
							// plays, or PAUSED while paused; a stopped player leaves its state as
							// it is.
							if (isAttachedToCurrentPlaylist && isCurrentTrack)
							{
								if (syncAudioService.isPlaying())
								{
									if (syncAudioService.isStreaming())
									{
										activity.audioCacheService.setStatus(localPath, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setStatus(localPath, CacheItem.CacheState.PLAYING);
									}
									glyphUpdated = true;
								}
								else
								{
									if (syncAudioService.isPaused())
									{
										activity.audioCacheService.setStatus(localPath, CacheItem.CacheState.PAUSED);
										glyphUpdated = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// list, get, check/fix
					final int size = syncPlaylist.size();
					for (int index = 0; index < size && !isCancelled(); index++)
					{
						final AudioItem item = syncPlaylist.getItem(index);
						if (item != null)
						{
							final String localPath = item.uri;
							
							if (activity.audioCacheService.isComplete(localPath))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(localPath);
								if (cacheItem.cached)
								{
									boolean cacheImageExists = false;
									if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) 
									{
										File tempFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
										cacheImageExists = tempFile.exists();
									}
									if (!cacheImageExists)
									{
										activity.audioCacheService.setFlag(localPath, false);
										glyphUpdated = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										boolean cacheImageExists = false;
										
										if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
										{
											File tempFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
											cacheImageExists = tempFile.exists();
										}
										
										if (cacheImageExists)
										{
											activity.audioCacheService.setFlag(localPath, true);
										}
										else
										{
											activity.audioCacheService.setStatus(localPath, CacheItem.CacheState.NONE);
										}
										glyphUpdated = true;
									}
								}
							}
						}
					}
				}
			}
			else if (syncPlaylist != null)
			{
				final AudioCacheService service = activity.audioCacheService;
			}
			// Reports whether any entry changed so the UI thread knows whether to redraw the
			// list's cache glyphs.
			return new Boolean(glyphUpdated);
		}	
	}
	
	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one and is synced with the player, a playlist that could not be loaded triggers an
	 * expansion, and only an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Replace the playlist with the loaded one and keep the player in sync with it.
				boolean isAttachedToCurrentPlaylist = false;
				// Decided before the playlist is replaced: the player counts as attached when it
				// has no playlist or holds the same playlist as the old one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					isAttachedToCurrentPlaylist = true;
				}
				
				// The new playlist's repeat mode is always set to OFF, while shuffle is read
				// before the replacement so the previous playlist's mode carries over.
				final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				
				final Playlist updatedPlaylist = Radio264583_PlaylistManager.getCurrentPlaylist();
				
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist; // replace the member reference to the loaded playlist
					playlist.repeatMode = currentRepeatMode; // make sure the class reflects the current settings
					playlist.shuffleMode = currentShuffleMode; // make sure the class reflects the current settings
					syncServicePlaylist(playlist);
					
					// Updating the view can also start a pending auto-play now that the playlist
					// exists.
					updatePlaylistView();
					// The loaded playlist is written back to the playlist file right away.
					savePlaylist();
					
					if (isAttachedToCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updatePlayerState();
					
					// Resumes blinking when the player sits paused on this playlist.
					if (audioService != null && isPlayingThisPlaylist())
					{
						final AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused)
						{
							if (blinkController != null)
							{
								blinkController.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A saved playlist that could not be loaded, e.g. one older than the age limit, is
				// rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as PLAYLIST_LOADED, without saving the playlist
				boolean isAttachedToCurrentPlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					isAttachedToCurrentPlaylist = true;
				}
				
				final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				
				final Playlist updatedPlaylist = Radio264583_PlaylistManager.getCurrentPlaylist();
				
				if (updatedPlaylist != null)
				{
					playlist = updatedPlaylist; // replace the member reference to the expanded playlist
					playlist.repeatMode = currentRepeatMode; // make sure the class reflects the current settings
					playlist.shuffleMode = currentShuffleMode; // make sure the class reflects the current settings
					syncServicePlaylist(playlist);
				
					updatePlaylistView();
					
					if (isAttachedToCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// Runs even when the manager returned no playlist, so the progress display never
				// stays stuck after an expansion.
				hideRefreshing();
			}
			else if ("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// do nothing
			}
			else if ("com.mivorio.dev483435.app1047550.Radio264583.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws IllegalArgumentException if the status extra is not the name
					// of a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshing();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Receives both the ringtone-set and error broadcasts and takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Every broadcast is ignored unless the player is on this playlist, so a player on another
	 * playlist never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent)
		{
			final String action = intent.getAction();
			if (isPlayingThisPlaylist())
			{
				if ("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action))
				{
					final String state = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");
					intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);
					
					// A missing state extra makes valueOf throw, since Enum.valueOf rejects a null
					// name.
					AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
					switch (newState)
					{
						case Preparing:
							// Preparing shows the pause button, stops blinking, and resets the
							// progress to zero while the new track loads.
							if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
							updateControls(true);
							if (blinkController != null && timeCurrentView != null)
							{
								blinkController.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setTimeText("0:00");
							break;
						case Playing:
							// Playing calls updatePlayerState, which restarts the one-second
							// position updates.
							updatePlayerState();
							updateControls(true);
							if (blinkController != null && timeCurrentView != null)
							{
								blinkController.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updateControls(false);
							if (blinkController != null) blinkController.start();
							break;
						case Stopped:
							// The seek bar is looked up only on a Stopped state; the title is
							// cleared unless it already shows the no-track text.
							if (seekBar == null) 
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setTimeText("0:00");
							updateControls(false);
							if (blinkController != null && timeCurrentView != null)
							{
								blinkController.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						default:
							break;
					}

					// Every state change redraws the rows so each row's play/pause marker follows
					// the player.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) 
					{
						adapter.notifyDataSetChanged();		
					}
				}
				else if ("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action))
				{
					// Positions are shown on the seek bar when there is one; the time text is
					// always updated.
					if (seekBar != null)
					{
						final int progress = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					}
					else
					{
						final int progress = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(progress));
					}
				}
				else if ("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track text; real text is blanked while the player
					// is stopped and the title is not already the no-track text.
					if (text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
					setTrackTitle(text);
				}
				else if ("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED".equals(action))
				{
					// nothing to do
				}
				else if ("com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action))
				{
					final String errorMessage = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");
					if (errorMessage != null) 
					{
						// Player errors are shown in the title line in place of the track name.
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
}
