/*
 * Shows a fixed radio playlist in a RecyclerView and controls playback through a bound
 * AudioService, with an AudioCacheService for downloads. On creation it builds the playlist
 * directly from resource arrays, or, when the track list is expandable, asks
 * Radio264559_PlaylistManager to load or expand it and receives the result by local broadcast.
 * onStart binds both services and registers three local receivers. onStop saves the playlist,
 * cancels the cache sync task, unbinds and unregisters, so the two methods must stay paired.
 * Playback commands go out as service intents, and state, position and text changes come back
 * through AudioServiceReceiver.
 */
package com.mivorio.dev483435.app1047550;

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

import com.mivorio.dev483435.app1047550.AudioService.PlaybackState;
import com.mivorio.dev483435.app1047550.CacheItem.CacheState;
import com.mivorio.dev483435.app1047550.Playlist.RepeatMode;
import com.mivorio.dev483435.app1047550.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio264559 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it about the "material" key.
	 */
	private static MivorioActivity.ParentReachabilityChecker styleHelper = new MivorioActivity.ParentReachabilityChecker();

	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getIconResId, and the share paths pass
	 * it to AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * -1 in both pending fields means no sound-setting request is waiting. requestRingtoneAccess
	 * and requestWriteSettings set them, and they return to -1 after a result, a cancel or a
	 * negative button.
	 */
	private int toolbarColor, pendingPermissionRequest = -1, pendingPermissionTrack = -1;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once by showToast and reused, so a new message replaces the text of the one on
	 * screen instead of stacking a second toast.
	 */
	private Toast toast = null;

	/**
	 * Both start at the same default and are overwritten by applyColors.
	 */
	private int toolbarThemeColor = -536870913, toolbarTextColor = -536870913;

	private AudioService audioService;
	/**
	 * bindRequested marks a bind that is in flight, so onStart does not bind twice and onStop
	 * still unbinds before the connection arrives. The ringtone, notification and alarm context
	 * entries appear only when their flags are true; share starts true. blinkVisible holds the
	 * visibility the next blink tick will apply.
	 */
	private boolean audioServiceBound = false, bindRequested = false, ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true, showShare = true, blinkVisible = false;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * cacheBindRequested stores the return value of bindService, so it stays false when the bind
	 * could not be started.
	 */
	private boolean cacheBound, cacheBindRequested;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver managerReceiver;
	private LocalBroadcastManager broadcaster;
	private ActionDialogHelper cacheObserver;

	/**
	 * Created on each cache-service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Created when the activity is constructed, so it posts to the main looper; background
	 * callbacks use it to reach the dialogs and fields on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;

	private Playlist playlist;

	/**
	 * The overrides below give the base activity fixed answers: a toolbar is shown, this is not a
	 * detail screen, custom window color is not handled here, and "Radio" is the analytics type.
	 */
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isParentReachable() { return (styleHelper.isReachable(this, "material")); }
	@Override
	public String[] getParentClassNamesArray() { return (getResources().getStringArray(R.array.activity_000_classes)); }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	/**
	 * The body is empty and super is not called, so the base class's handling of this hint does
	 * not run for this screen.
	 */
	@Override
	protected void onUserLeaveHint() { }
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Radio264559_activity_title); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);

		broadcaster = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio264559_activity_title);

		// The stub is redirected to the radio controls layout. With NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout file.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.radio_controls);
			controls.setInflatedId(View.NO_ID);
			View v = controls.inflate();
			if (v == null) controls.setVisibility(View.GONE);
		}

		// Each button is looked up once and wired to onClick; setPlayButtonsVisible repeats the
		// lookup if a field is still null.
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

		if (accentColor == -1) accentColor = AppInfo.getIconResId(this);

		// Set when a track-info lookup was in progress at save time; it forces the playlist load
		// below to use a max age of 0.
		boolean needInfo = false;

		// Restores what onSaveInstanceState wrote, so the key strings here must match that method,
		// including "LastBad7Html".
		if (state != null)
		{
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");

			lastBadHtml = state.getString("LastBad7Html");

			info = state.getParcelable("GettingTrackInfo");
			if (info != null) needInfo = true;
			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoText = state.getString("TrackInfoDescription");

			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");
			// Writing the saved status back through setTrackTitle also refills the title view.
			if (statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			showRefresh = state.getBoolean("NeedRefreshAction");
			haveTracks = state.getBoolean("PlaylistIsExpandable");
		}

		// Autoplay happens only on a fresh launch with no saved state that was not opened from the
		// notification. playPending carries that decision until refreshAdapter or the service
		// connection consumes it.
		boolean autoplay = state == null, started = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track was requested.
			track = intent.getIntExtra("AutoPlayTrack", -1);
			started = intent.getBooleanExtra("fromNotification", false);
		}
		autoplay = autoplay && !started;
		playPending = autoplay;

		// When the manager is idle, the playlist is loaded here. When it is already loading or
		// expanding, its broadcast will deliver the list later.
		if (!Radio264559_PlaylistManager.isLoadingOrExpanding(this))
		{
			haveTracks = Playlist.isExpandable(this, R.array.Radio264559_track_types, R.array.Radio264559_track_files);
			if (haveTracks)
			{
				showRefresh = true;
				// The max age is one day, 1000 × 60 × 60 × 24 = 86,400,000 ms, unless a track-info
				// dialog was showing or being fetched, in which case 0 is sent as
				// MAX_AGE_MILLISECS.
				loadPlaylist(!showingTrackInfo && !needInfo ? 1000L * 60L * 60L * 24L : 0L);
			}
			else
			{
				// A non-expandable list is built synchronously from the four resource arrays. The
				// id string is the same one expandPlaylist uses, and shuffle comes from
				// resolvePlaylistMode.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio264559/radio_playlist_" + "1047550" + "_" + "483435" + "_" + "264559";
				Playlist.PlaylistBuilder list = builder.addTracks(this, R.array.Radio264559_track_files, R.array.Radio264559_track_titles, R.array.Radio264559_track_descriptions, R.array.Radio264559_track_types);
				list.creationMode = Playlist.CreationMode.AUTOMATIC;
				list.shuffleMode = resolvePlaylistMode();
				list.repeatMode = RepeatMode.OFF;
				list.ownerClassName = getClass().getName();
				playlist = list.build();
				refreshAdapter();
			}
		}
		else
		{
			// With no saved state, the flags are recomputed because nothing was restored; while
			// expanding, the refresh spinner is shown or deferred.
			if (state == null)
			{
				showRefresh = Playlist.isExpandable(this, R.array.Radio264559_track_types, R.array.Radio264559_track_files);
				haveTracks = showRefresh;
			}
			if (Radio264559_PlaylistManager.isExpanding(this)) showRefreshing();
		}

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display dp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (dp != null) lastRotation = dp.getRotation();

		// -1 asks applyColors to read the foreground color from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * With -1, the color is read from the toolbar theme's text color and left at its current value
	 * when the theme attribute resolves to 0; otherwise newColor is used as given. The play, pause
	 * and stop icons are tinted with SRC_IN, and the title and time text are colored to match.
	 */
	private void applyColors(int newColor)
	{
		if (newColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
		}
		else
			toolbarThemeColor = newColor;

		toolbarTextColor = toolbarThemeColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme), toolbarThemeColor);

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(toolbarThemeColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(toolbarThemeColor);

		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		// -1 means no swatch was found. The controls background is then left alone, but the title
		// color is still applied, and a titleColor of -1 again falls back to the theme.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
		}
		applyColors(titleColor);
	}

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it is not running. Player type 3 is the same
		// value this class later writes into audioService.playerType.
		if (!audioServiceBound && !bindRequested)
		{
			bindRequested = true;

			Intent svcIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.START", null, this, AudioService.class);
			svcIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
			bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested) cacheBindRequested = bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created only while its field is null, and onStop unregisters and nulls
		// it, so every start/stop cycle registers each receiver exactly once with the local
		// broadcaster.
		if (audioReceiver == null)
		{
			IntentFilter svcFilter = new IntentFilter("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED");
			svcFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED");
			svcFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED");
			svcFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED");
			svcFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.ERROR");
			svcFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcaster.registerReceiver(audioReceiver, svcFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringFilter = new IntentFilter("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET");
			ringFilter.addAction("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR");
			ringFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcaster.registerReceiver(ringtoneReceiver, ringFilter);
		}

		if (managerReceiver == null)
		{
			IntentFilter mgrFilter = new IntentFilter("com.mivorio.dev483435.app1047550.Radio264559.PlaylistManager.broadcast.PLAYLIST_LOADED");
			mgrFilter.addAction("com.mivorio.dev483435.app1047550.Radio264559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			mgrFilter.addAction("com.mivorio.dev483435.app1047550.Radio264559.PlaylistManager.broadcast.PLAYLIST_SAVED");
			mgrFilter.addAction("com.mivorio.dev483435.app1047550.Radio264559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			mgrFilter.addAction("com.mivorio.dev483435.app1047550.Radio264559.PlaylistManager.broadcast.ERROR");
			mgrFilter.addCategory(Intent.CATEGORY_DEFAULT);
			managerReceiver = new PlaylistManagerReceiver();
			if (managerReceiver != null) broadcaster.registerReceiver(managerReceiver, mgrFilter);
		}

		// On a first start audioService is still null and this returns at once; the connection
		// callback calls it again once the service is bound.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is refreshed on restart. An EXPANDED status triggers a new
		// expansion, SAVED reloads with the one-day max age, and any other status leaves the list
		// as it is.
		if (haveTracks)
		{
			AdManager.resume();

			PlaylistStatus status = Radio264559_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(1000L * 60L * 60L * 24L);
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

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll position and player state to preferences before the activity can be
		// killed in the background.
		savePlaybackState();
		retainingInstance = false;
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

		// Skipped while the manager is already saving or expanding, so a second save does not
		// overlap one in progress.
		if (haveTracks && !Radio264559_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when either flag is set, which also covers a bind that was requested but has not
		// connected yet.
		if (audioServiceBound || bindRequested)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
		}
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcaster.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcaster.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (managerReceiver != null)
		{
			broadcaster.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}

		// Clearing trackTitle makes the next updatePlaybackUi fetch the now-playing text again,
		// because it refreshes the title only when this field is null.
		trackTitle = null;
		seekBar = null;

		hideRefreshing();
		// Stops the pause blinker and leaves the time visible so it is not stuck hidden mid-blink.
		if (progressBlinker != null) progressBlinker.stop();
		if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any track-info lookup still running so its callback does not post into a
		// destroyed activity.
		if (downloader != null)
		{
			downloader.cancel(true);
			downloader = null;
		}

		info = null;

		audioService = null;

		super.onDestroy();
	}

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return (super.onRetainCustomNonConfigurationInstance());
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// The item whose info was being fetched is saved so onCreate can tell that the lookup was
		// interrupted.
		if (info != null) state.putParcelable("GettingTrackInfo", info);

		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog scroll offset is captured only while the info dialog is showing and its
		// scroll view exists.
		if (showingTrackInfo && trackInfo != null)
		{
			View sv = trackInfo.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoText);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", showRefresh);
		state.putBoolean("PlaylistIsExpandable", haveTracks);

		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Registers a builder playlist that carries only id and modes as the manager's current list,
	 * then sends EXPAND with the four array resource ids and the JSON file name and asks for a
	 * save afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh
	 * spinner runs until one arrives.
	 */
	private void expandPlaylist()
	{
		Intent expander = new Intent("com.mivorio.dev483435.app1047550.Radio264559.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264559_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio264559/radio_playlist_" + "1047550" + "_" + "483435" + "_" + "264559";
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;
		builder.shuffleMode = resolvePlaylistMode();
		builder.repeatMode = RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio264559_PlaylistManager.setCurrentPlaylist(builder.build());
		expander.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264559_track_files);
		expander.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264559_track_titles);
		expander.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264559_track_descriptions);
		expander.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264559_track_types);
		expander.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264559_playlist.json");
		expander.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expander);
		showRefreshing();
	}

	/**
	 * Keys in the activity's own private preferences from getPreferences(MODE_PRIVATE), which is a
	 * different file from the named one returned by the no-argument getPreferences below.
	 */
	private static final String STATE_LIST_INDEX = "listIndex", STATE_PLAYER_STATE = "playerState", STATE_CURRENT_TRACK = "currentTrack";

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem miRefresh;

	/**
	 * startProgressWhenReady remembers a spinner request made before the refresh menu item
	 * existed. showRefresh decides whether that item stays in the menu, and haveTracks records
	 * whether the playlist is expandable.
	 */
	private boolean startProgressWhenReady, haveTracks, showRefresh;
	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the saved list index, which defaults to 0. Once both the playlist and the service exist,
	 * it consumes a pending track or autoplay. Playback starts only if the service is stopped, or
	 * paused on a different playlist. For example, AutoPlayTrack 2 while the service is paused on
	 * this same list starts nothing, but track is still reset to -1.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264559));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null)
		{
			int listIndex = state.getInt(STATE_LIST_INDEX, 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		if (playlist == null || audioService == null) return;

		if (track >= 0)
		{
			boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !match)) playTrack(track);
			track = -1;
		}
		else if (!playPending) return;
		else
		{
			boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !match)) playTrack(0);
		}
		playPending = false;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the playlist index first, so the selection moves even if the method then returns
	 * because the item or the service is missing. It then hands the playlist to the service with
	 * player type 3 and caching off, and sends a play intent carrying the track index.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item == null || audioService == null) return;

		audioService.setPlaylist(playlist);

		audioService.playerType = 3;
		audioService.setUseCache(false);

		Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		svcIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", position);
		startService(svcIntent);
		// Nulling trackTitle lets the next updatePlaybackUi read the new now-playing text.
		trackTitle = null;

		// If the service is not bound, the same intent is used to bind, and onServiceConnected
		// then refreshes the UI; otherwise the UI is refreshed at once.
		if (!audioServiceBound)
		{
			bindRequested = true;
			bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else updatePlaybackUi();
	}

	/**
	 * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
	 * activity-private file that holds the scroll index.
	 */
	private SharedPreferences getPreferences() { return (getSharedPreferences("com.mivorio.dev483435.app1047550.AudioActivity", Context.MODE_PRIVATE)); }

	/**
	 * Applies the mode to the service and the local playlist and stores its enum name with a
	 * synchronous commit. The options menu passes a null message and stays silent; the repeat
	 * indicator passes text and shows a toast.
	 */
	private void setRepeatMode(RepeatMode newMode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(newMode);
		if (playlist != null) playlist.repeatMode = newMode;
		SharedPreferences settings = getPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", newMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Unlike repeat, the shuffle mode is written onto the service's playlist object instead of
	 * through a service setter, and is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(ShuffleMode newMode, String message)
	{
		if (playlist != null) playlist.shuffleMode = newMode;
		Playlist currentList = audioService != null ? audioService.getPlaylist() : null;
		if (currentList != null) currentList.shuffleMode = newMode;
		SharedPreferences settings = getPreferences();
		if (settings != null)
		{
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", newMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * The local playlist's mode comes first, then the service's, and SEQUENTIAL is used when
	 * neither exists.
	 */
	private ShuffleMode resolvePlaylistMode()
	{
		ShuffleMode newMode = null;
		if (newMode == null)
		{
			if (playlist != null) newMode = playlist.shuffleMode;
			else if (audioService != null) newMode = audioService.getShuffleMode();
			else newMode = ShuffleMode.SEQUENTIAL;
		}
		return (newMode);
	}

	private void savePlaybackState()
	{
		if (layoutManager == null) return;
		// NO_POSITION, for example with an empty or unlaid list, is stored as 0 so refreshAdapter
		// always scrolls to a valid row.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putInt(STATE_LIST_INDEX, listIndex);
				if (playlist != null)
				{
					ed.putString(STATE_PLAYER_STATE, playlist.playerState.name());
					ed.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// With showShare the share item is kept as an action icon; otherwise it is removed from
		// the menu.
		if (showShare)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else menu.removeItem(R.id.share);
		// The refresh item is kept only when showRefresh is set. A spinner requested before the
		// menu existed is shown now, which also clears startProgressWhenReady.
		if (showRefresh)
		{
			miRefresh = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshing();
		}
		else
		{
			miRefresh = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		// This item only reports that there is no current track.
		case R.id.goto_current_track:
			{
				Toast.makeText(Radio264559.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		// The repeat items act only when a playlist exists; otherwise handled stays false and the
		// item passes to the superclass.
		case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;
		case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;
		case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;
		// The shuffle cases leave handled false, so the item is also passed on to the superclass.
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;
		// While the service is active, the message is the now-playing text followed by a space and
		// the stream uri for URL items. Otherwise it describes the playlist's current item. If
		// nothing was produced, it falls back to listening_to with the app name.
		case R.id.share:
			{
				String msg = "";
				if (audioService != null && audioService.isActive())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						msg = getString(R.string.listening_to, title);
					AudioItem nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null && nowPlaying.isUrl())
					{
						if (msg.length() > 0) msg += " ";
						msg += nowPlaying.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					msg = describeItem(playlist.getCurrentItem());
				}
				if (msg.length() == 0) msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);
				handled = true;
			}
			break;
		// Counted as handled even when no service is bound.
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The gate used by the receivers and the UI updates: true only when the bound service is
	 * playing a list with this playlist's identity.
	 */
	private boolean isPlayingThisPlaylist() { return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); }

	/**
	 * The menu item id carries the track position and the group id carries the action, and
	 * onContextItemSelected reads them back the same way. An invalid position produces no entries.
	 * The ringtone entry also needs a phone service.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneAllowed && hasPhoneService())
			menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed) menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
	}

	/**
	 * Group ids matched in onContextItemSelected; the menu item id holds the track position.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6, MENU_GROUP_RINGTONE = 1, MENU_GROUP_NOTIFICATION = 2, MENU_GROUP_ALARM = 3, MENU_GROUP_SHARE = 4, MENU_GROUP_DOWNLOAD_AND_PLAY = 11, MENU_GROUP_DOWNLOAD = 12, MENU_GROUP_CANCEL_DOWNLOAD = 13, MENU_GROUP_PLAY = 14, MENU_GROUP_PLAY_DOWNLOADED = 15, MENU_GROUP_PAUSE = 16, MENU_GROUP_STOP = 17, MENU_GROUP_CLEAR_ERROR = 18, MENU_GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * The first three codes are used both as sound-request types and as permission request codes,
	 * so onRequestPermissionsResult maps a code straight back to a sound type. Code 50 is used
	 * only with startActivityForResult.
	 */
	private static final int MENU_REQUEST_PERMISSION_RINGTONE = 1, MENU_REQUEST_PERMISSION_NOTIFICATION = 2, MENU_REQUEST_PERMISSION_ALARM = 3, MENU_REQUEST_PERMISSION_WRITE_SETTINGS = 50;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		// An id of -1 carries no track position, so the item goes to the superclass.
		if (position == -1) return super.onContextItemSelected(item);
		switch (item.getGroupId())
		{
		// Stores the item in info and shows the progress dialog; onPrepareDialog for that dialog
		// starts the actual lookup.
		case MENU_GROUP_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null)
					{
						trackItem.type.isLiveStream();
						info = trackItem;
						showDialog(Radio264559.DIALOG_GET_TRACK_INFO);
					}
				}
			}
			break;
		case MENU_GROUP_RINGTONE:
			{
				if (ringtoneAllowed)
				{
					// The system write-settings grant is checked first. Without it, the settings
					// screen is opened and onActivityResult resumes with the storage-permission
					// step.
					if (canWriteSettings()) requestRingtoneAccess(MENU_REQUEST_PERMISSION_RINGTONE, position);
					else requestWriteSettings(MENU_REQUEST_PERMISSION_RINGTONE, position);
				}
			}
			break;
		case MENU_GROUP_NOTIFICATION:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings()) requestRingtoneAccess(MENU_REQUEST_PERMISSION_NOTIFICATION, position);
					else requestWriteSettings(MENU_REQUEST_PERMISSION_NOTIFICATION, position);
				}
			}
			break;
		case MENU_GROUP_ALARM:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings()) requestRingtoneAccess(MENU_REQUEST_PERMISSION_ALARM, position);
					else requestWriteSettings(MENU_REQUEST_PERMISSION_ALARM, position);
				}
			}
			break;
		case MENU_GROUP_SHARE:
			{
				if (shareAllowed)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null)
						{
							String msg = describeItem(item2);
							if (msg.length() == 0) msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else Toast.makeText(Radio264559.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else Toast.makeText(Radio264559.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null) startActivity(shareIntent);
				}
			}
			break;
		// Builds a PendingIntent that will start AudioService with PLAY, the track index, player
		// type 3, the playlist id, the manager prefix and an optional title. A nested
		// PendingIntent reloads the saved playlist JSON. Each PendingIntent gets a fresh
		// IdGenerator id as its request code, so one does not replace another. The bound cache
		// service starts the download directly; otherwise a DOWNLOAD intent asks the service to do
		// it.
		case MENU_GROUP_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						int requestCode = IdGenerator.nextId();
						PendingIntent autoplayIntent = null;
						String title = item2.title;

						Intent playIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
						if (playlist != null) playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX", Radio264559_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TITLE", title);
						Intent loadIntent = Radio264559_PlaylistManager.createLoadIntent(this, "Radio264559_playlist.json");
						playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							if (audioCacheService != null) audioCacheService.startDownload(item2.uri, false, true, autoplayIntent);
							else
							{
								Intent dlIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								dlIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", item2.uri);
								dlIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", true);
								dlIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(dlIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Same as above but with no autoplay; the unbound path sends AUTOPLAY false.
		case MENU_GROUP_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						if (audioCacheService != null) audioCacheService.download(item2.uri);
						else
						{
							Intent dlIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							dlIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", item2.uri);
							dlIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false);
							startService(dlIntent);
						}
					}
				}
			}
			break;
		case MENU_GROUP_CANCEL_DOWNLOAD:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) audioCacheService.cancelDownload(item2.uri);
				}
			}
			break;
		case MENU_GROUP_PLAY:
		case MENU_GROUP_PLAY_DOWNLOADED:
			{
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		// Pause and stop act only when the service is on this playlist and the position is its
		// current track.
		case MENU_GROUP_PAUSE:
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;

						audioService.setUseCache(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
			}
			break;
		case MENU_GROUP_STOP:
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;

						audioService.setUseCache(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
			}
			break;
		// For the current track, playback is rewound to 0 and its cached progress is reset. For
		// any other track, only the cached progress is reset, and only when the cache service is
		// bound. The list is redrawn only if something was reset.
		case MENU_GROUP_CLEAR_ERROR:
			{
				if (audioService != null && playlist != null)
				{
					boolean reset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;

						audioService.setUseCache(false);
						audioService.seekTo(0);
						if (audioCacheService != null) audioCacheService.setProgress2(playlist.getUri(position), 0);
						reset = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(position), 0);
						reset = true;
					}
					if (reset)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case MENU_GROUP_DELETE_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null)
					{
						if (audioCacheService != null) audioCacheService.deleteCache(item2.uri);
						else
						{
							Intent dlIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							dlIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", item2.uri);
							startService(dlIntent);
						}
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every recognised group reports the item as handled, even when a null check skipped the
		// action.
		return true;
	}

	/**
	 * Records the request so the asynchronous permission paths can finish it later. If storage
	 * permission is missing, a rationale dialog is shown or the permission is requested directly,
	 * and the answer arrives in onRequestPermissionsResult. If it is already granted, the sound is
	 * set now and the pending fields are cleared.
	 */
	private void requestRingtoneAccess(final int requestType, final int position)
	{
		pendingPermissionRequest = requestType;
		pendingPermissionTrack = position;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// pendingPermissionRequest still equals requestType here, because only
							// the negative, cancel and result paths reset it.
							ActivityCompat.requestPermissions(Radio264559.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							{
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
		}
		else
		{
			switch (requestType)
			{
			case MENU_REQUEST_PERMISSION_ALARM:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			case MENU_REQUEST_PERMISSION_NOTIFICATION:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_REQUEST_PERMISSION_RINGTONE:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel)
	{
		// The same listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancel).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound-request type, and the position comes from
		// pendingPermissionTrack saved before the request. Pending state is cleared afterwards in
		// every case, including a denial.
		switch (requestCode)
		{
		case MENU_REQUEST_PERMISSION_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			break;
		case MENU_REQUEST_PERMISSION_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case MENU_REQUEST_PERMISSION_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	private void requestWriteSettings(final int requestType, final int position)
	{
		pendingPermissionRequest = requestType;
		pendingPermissionTrack = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system screen where the user grants this package permission to
						// modify system settings; the answer is checked in onActivityResult.
						Intent requestIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						requestIntent.setData(Uri.parse("package:com.mivorio.dev483435.app1047550"));
						startActivityForResult(requestIntent, MENU_REQUEST_PERMISSION_WRITE_SETTINGS);
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;
		// Before API 23 the write-settings permission is granted at install, so only newer
		// releases need the runtime check.
		if (Build.VERSION.SDK_INT >= 23) canWriteSettings = Settings.System.canWrite(this);
		return (canWriteSettings);
	}

	/**
	 * State of the track-info dialog, written to and restored from the instance state bundle so
	 * the dialog survives recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoText;
	private String statusText;
	/**
	 * Uri of the last live stream whose info lookup failed, checked by isNewTrackInfo.
	 */
	volatile String lastBadHtml;
	int trackInfoScrollY;
	AudioItem info;
	/**
	 * The lookup task currently running, cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	BackgroundTask downloader;

	/**
	 * Clears the running-lookup state at once, then on the UI thread replaces the progress dialog
	 * with the info dialog. With stream info, the title becomes the item title plus two line
	 * separators plus the song title, so "Station" and "Song A" give "Station", a blank line, then
	 * "Song A". The stream section lists status, current and unique listeners, peak, maximum and
	 * bitrate on separate lines. The empty ShoutcastInfo, compared by identity, leaves that
	 * section blank, which hides it.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		downloader = null;
		info = null;
		if (mainHandler != null) mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_GET_TRACK_INFO);
				if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
				{
					String newline = System.getProperty("line.separator");
					if (shoutcastInfo.getSongTitle().length() > 0)
						trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
					else
						trackInfoTitle = item.title;
					// Any non-zero status counts as online.
					boolean online = shoutcastInfo.status != 0;
					int statusResource = R.string.metadata_status_offline;
					if (online) statusResource = R.string.metadata_status_online;
					trackInfoShoutcast = getString(statusResource) + newline + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// Live streams carry no tags, so these sections are blanked and hidden.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoText = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_CURRENT_TRACK_INFO);
				isNewTrackInfo(item.uri);
			}
		});
	}

	private boolean isNewTrackInfo(String url)
	{
		// This returns false for a null URL or for the URL whose last lookup failed, so a failing
		// stream is not queried again. onError sets lastBadHtml and fetched statistics clear it.
		if (url == null || url.equals(lastBadHtml)) return (false);
		return (true);
	}

	/**
	 * Managed dialogs: showDialog calls onCreateDialog once per id and onPrepareDialog on every
	 * show, and removeDialog discards the instance so the next show rebuilds it. The inflated info
	 * view is kept in trackInfo so onPrepareDialog and onSaveInstanceState can reach it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case DIALOG_CURRENT_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfo = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfo).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}
			break;
		case DIALOG_GET_TRACK_INFO:
			{
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and removes the dialog, but
				// only while a lookup task is recorded.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (downloader != null)
						{
							downloader.cancel(true);
							downloader = null;
							info = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_CURRENT_TRACK_INFO:
			{
				// Nothing is filled unless the dialog is meant to be showing and its view exists.
				if (!showingTrackInfo || trackInfo == null) return;

				TextView tv = (TextView) trackInfo.findViewById(R.id.title_text);
				if (tv != null)
				{
					// An empty title falls back to the placeholder string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) tv.setText(trackInfoTitle);
					else tv.setText(getString(R.string.track_has_no_title));
				}

				// The artist, album, year, stream and description sections share one pattern:
				// heading, divider and text are shown when the value is non-empty and set to GONE
				// otherwise.
				View heading = trackInfo.findViewById(R.id.artist_heading);
				View divider = trackInfo.findViewById(R.id.artist_line);
				tv = (TextView) trackInfo.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfo.findViewById(R.id.album_heading);
				divider = trackInfo.findViewById(R.id.album_line);
				tv = (TextView) trackInfo.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfo.findViewById(R.id.year_heading);
				divider = trackInfo.findViewById(R.id.year_line);
				tv = (TextView) trackInfo.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfo.findViewById(R.id.shoutcast_heading);
				divider = trackInfo.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfo.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfo.findViewById(R.id.description_heading);
				divider = trackInfo.findViewById(R.id.description_line);
				tv = (TextView) trackInfo.findViewById(R.id.description_text);
				if (trackInfoText != null && trackInfoText.length() > 0)
				{
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoText);
						tv.setVisibility(View.VISIBLE);

						final ScrollView sv = (ScrollView) trackInfo.findViewById(R.id.scrollview);
						// Posted so the scroll runs after layout; the offset is the one saved
						// across recreation, or 0 for freshly fetched info.
						if (sv != null) sv.post(new Runnable()
						{
							@Override
							public void run()
							{
								sv.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
				else
				{
					if (heading != null) heading.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GET_TRACK_INFO:
			{
				final AudioItem item = info;
				// Without an item, for example after a restore that carried no info, the dialog is
				// removed by a posted call that runs after the current show has finished.
				if (item == null)
				{
					if (mainHandler != null) mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					});
					return;
				}
				// A live stream whose uri last failed is shown at once with empty stream info
				// instead of being queried again. Otherwise StreamInfoTask fetches it: a non-empty
				// result clears lastBadHtml, and an error records this uri.
				if (item.type.isLiveStream())
				{
					boolean show = isNewTrackInfo(item.uri);
					if (!show) showTrackInfo(item, ShoutcastInfo.empty());
					else
					{
						info = item;
						StreamInfoTask.PlayerListener listener = new StreamInfoTask.PlayerListener()
						{
							@Override
							public void onShoutcastInfo(ShoutcastInfo result)
							{
								if (result != ShoutcastInfo.empty()) lastBadHtml = null;
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String url, int code)
							{
								lastBadHtml = item.uri;
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						downloader = task;
						task.execute(new String[] { item.uri });
					}
				}
				else
				{
					info = item;
					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(final TrackInfo result)
						{
							downloader = null;
							info = null;
							if (mainHandler != null) mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									// Files have no stream info; artist, album and year come from their tags.
									removeDialog(DIALOG_GET_TRACK_INFO);
									trackInfoTitle = item.title;
									trackInfoShoutcast = "";
									trackInfoArtist = result != null ? result.artist : "";
									trackInfoAlbum = result != null ? result.album : "";
									trackInfoYear = result != null ? result.year : "";
									trackInfoText = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_CURRENT_TRACK_INFO);
								}
							});
						}
					};
					// Asset tracks are opened from the assets folder: with folder "audio" and uri
					// "a.mp3" the path is "audio/a.mp3", and an empty or null folder uses the uri
					// alone. If opening fails, the basic info is shown without tags.
					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						downloader = task;
						try
						{
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							downloader = null;
							info = null;
							if (mainHandler != null) mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							});
						}
					}
					else
					{
						// Non-asset tracks have their tags read from the uri by
						// StreamMetadataTask.
						StreamMetadataTask task = new StreamMetadataTask(listener);
						downloader = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			break;
		}
	}

	private static final int DIALOG_CURRENT_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	private View trackInfo;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case MENU_REQUEST_PERMISSION_WRITE_SETTINGS:
			{
				// Returning from the write-settings screen with the grant continues with the
				// storage-permission step for the pending request; without it, the request is
				// dropped.
				if (canWriteSettings())
				{
					if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
						requestRingtoneAccess(pendingPermissionRequest, pendingPermissionTrack);
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService()
	{
		TelephonyManager m = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE
		// counts as none.
		return m == null || m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for ringtones only, that the device has phone service. Each
	 * failure shows its own toast. On success, SetRingtoneService receives the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setAsSound(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		final boolean canWrite = Environment.MEDIA_MOUNTED.equals(state);
		if (canWrite)
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position)) item = playlist.getItem(position);
				if (item != null)
				{
					if (item.type.isLiveStream())
						Toast.makeText(Radio264559.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					else
					{
						boolean havePhoneService = hasPhoneService();
						boolean canSetRingtone = havePhoneService || type != RingtoneManager.TYPE_RINGTONE;
						if (!canSetRingtone)
							Toast.makeText(Radio264559.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else Toast.makeText(Radio264559.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else Toast.makeText(Radio264559.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else Toast.makeText(Radio264559.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types used here to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		if (type == RingtoneManager.TYPE_ALARM) return (getString(R.string.alarm_sound));
		switch (type)
		{
		case RingtoneManager.TYPE_NOTIFICATION:
			return (getString(R.string.notification_sound));
		case RingtoneManager.TYPE_RINGTONE:
			return (getString(R.string.ringtone));
		}
		throw (new IllegalArgumentException("Invalid type: " + type));
	}

	/**
	 * Builds "title (album, artist, year)", skipping missing parts and the brackets when all three
	 * are empty, then appends the uri for URL items. For example, title "Morning", album "Live",
	 * artist "Host" and no year give "Morning (Live, Host)". Without a title, the uri alone is
	 * used. The result is always wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album, artist = item.artist, year = item.year;
				boolean haveAlbum = album != null && album.length() > 0, haveArtist = artist != null && artist.length() > 0, haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear)
				{
					title += " (";
					if (haveAlbum)
					{
						title += album;
						if (haveArtist)
						{
							title += ", " + artist;
							if (haveYear) title += ", " + year;
						}
						else if (haveYear)
						title += ", " + year;
					}
					else if (haveArtist)
					{
						title += artist;
						if (haveYear) title += ", " + year;
					}
					else if (haveYear) title += year;
					title += ")";
				}
				if (item.isUrl())
				{
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
				message = title;
			}
			else if (item.uri != null && item.uri.length() > 0) message = item.uri;
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * track comes from the AutoPlayTrack extra, with -1 for none; both fields are consumed by
	 * refreshAdapter or onServiceConnected.
	 */
	private int track = -1;
	private boolean playPending;

	private ServiceConnection audioServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// The binder is cast to ServiceBinder and the service instance is taken from its
				// serviceRef.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				audioServiceBound = true;
				isTimeVisible();
				updatePlaybackUi();
				// A service already paused on this playlist starts the time blinker straight away.
				if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
					if (progressBlinker != null) progressBlinker.start();
				if (playlist != null && audioService != null)
				{
					Playlist p = audioService.getPlaylist();
					// If the service holds a non-empty list with the same identity, the activity
					// adopts the service's instance so both share one current index and state. A
					// null or empty service list receives ours. A different non-empty list is left
					// in place.
					if (p != null && p.size() != 0)
					{
						if (playlist.isSamePlaylist(p))
						{
							playlist = p;

							audioService.playerType = 3;

							audioService.setUseCache(isCacheUiEnabled());
							isCacheUiEnabled();
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) adapter.setPlaylist(p);
						}
					}
					else {
						audioService.setPlaylist(playlist);

						audioService.playerType = 3;

						audioService.setUseCache(isCacheUiEnabled());
					}
					isCacheUiEnabled();
					// A pending track takes precedence over a pending autoplay, and both are
					// cleared so autoplay fires once per launch. As in refreshAdapter, playback
					// starts only when the service is stopped, or paused on a different playlist.
					boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
					if (track >= 0) {
						if (idle) playTrack(track);
						track = -1;
						playPending = false;
						return;
					}
					if (playPending) {
						if (idle) playTrack(0);
						playPending = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the flag is cleared; the service reference is kept until onDestroy.
				audioServiceBound = false;
			}
		};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Points the cache at "audio_cache.dat", loads this screen's state from
				// "Radio264559_cache.dat", then starts CacheSyncTask, which reads the activity's
				// fields directly, to reconcile that state with disk and playback.
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheBound = true;
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.startLoad("Radio264559_cache.dat");
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activityField = Radio264559.this;
				cacheSyncTask.execute();
				isCacheUiEnabled();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				cacheObserver = null;
				isCacheUiEnabled();
			}
		};

	/**
	 * Looked up lazily; onStop nulls seekBar and trackTitle so they are found again on the next
	 * start.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView, trackTitle;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Each tick flips the time view's visibility, so the time flashes while paused.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
		{
			@Override
			public void run() {
				if (timeCurrentView != null) {
					if (blinkVisible) timeCurrentView.setVisibility(View.VISIBLE);
					else timeCurrentView.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Reads the service position and shows it formatted, or "0:00" when the position is -1. It
	 * reschedules itself every 1000 ms only while playing, so the chain ends by itself on pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public void run()
			{
				if (audioService == null) return;
				if (seekBar != null)
				{
					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					isTimeVisible();
					int pos = audioService.getPosition();
					if (pos != -1) setTimeText(TimeFormatter.format(pos));
					else setTimeText("0:00");
					if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		};

	private boolean cachedFileExists(String path)
	{
		// False when the cache service is unbound or the path is null or empty; otherwise the file
		// the cache service maps the path to must exist.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	// Adopts the service's current track position into the new playlist when both describe the same list.
	private void syncWithService(Playlist newList)
	{
		if (audioService == null || newList == null) return;
		Playlist current = audioService.getPlaylist();
		if (current != null)
		{
			Playlist.checkState();
			// When the service list is not the old playlist but has the same identity as the new
			// one, its current index is reused if that item still matches the service's current
			// item. Otherwise the service's item is searched for in the new list, first as an item
			// and then by uri. For example, a service on index 3 whose item now sits at 5 moves
			// the new list to 5.
			if (!current.isEqualTo(playlist))
			{
				if (!current.isSamePlaylist(newList)) return;
				int position = current.getCurrentIndex();
				if (position == -1 || !AudioItem.areSame(current.getItem(position), audioService.getCurrentItem()))
				{
					AudioItem item = audioService.getCurrentItem();
					if (item != null)
					{
						position = newList.indexOf(item);
						if (position == -1) position = newList.indexOfUri(item.uri);
					}
					else position = -1;
				}
				if (newList.isValidIndex(position)) newList.setCurrentIndex(position);
			}
			// The player state is copied whenever the service has a list, and the service receives
			// the new list in every case past the null checks.
			newList.playerState = audioService.getState();
		}
		audioService.setPlaylist(newList);
		audioService.playerType = 3;
	}

	/**
	 * Fixed settings for this screen: no seek bar, time and now-playing text visible, and the
	 * cache UI off, which is why onServiceConnected passes false to setUseCache.
	 */
	private static boolean isSeekBarVisible() { return false; }
	private static boolean isTimeVisible() { return true; }
	private static boolean isNowPlayingVisible() { return true; }
	private static boolean isCacheUiEnabled() { return false; }

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this playlist, so another
			// list's events do not change this screen.
			boolean mine = isPlayingThisPlaylist();

			if (!mine) return;

			if ("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");
				intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlaybackState name; valueOf throws on null or on any
				// other string.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state)
				{
				default:
					break;
				// Preparing shows the new title and the pause button and resets the time to 0:00
				// without blinking.
				case Preparing:
					{
						if (audioService != null)
						{
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						setPlayButtonsVisible(true);
						if (progressBlinker != null && timeCurrentView != null)
						{
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
					}
					break;
				// Stopped resets the time and shows play, and clears the title unless it is the
				// "no track" text.
				case Stopped:
					{
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						setPlayButtonsVisible(false);
						if (progressBlinker != null && timeCurrentView != null)
						{
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
					}
					break;
				case Playing:
					isSeekBarVisible();
					isTimeVisible();
					updatePlaybackUi();
					setPlayButtonsVisible(true);
					if (progressBlinker != null && timeCurrentView != null)
					{
						progressBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused shows the play button and starts the time blinking.
				case Paused:
					setPlayButtonsVisible(false);
					if (progressBlinker != null) progressBlinker.start();
					break;
				}
				// Any state change redraws the rows so they can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing SEEK_POSITION reads as 0.
					int pos = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					isTimeVisible();
					int pos = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingVisible();
				String text = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");
				// Empty or null text becomes the "no track" string. While the service is stopped,
				// other text is dropped unless the current status is already "no track".
				if (text != null && text.length() != 0)
				{
					if (audioService != null && audioService.getState() == PlaybackState.Stopped) if (statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
				}
				else text = getString(R.string.no_track);

				setTrackTitle(text);
			}
			else if ("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action))
			{
				String msg = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");
				// Errors are shown in the title slot.
				if (msg != null) setTrackTitle(msg);
			}
		}
	}

	/**
	 * Reconciles the cache records with the files on disk and with current playback, on a
	 * background thread. The loops check isCancelled on every item, so the cancel in onStop stops
	 * them early, and onPostExecute redraws the list only when something changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio264559 activityField;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] arg0)
		{
			Playlist playlist = activityField.playlist;
			final AudioService audioService = activityField.audioService;
			final AudioCacheService audioCacheService = activityField.audioCacheService;
			boolean updated = false;
			if (playlist != null && audioCacheService != null)
			{
				// autoDelete is read from CacheSettings.isAutoDownloadEnabled.
				final boolean useCache = CacheSettings.isCacheEnabled();
				final boolean autoDelete = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null)
				{
					final boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					final AudioItem currentTrack = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							final String filename = item.uri;
							final boolean trackMatch = item.isSameAs(currentTrack);
							// For a complete record, a cached flag is cleared if the cache is off
							// or its file is gone. A DOWNLOADED record that is not flagged is
							// flagged if its file exists with the cache on, and reset to NONE
							// otherwise.
							if (audioCacheService.isComplete(filename))
							{
								CacheItem ci = audioCacheService.getItem(filename);
								if (ci.cached)
								{
									if (!(useCache && activityField.cachedFileExists(ci.fileName)))
									{
										audioCacheService.setFlag(filename, false);
										updated = true;
									}
								}
								else if (ci.state == CacheState.DOWNLOADED)
								{
									if (useCache && activityField.cachedFileExists(ci.fileName))
									{
										audioCacheService.setFlag(filename, true);
									}
									else
									{
										audioCacheService.setStatus(filename, CacheState.NONE);
									}
									updated = true;
								}
								final CacheState state = ci.state;
								// With autoDelete set, a QUEUED downloadable non-live item is
								// downloaded again. A record still marked PLAYING or STREAMING
								// becomes STOPPED unless it is the track the service is on.
								if (autoDelete && state == CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream()) audioCacheService.download(item.uri);
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
								{
									if (!currentPlaylist || !trackMatch)
									{
										audioCacheService.setStatus(filename, CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The service's current track is then marked STREAMING, PLAYING or
							// PAUSED from the service state.
							if (currentPlaylist && trackMatch)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming()) audioCacheService.setStatus(filename, CacheState.STREAMING);
									else audioCacheService.setStatus(filename, CacheState.PLAYING);
									updated = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setStatus(filename, CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the file and flag reconciliation is
					// done.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							final String filename = item.uri;
							if (audioCacheService.isComplete(filename))
							{
								CacheItem ci = audioCacheService.getItem(filename);
								if (ci.cached)
								{
									if (useCache && activityField.cachedFileExists(ci.fileName)) continue;
									audioCacheService.setFlag(filename, false);
								}
								else
								{
									if (ci.state != CacheState.DOWNLOADED) continue;
									if (useCache && activityField.cachedFileExists(ci.fileName))
									{
										audioCacheService.setFlag(filename, true);
									}
									else
									{
										audioCacheService.setStatus(filename, CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService acs = audioCacheService;
			}
			return (Boolean.valueOf(updated));
		}

		@Override
		protected final void onPostExecute(Object arg0)
		{
			Boolean updated = (Boolean) arg0;
			// Nothing is redrawn after a cancel or when no record changed.
			if (!isCancelled() && updated && activityField.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activityField.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheUiEnabled();
		}
	}

	/**
	 * Expands the refresh item's action view as a spinner. Before the menu exists, the request is
	 * stored in startProgressWhenReady and onCreateOptionsMenu shows it later.
	 */
	private void showRefreshing()
	{
		if (miRefresh != null)
		{
			MenuItem item = miRefresh;
			android.support.v4.view.MenuItemCompat.expandActionView(item);
			startProgressWhenReady = false;
		}
		else startProgressWhenReady = true;
	}

	/**
	 * Collapses the spinner and drops any deferred request.
	 */
	private void hideRefreshing()
	{
		if (miRefresh != null)
		{
			MenuItem item = miRefresh;
			android.support.v4.view.MenuItemCompat.collapseActionView(item);
		}
		startProgressWhenReady = false;
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev483435.app1047550.Radio264559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean selectPlaylist = false;
				// Decided before the playlist is replaced, so the comparison is against the old
				// list; a service with no list also selects this one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) selectPlaylist = true;
				RepeatMode repeatMode = RepeatMode.OFF;
				// Read before the assignment below, so the user's shuffle choice carries over to
				// the loaded list, while repeat is reset to OFF.
				ShuffleMode playlistMode = resolvePlaylistMode();
				Playlist newList = Radio264559_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncWithService(playlist);

					// May also start a pending track or autoplay, since the playlist and service
					// can both be ready at this point.
					refreshAdapter();

					savePlaylist();
					if (selectPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekBarVisible();
					isTimeVisible();
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused)
						if (progressBlinker != null) progressBlinker.start();
					isCacheUiEnabled();
				}
			}
			else if ("com.mivorio.dev483435.app1047550.Radio264559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) expandPlaylist();
			else if ("com.mivorio.dev483435.app1047550.Radio264559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Handled like PLAYLIST_LOADED, but without saving, because the expand request
				// asked the manager to save. The spinner is hidden even when no list arrived.
				boolean selectPlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) selectPlaylist = true;
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = resolvePlaylistMode();
				Playlist newList = Radio264559_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithService(playlist);

					refreshAdapter();

					if (selectPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheUiEnabled();
				}

				hideRefreshing();
			}
			else if ("com.mivorio.dev483435.app1047550.Radio264559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev483435.app1047550.Radio264559.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must be a PlaylistStatus name; only an expansion error changes
				// the screen, by hiding the spinner.
				String statusName = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Does nothing unless the service is on this playlist. The title is fetched only when
	 * trackTitle is null. Any pending progress update is removed before a new one is posted, so
	 * only one update chain runs.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.isActive())
			{
				if (trackTitle == null)
				{
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				int pos = audioService.getPosition();
				if (pos != -1) setTimeText(TimeFormatter.format(pos));
				else setTimeText("0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else setTimeText("0:00");
			// Buttons follow isPlaying, so an inactive or paused service shows play.
			setPlayButtonsVisible(audioService.isPlaying());
		}
	}

	/**
	 * Sends LOAD with the file name and max age; the answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loader = new Intent("com.mivorio.dev483435.app1047550.Radio264559.PlaylistManager.action.LOAD", null, this, Radio264559_PlaylistManager.class);
		loader.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264559_playlist.json");
		loader.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loader);
	}

	private void savePlaylist()
	{
		Intent saver = new Intent("com.mivorio.dev483435.app1047550.Radio264559.PlaylistManager.action.SAVE", null, this, Radio264559_PlaylistManager.class);
		saver.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264559_playlist.json");
		// The intent carries only the file name, so the list itself is handed over through the
		// manager's static current-playlist slot before the service starts.
		Radio264559_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saver);
	}

	private void setPlayButtonsVisible(boolean playing)
	{
		// The pause button appears only when playing and when the service is on this playlist; if
		// another list is playing, play stays visible.
		boolean isPlayingPlaylist = playing && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (!isPlayingPlaylist) playButton.setVisibility(View.VISIBLE);
			else playButton.setVisibility(View.GONE);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (!isPlayingPlaylist) pauseButton.setVisibility(View.GONE);
			else pauseButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or 0 when there is no playlist.
				playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// While the service plays this list, previous and next are forwarded to it; otherwise
			// only the local index moves and the rows are redrawn.
			if (isPlayingThisPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else Toast.makeText(Radio264559.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else Toast.makeText(Radio264559.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (resolvePlaylistMode() == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, with a toast for each mode.
			RepeatMode newMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

			switch (newMode)
			{
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	private void setTimeText(String text)
	{
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	private void setTrackTitle(String text)
	{
		// statusText is kept even when the view is missing, so onSaveInstanceState can preserve it
		// and onCreate can restore it.
		statusText = text;
		if (trackTitle == null)
		{
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitle != null) trackTitle.setText(text);
	}

	private void showToast(String message)
	{
		// Empty or null messages are ignored; otherwise the single reused toast is updated and
		// shown again.
		if (message != null && message.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
}
