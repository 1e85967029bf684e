/*
 * Shows a radio station list in a RecyclerView and drives playback through a bound AudioService,
 * with an AudioCacheService bound alongside it for download and cache state. The list is either
 * built directly from resource arrays in onCreate or handed over by the
 * Radio264580_PlaylistManager service, which parks it in a static shared slot and announces it by
 * local broadcast. onStart binds both services and registers three local receivers, and onStop
 * undoes each of these steps so every start is matched by a stop. Button and menu actions become
 * intents sent to the audio service, and the service's state broadcasts update the controls, title
 * and elapsed time. A long-press menu on a row opens a track-info dialog, sets a track as a system
 * sound after permission checks, shares it or manages its cached copy.
 */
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

import java.io.File;
import java.io.IOException;

public class Radio264580 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean defaultEnabled = true;
	/**
	 * A single checker shared by every instance of this activity, because the field is static.
	 */
	private static MivorioActivity.ParentReachabilityChecker parentReachabilityChecker = new MivorioActivity.ParentReachabilityChecker();
	/**
	 * Starts at -1, meaning not yet read; onCreate fills it from AppInfo.getIconResId, and the
	 * share fallback text uses it to choose the app name.
	 */
	int colorIndex = -1;
	/**
	 * The sound request waiting on a permission step (1 ringtone, 2 notification sound, 3 alarm,
	 * as mapped in requestSetAsSound); -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Track position paired with permissionRequestCode so the request can be resumed after a
	 * dialog or the settings screen returns; -1 means none.
	 */
	private int permissionTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart so a change made on another screen is
	 * picked up.
	 */
	private PlayerType playerSource = PlayerType.STREAM;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private Toast toast = null;
	/**
	 * Replaced by applyThemeColor whenever the toolbar theme attribute resolves to a theme.
	 */
	private int toolbarColor = -536870913;
	private int toolbarTextColor = -536870913;
	private int toolbarSwatchColor;
	/**
	 * True when the list must come from the playlist manager service instead of being built
	 * synchronously; kept in the saved state so a recreated activity keeps the same path.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; cleared once an autoplay
	 * decision has been made.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set when the audio service connects; serviceBindPending covers the gap between bindService
	 * and that callback, and onStop unbinds if either is set so a bind still in flight is released
	 * too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * These flags decide which entries onCreateContextMenu adds and are checked again when an
	 * entry is chosen.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Flipped by each blinkHandler tick to alternate the time text between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkState = false;
	/**
	 * Set when the system retains state for a configuration change and cleared again in onPause.
	 */
	private boolean activityRetained;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is restored from the saved
	 * state.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a request to show refresh progress made before the menu item existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Last text put in the title slot of the bottom bar, saved so it reappears after recreation.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * The fields below hold what the track-info dialog shows; they are saved in the bundle so the
	 * dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched while the progress dialog is up; saved so a recreated
	 * activity can restart the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	boolean showingTrackInfo;
	/**
	 * The running metadata or stream-status task, kept so it can be cancelled from the progress
	 * dialog or in onDestroy.
	 */
	BackgroundTask metadataTask;
	/**
	 * Uri of the last stream whose status lookup failed or came back empty; isNewTrackInfo uses it
	 * to skip asking again. Being volatile, a write from a callback thread is seen by the main
	 * thread.
	 */
	volatile String lastBadHtml;
	private Playlist playlist;
	/**
	 * Track position passed in the launch intent under "AutoPlayTrack"; -1 means none, and it is
	 * reset to -1 once used.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Created with the thread that builds the activity, so posted work runs on that thread's
	 * looper; metadata callbacks post their UI updates here.
	 */
	private final Handler mainHandler = new Handler();
	private ActionDialogHelper playbackListener;
	private int displayRotation = -1;
	/**
	 * Holds the return value of bindService, so it stays false when the bind could not be made and
	 * onStop then skips the unbind.
	 */
	private boolean cacheServiceBound;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;

	@Override
	protected boolean isParentReachable() {
		return parentReachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio264580_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Radio264580_activity_title);

		// Add bottom bar
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is found only while it has not been inflated; inflate replaces it with the
		// bottom bar controls. Passing NO_ID leaves the inflated root with the id its own layout
		// gives it.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The null checks let updateControls share these lazily looked-up buttons; each button
		// only gets a listener if the layout contains it.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Initialize the recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get an app color index
		if (colorIndex == -1)
		{
			colorIndex = AppInfo.getIconResId(this);
		}

		boolean wasShowingTrackInfo;
		// On recreation, restore the dialog text, refresh flags and title. A fetch that was still
		// running counts as the dialog showing, which changes the playlist load age chosen below.
		if (savedInstanceState != null)
		{
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			wasShowingTrackInfo = false;
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay only on a fresh launch; a restored instance or a notification tap must not
		// restart playback.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// Load the playlist
		if (!Radio264580_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264580_track_types, R.array.Radio264580_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With no track-info dialog open or pending the stored list may be up to one day
				// old (86400000 ms = 24 hours); otherwise 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// The list is built synchronously from four parallel resource arrays. The modes
				// are set on the builder that addTracks returns, and that builder produces the
				// playlist.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Radio264580/radio_playlist_1047550_483435_264580";
				Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, R.array.Radio264580_track_files, R.array.Radio264580_track_titles, R.array.Radio264580_track_descriptions, R.array.Radio264580_track_types);
				trackBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshAdapter();
			}
		} else {
			// The manager is busy, so for a fresh instance only the flags are recomputed; a
			// restored instance already read them from the bundle. An expansion in progress shows
			// the refresh progress straight away.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264580_track_types, R.array.Radio264580_track_files);
			}
			if (Radio264580_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume controls adjust music volume (default is ring volume)
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the orientation
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// getDefaultDisplay can return null, so the rotation stays -1 in that case.
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Apply the theme color
		applyThemeColor(-1);
	}

	/**
	 * themeColor -1 means read the color from the toolbar theme; any other value is used directly.
	 * The text color is then derived from it, and the bottom bar views are painted with
	 * toolbarColor.
	 */
	private void applyThemeColor(int themeColor) {

		if (themeColor == -1)
		{
			int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		}
		else
		{
			toolbarColor = themeColor;
		}

		// Recompute the toolbar text color
		toolbarTextColor = toolbarColor;
		// The theme is looked up again so the tint is computed even when a color was passed in.
		int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarThemeId), toolbarColor);
		}

		// Override colors set in the layout
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(toolbarColor);
		}
		view = (ImageView) findViewById(R.id.stop);
		if (view != null)
		{
			view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * A swatch of -1 means none is available, so the bottom bar background is left alone; the
	 * theme color is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		if (swatchColor != -1)
		{
			toolbarSwatchColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyThemeColor(themeColor);
	}

	/**
	 * Produces "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Each resource taken here (service binds and three local receivers) is guarded so a repeated
	 * onStart does nothing, and onStop releases it and resets the guard.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Set the player source from preferences, in case they changed it
		playerSource = PodcastPreferences.getPlayerType(this);

		// The pending flag stops a second bindService while the first connection has not arrived
		// yet.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.mivorio.dev483435.app1047550.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService's return value is stored, so a bind that fails leaves cacheServiceBound
		// false and onStop skips the unbind.
		if (!cacheServiceBound) cacheServiceBound = bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// The receiver is null after each onStop, so each new start registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Listen for the results of setting a ringtone
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Does nothing until the service is connected and playing this list; onServiceConnected
		// calls it again once connected.
		updatePlaybackUi();
	}

	/**
	 * Returning from the background with a manager-built list: an EXPANDED status triggers a new
	 * expansion, while SAVED reloads the stored file if it is at most one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Radio264580_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The list position is saved on every pause so refreshAdapter can scroll back to it later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		activityRetained = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Releases everything onStart acquired, plus the cache task started by the cache connection.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The list is written back only when the manager is not already saving or expanding, so
		// two writes do not run at once.
		if (playlistExpandable && !Radio264580_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling stops the loop over the playlist at its next isCancelled check, and
		// onPostExecute then skips the redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service
		if (serviceBound || serviceBindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unregister the receivers
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing the cached views makes them be looked up again; a null trackTitleView also
		// makes updatePlaybackUi reload the title from the service on the next start.
		trackTitleView = null;
		seekBar = null;
		if (blinkHandler != null) {
			blinkHandler.stop();
		}
		// The time text is made visible again because blinking may have left it hidden.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(positionUpdater);
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		hideRefreshAction();
	}

	/**
	 * The fetch is cancelled before super so its callback does not post dialog work for an
	 * activity that is being destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		activityRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read only while the info dialog is showing; otherwise no offset is
	 * written and onCreate reads back the default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The manager fills a shell playlist that has this id and these modes from the four resource
	 * arrays, saves it to the JSON file because SAVE_AFTER_EXPANDING is true, and reports back
	 * with PLAYLIST_EXPANDED or ERROR. The shell travels through the manager's static shared slot,
	 * not through the intent.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264580_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Radio264580/radio_playlist_1047550_483435_264580";
		playlistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.ownerClassName = getClass().getName();
		Radio264580_PlaylistManager.setSharedPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264580_track_files);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264580_track_titles);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264580_track_descriptions);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264580_track_types);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264580_playlist.json");
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Attaches or swaps the adapter, scrolls back to the position savePlaybackState stored under
	 * "listIndex", then decides on autoplay once both the playlist and the service are known.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		// The adapter is created only once; later calls hand the new playlist to the existing
		// adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264580));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Check if we need to autoplay
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {

				boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isStopped = audioService.isStopped();
				if (isStopped || (audioService.isPaused() && !isPlayingThisList)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayOnStart) {

				boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isStopped = audioService.isStopped();
				if (isStopped || (audioService.isPaused() && !isPlayingThisList)) {
					playTrack(0);
				}
			} else {
				// With no autoplay requested there is nothing to clear.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the local cursor, then asks the service to play the given position of this playlist.
	 * It needs both a row item from the adapter and a service instance, and it binds again if the
	 * connection has been lost.
	 */
	private void playTrack(int position)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setUseCache(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", position);
			startService(intent);

			// Nulling the cached title view makes the next updatePlaybackUi take the new title
			// from the service.
			trackTitleView = null;
			// Binding reuses the play intent; the connection callback then redraws the controls.
			if (!serviceBound)
			{
				serviceBindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * A named preferences file, separate from the per-activity file that getPreferences returns,
	 * holding the repeat and shuffle choices.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev483435.app1047550.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local list, then stores the enum name under
	 * "REPEAT_MODE". A null or empty message stays silent, as the options menu passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The local list and the service's list may be different objects, so both get the mode before
	 * it is stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Takes the mode from the local list first, then from the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Records the first fully visible row, or 0 when none is fully visible (-1), along with the
	 * list's player state and current track.
	 */
	private void savePlaybackState() {
		if (layoutManager == null)
		{
			return;
		}
		int listIndex_first = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex_first == -1)
		{
			listIndex_first = 0;
		}
		// Save position in list, playlist state, and current track
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex_first);

				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * The share and refresh items are kept or removed from flags. refreshItem is kept so
	 * showRefreshAction can expand it later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Conditionally add share
		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Conditionally add the refresh action
		if (needRefreshAction) {
			// A progress request made before the menu existed is replayed now that the item can be
			// expanded.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items; anything left unhandled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean wasHandled = false;

		final int itemId = item.getItemId();
		switch (itemId) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				wasHandled = true;
				break;

			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				wasHandled = true;
				break;

			// The repeat choices count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					wasHandled = true;
				}
				else
				{
					wasHandled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					wasHandled = true;
				}
				else
				{
					wasHandled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					wasHandled = true;
				}
				else
				{
					wasHandled = false;
				}
				break;

			// The shuffle cases leave wasHandled false, so the item is also passed on to the
			// superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				wasHandled = true;
				break;

			// Share text priority: the service's now-playing text (skipped when it is the no-track
			// placeholder) plus the current item's uri if it is a URL; otherwise the local current
			// item formatted by buildShareText; otherwise the app name.
			case R.id.share:
				String shareText = "";

				if (audioService != null && audioService.isActive())
				{
					String statusText = audioService.getNowPlayingText();
					if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, statusText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildShareText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, colorIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				wasHandled = true;
				break;

			default:
				wasHandled = false;
				break;
		}

		return wasHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when a service is connected and it is playing a list that isSamePlaylist counts as
	 * this one.
	 */
	private boolean isPlaybackActive()
	{
		boolean isActive = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

		return isActive;
	}

	/**
	 * The group id of each entry encodes the action and the item id carries the row position;
	 * onContextItemSelected decodes both. Out-of-range positions get no menu.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		boolean checkEnabled = playlist != null && playlist.isValidIndex(position);
		if (!checkEnabled)
		{
			return;
		}
		AudioItem listItem = playlist.getItem(position);

		if (listItem != null) {
			menu.setHeaderTitle(listItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone also needs a telephony radio, as setAsSound would refuse it anyway.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id with the row position taken from the item id. Every group handled
	 * here returns true, even when its guards take no action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();

		switch (groupId) {

			case 6: { // Get track info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						pendingTrackInfoItem = selectedItem;
						showDialog(3);
					}
				}
			}
			break;

			// When writing system settings is already allowed, go straight to the storage
			// permission step; otherwise open the settings screen first and resume from
			// onActivityResult.
			case 1: { // Ringtone
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestSetAsSound(1, trackIndex);
					}
					else
					{
						requestWriteSettings(1, trackIndex);
					}
				}
			}
			break;

			case 2: // Notification sound
				if (notificationAllowed) {
					if (canWriteSettings())
					{
						requestSetAsSound(2, trackIndex);
					}
					else
					{
						requestWriteSettings(2, trackIndex);
					}
				}
				break;

			case 3: // Alarm sound
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestSetAsSound(3, trackIndex);
					}
					else
					{
						requestWriteSettings(3, trackIndex);
					}
				}
				break;

			case 4: { // Share
				if (shareAllowed)
				{
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							String shareText = buildShareText(selectedItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, colorIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(Radio264580.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Radio264580.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			}
			break;

			// A play intent carrying the index, player type, playlist id, manager prefix and title
			// is wrapped in a PendingIntent that the cache service fires once the download
			// completes. It also carries a PendingIntent that reloads the list from the JSON file,
			// for when the service starts with no activity running.
			case 11: { // Download, then play

				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

						// Get a request ID
						int requestCode = IdGenerator.nextId();

						Playlist list = playlist;
						String title = selectedItem.title;

						Intent intent = new Intent("com.mivorio.dev483435.app1047550.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
						if (list != null) {
							intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID", list.id);
						}
						intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX", Radio264580_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev483435.app1047550.extra.TITLE", title);
						}

						// Add an extra to load the playlist, in case the service loads when the app is closed
						Intent playlistIntent = Radio264580_PlaylistManager.createLoadIntent(this, "Radio264580_playlist.json");
						int reqCode = IdGenerator.nextId();
						PendingIntent playlistPendingIntent = PendingIntent.getService(this, reqCode, playlistIntent, 0);
						intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

						if (pendingIntent != null) {
							// If the cache service is not bound, the same request goes out as a
							// DOWNLOAD intent with autoplay extras.
							if (audioCacheService != null) {
								audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", selectedItem.uri);
								cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();

						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;

			case 12: { // Download

				if (playlist != null) {
					AudioItem listItem = playlist.getItem(trackIndex);
					if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(listItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", listItem.uri);
							intent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;

			// There is no fallback intent here, so nothing happens while the cache service is
			// unbound.
			case 13: { // Cancel download

				if (playlist != null && audioCacheService != null) {
					AudioItem listItem = playlist.getItem(trackIndex);
					if (listItem != null)
					{
						audioCacheService.cancelDownload(listItem.uri);
					}
				}
			}
			break;

			case 14: { // Start playback
				playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case 15: { // Skip to track
				playTrack(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			// Pause and stop act only when the chosen row is the current track of the list the
			// service is playing.
			case 16: { // Pause
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setUseCache(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			case 17: { // Stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setUseCache(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;

			// For the playing track, the player seeks to 0 and the cached progress is reset; for
			// any other track only the cached progress is reset, which needs the cache service.
			// The list is redrawn only when something was reset.
			case 18: { // Start over
				if (audioService != null && playlist != null) {
					boolean progressReset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setUseCache(false);
						audioService.seekTo(0);

						// Reset the progress in the cache
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
						}
						progressReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
						progressReset = true;
					}
					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			case 19: { // Delete from cache

				if (playlist != null) {
					AudioItem listItem = playlist.getItem(trackIndex);
					if (listItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(listItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", listItem.uri);
							startService(intent);
						}
					}
				}
			}
			break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Records the request, then gets storage permission: a rationale dialog if Android asks for
	 * one, a direct request otherwise, or the sound is set at once if permission is already held.
	 * Pending state is cleared whenever the flow ends here.
	 */
	private void requestSetAsSound(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request code is reused as the permission request
								// code, so onRequestPermissionsResult maps the grant back to the
								// right sound type.
								ActivityCompat.requestPermissions(Radio264580.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener onClickListener,
	                                  DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
					 .setPositiveButton(android.R.string.ok, onClickListener)
					 .setNegativeButton(android.R.string.cancel, onClickListener)
					 .setOnCancelListener(onCancelListener)
					 .create().show();
	}

	/**
	 * An empty grantResults array (the request was interrupted) sets nothing. Pending state is
	 * cleared for every request code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Opens the system page that controls this package's permission to write settings. Request
	 * code 50 brings the user back through onActivityResult, which resumes the stored request.
	 */
	private void requestWriteSettings(final int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev483435.app1047550"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 no runtime check exists, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(Radio264580.this);
		}
		return true;
	}

	/**
	 * Called from the stream-status callback; the task state is cleared at once, while the dialog
	 * changes are posted to the main handler. Example: title "Station" and song "Tune" give
	 * "Station", two line separators, then "Tune".
	 */
	void loadTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		metadataTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// A null or empty status leaves only the item title and hides the status
					// section.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String lf = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lf + lf + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast =
								getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lf +
								getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lf +
								getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lf +
								getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lf +
								getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					// Stream status carries no artist, album or year, so those sections are
					// cleared and hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null uri or for the uri whose last lookup failed, which makes the caller skip
	 * the network lookup.
	 */
	private boolean isNewTrackInfo(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Managed dialogs are built once per id and reused until removeDialog. Id 3 is the fetch
	 * progress dialog and id 2 is the info view.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch only if a task is still
						// running.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			case 2: // Show track info
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
				// sections and the scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Closing the dialog clears the flag so it is not saved or reopened after
						// recreation.
						Radio264580.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio264580.this.showingTrackInfo = false;
					}
				}).create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs before every showing, including the automatic reshow after recreation. Id 2 fills the
	 * sections from the stored fields; id 3 starts the fetch for the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Each section's heading, divider and text are shown or hidden together, according
				// to whether its field is non-empty.
				View infoView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (infoView != null)
						infoView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (infoView != null)
						infoView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				infoView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (infoView != null)
						infoView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (infoView != null)
						infoView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				infoView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (infoView != null)
						infoView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (infoView != null)
						infoView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (infoView != null)
						infoView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (infoView != null)
						infoView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				infoView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (infoView != null)
						infoView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout, when the restored
							// offset can take effect.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Radio264580.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (infoView != null)
						infoView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {

			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// Live streams get a status lookup unless the same uri failed last time, in which
				// case the title-only info is shown at once.
				if (item.type.isLiveStream())
				{
					if (isNewTrackInfo(item.uri))
					{
						pendingTrackInfoItem = item;
						StreamInfoCallback callback = new StreamInfoCallback(item);
						StreamInfoTask metadataAsyncTask = new StreamInfoTask(callback);
						metadataTask = metadataAsyncTask;
						metadataAsyncTask.execute(new String[]{item.uri});
					}
					else {
						loadTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					MetadataCallback callback = new MetadataCallback(item);
					// Assets are opened from the app's assets, under the playlist folder when it
					// has one. Example: folder "music" and uri "a.mp3" give "music/a.mp3".
					if (item.isAsset()) {
						AssetMetadataTask metadataAsyncTask = new AssetMetadataTask(callback);
						metadataTask = metadataAsyncTask;
						try {
							String fileName = item.uri;
							String folderName = playlist != null ? playlist.folder : null;
							if (folderName != null && !"".equals(folderName)) {
								fileName = folderName + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							metadataAsyncTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackInfoItem = null;
							// Removal is posted so it runs after this prepare callback returns.
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					}
					else {
						StreamMetadataTask metadataAsyncTask = new StreamMetadataTask(callback);
						metadataTask = metadataAsyncTask;
						metadataAsyncTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// No pending item, for example after a restore without one, so the progress dialog
				// is dismissed.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * The result is judged by querying canWriteSettings again rather than by responseCode; a
	 * pending request resumes only when both its code and its track are set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings())
				{
					// Complete the previous operation that requires writing settings
					if (permissionRequestCode != -1 && permissionTrackIndex != -1)
					{
						requestSetAsSound(permissionRequestCode, permissionTrackIndex);
					}
				}
				else
				{
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, responseCode, intent);
	}

	/**
	 * A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as no
	 * telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks mounted external storage, a valid index, a non-live item and, for ringtones, a phone
	 * radio, then hands the item, folder and type to SetRingtoneService. Its result comes back as
	 * a broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {

						boolean hasPhone = hasTelephony();

						if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants that the callers pass.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;

		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Formats "title (artist, album, year)", leaving out missing parts, and appends the uri for
	 * URL items. Example: title "Song", artist "A", year "1999" and no album give "Song (A,
	 * 1999)". With no title the uri alone is used, and the result is always wrapped in the
	 * listening_to string.
	 */
	private String buildShareText(AudioItem item) {
		String shareText = "";

		if (item != null)
		{
			String name = item.title;
			if (name != null && name.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					shareText = name + " (";
					if (hasArtist)
					{
						shareText += artist;
						if (hasAlbum)
						{
							shareText += ", " + album;
							if (hasYear)
							{
								shareText += ", " + year;
							}
						}
						else if (hasYear)
						{
							shareText += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						shareText += album;
						if (hasYear)
						{
							shareText += ", " + year;
						}
					}
					else if (hasYear)
					{
						shareText += year;
					}
					shareText += ")";
				}
				else
				{
					shareText = name;
				}

				if (item.isUrl())
				{
					if (shareText.length() > 0)
					{
						shareText += " ";
					}
					shareText += item.uri;
				}
			}
			else
			{
				name = item.uri;

				if (name != null && name.length() > 0)
				{
					shareText = item.uri;
				}
			}
		}
		shareText = getString(R.string.listening_to, shareText);
		return shareText;
	}

	/**
	 * Play sends the current index, or 0 when no playlist exists. Prev and next go through the
	 * service only when it is playing this list; otherwise they just move the local cursor and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", playlist != null
							? playlist.getCurrentIndex()
							: 0);
					intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlaybackActive())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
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
			else if (id == R.id.next) {
				if (isPlaybackActive())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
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
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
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
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast at each step.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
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
	 * Expands the refresh item if the menu exists; otherwise remembers the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes the title, the time and the play/pause buttons, but only while the service is
	 * playing this list. A position of -1 shows "0:00".
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaybackActive())
		{
			boolean hasTrack = audioService.isActive();
			if (hasTrack) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();

				if (currentPosition != -1) {
					setTimeText(TimeFormatter.format(currentPosition));
				}
				else {
					setTimeText("0:00");
				}

				// Start updating the position (once a second) if the playback is already started;
				// otherwise, we'll update it after it starts
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// Removing first ensures only one position loop runs even when this method is
					// called repeatedly.
					timeCurrentView.removeCallbacks(positionUpdater);
					timeCurrentView.postDelayed(positionUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Asynchronous; the manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no file
	 * within the age limit exists, which then triggers an expansion.
	 */
	private void loadPlaylist(long maximumAgeMilliSecs)
	{
		Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.action.LOAD", null, this, Radio264580_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264580_playlist.json");
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMilliSecs);
		startService(intent);
	}

	/**
	 * The list goes through the manager's shared slot before the SAVE intent is sent, so the
	 * manager finds it waiting.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.action.SAVE", null, this, Radio264580_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264580_playlist.json");
		Radio264580_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The pause button replaces play only when the service is playing this list; in every other
	 * case play is shown.
	 */
	private void updateControls(boolean isPlaying) {

		boolean isActive = isPlaying && isPlaybackActive();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isActive)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isActive)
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
	 * One Toast is reused, so rapid toggles replace its text instead of queuing new toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Storing statusText lets the title survive recreation through the saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Checks whether a cached file exists on storage
	private boolean isFileInCache(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands the service's current position over to the newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service already holds a list equal to the current one, the index search
				// is skipped and only the state is copied.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service index is trusted only while it still points at the item being
					// played.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private static boolean isSeekBarVisible() {
		return false;
	}

	private static boolean isTimeVisible() {
		return true;
	}

	private static boolean isNowPlayingVisible() {
		return true;
	}

	private static boolean isAudioCacheEnabled() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Receives the Shoutcast status of a live stream
	private final class StreamInfoCallback implements StreamInfoTask.PlayerListener {
		private final AudioItem item;

		StreamInfoCallback(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onShoutcastInfo(ShoutcastInfo info) {
			if (info == null || info == ShoutcastInfo.empty()) {
				lastBadHtml = item.uri;
			}
			loadTrackInfo(item, info);
		}

		@Override
		public void onError(String url, int code) {
			lastBadHtml = item.uri;
		}
	}

	// Receives the tags read from a file or stream
	private final class MetadataCallback implements TrackInfoCallback {
		private final AudioItem item;

		MetadataCallback(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo info) {
			final String title = info != null ? info.title : null, artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
			metadataTask = null;
			pendingTrackInfoItem = null;
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				});
			}
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions; both are matched, and
	 * neither branch runs any code.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
	 * Swaps in the playlist the manager delivers through its shared slot after a load or an
	 * expansion, or starts an expansion when nothing could be loaded.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the swap because it compares against the list being replaced; a
				// service with no list counts as the same.
				boolean isSamePlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					isSamePlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the swap, so the current shuffle choice carries over to the new list
				// while repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist storedPlaylist = Radio264580_PlaylistManager.getSharedPlaylist();
				if (storedPlaylist != null) {
					playlist = storedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					// The loaded list is written back at once; the expanded branch below does not
					// need this because expansion saves it itself.
					savePlaylist();

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isSeekBarVisible();
					isTimeVisible();
					updatePlaybackUi();

					// If the playback is already paused, start blinking the time text
					if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}

					isAudioCacheEnabled();
				}
			} else if ("com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = false;
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					isSamePlaylist = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio264580_PlaylistManager.getSharedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isAudioCacheEnabled();
				}
				// Progress is hidden even when the manager delivered no list.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev483435.app1047550.Radio264580.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for a name that is not a PlaylistStatus constant; only an
					// expansion error hides the progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isAudioCacheEnabled();
		}
	}

	/**
	 * Every service broadcast is ignored unless the service is playing this list, so another
	 * list's playback cannot change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaybackActive()) {
				return;
			}
			if ("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");
				intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);

				// Preparing and Playing show pause and stop the blinking, Stopped resets the time
				// and title, and Paused starts the blinking; the rows are redrawn afterwards for
				// any state.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControls(true);

						// Stop the time text from blinking
						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}

					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updateControls(false);

						// Stop the time text from blinking
						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Reset the track title
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					case Playing:
					{
						isSeekBarVisible();
						isTimeVisible();
						updatePlaybackUi();

						updateControls(true);

						// Stop the time text from blinking
						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}

					case Paused:
					{
						updateControls(false);

						// Start the time text blinking
						if (blinkHandler != null)
						{
							blinkHandler.start();
						}
						break;
					}

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when it is absent.
					int currentPosition = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setTimeText(TimeFormatter.format(currentPosition));
				}
				else {
					isTimeVisible();
					int currentPosition = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(currentPosition));
				}
			}
			else if ("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingVisible();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder; non-empty text is blanked once the
				// service has stopped and a real title is showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// Clear the text once playback has stopped
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(getString(R.string.no_track))))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * On connect, the service and this activity agree on one playlist: an empty service takes this
	 * list, and a service already holding this same list lends its instance so both share the
	 * cursor and state. Autoplay is then decided once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			isTimeVisible();
			updatePlaybackUi();

			if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHandler != null)
				{
					blinkHandler.start();
				}
			}

			// Get the playlist from the service, but only if it is the current
			// playlist, otherwise we want to discard it; keep our playlist
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setUseCache(isAudioCacheEnabled());
				} else if (playlist.isSamePlaylist(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setUseCache(isAudioCacheEnabled());
					isAudioCacheEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(serviceList);
					}
				}
				isAudioCacheEnabled();

				// Autoplay is allowed when the service is stopped, or paused on another list; an
				// explicit track index takes precedence over autoPlayOnStart.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, the cache records are loaded and a CacheSyncTask reconciles them with the list;
	 * the task is kept so onStop can cancel it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.startLoad("Radio264580_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio264580.this;
			cacheSyncTask.execute();
			isAudioCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			playbackListener = null;
			isAudioCacheEnabled();
		}
	};

	/**
	 * Each tick flips the time text; starting from blinkState false, the first tick hides it.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {

			if (timeCurrentView != null) {
				if (blinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms only while the service is playing, posting through the seek
	 * bar when there is one and through the time view otherwise.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {

			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
				else {
					isTimeVisible();
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						setTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Reconciles cache records with the playlist off the main thread, returning whether anything
	 * changed so onPostExecute redraws the rows only then. It reads the activity's fields directly
	 * from the background thread.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio264580 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean requiresNotify = (Boolean) result;
			if (!isCancelled() && requiresNotify && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {

			Playlist playlist = activity.playlist;
			boolean requiresNotify = false;
			if (playlist != null && activity.audioCacheService != null) {

				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean requiresDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {

					boolean isMediaPlaybackActive = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is not playing this list, isCurrentItem is compared against
					// AudioItem.empty(), and each later use of it is also gated on
					// isMediaPlaybackActive.
					AudioItem currentItem = isMediaPlaybackActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {

						AudioItem listItem = playlist.getItem(i);
						if (listItem != null) {
							String itemUri = listItem.uri;
							boolean isCurrentItem = listItem.isSameAs(currentItem);

							if (activity.audioCacheService.isComplete(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

								// A record flagged as cached loses the flag when caching is off or
								// its file is gone; a DOWNLOADED record is flagged if its file
								// exists, otherwise reset to NONE.
								if (cacheItem.cached)
								{
									if (!(cacheEnabled && activity.isFileInCache(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(itemUri, false);
										requiresNotify = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Check to see if the file is in the cache
									if (cacheEnabled && activity.isFileInCache(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(itemUri, true);
									}
									else {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
									requiresNotify = true;
								}

								CacheItem.CacheState cacheStatus = cacheItem.state;
								// Queued records are downloaded when auto download is on; a record
								// left PLAYING or STREAMING for a track that is no longer current
								// becomes STOPPED.
								if (requiresDownload && cacheStatus == CacheItem.CacheState.QUEUED) {

									// Download the file
									if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
										activity.audioCacheService.download(listItem.uri);
									}
								} else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
										&& !(isMediaPlaybackActive && isCurrentItem)) {
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
									requiresNotify = true;
								}
							}

							// The current track's status mirrors the player (STREAMING, PLAYING or
							// PAUSED); in any other player state the row is skipped without a
							// change.
							if (isMediaPlaybackActive && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
								}
								requiresNotify = true;
							}
						}
					}
				}
				else {

					// With no audio service only the file checks run, since no item can be
					// current.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem listItem = playlist.getItem(i);
						if (listItem != null) {
							String itemUri = listItem.uri;

							if (activity.audioCacheService.isComplete(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

								if (cacheItem.cached) {
									if (cacheEnabled && activity.isFileInCache(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlag(itemUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									// Check to see if the file is in the cache
									if (cacheEnabled && activity.isFileInCache(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(itemUri, true);
									} else {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
									}
								}
								requiresNotify = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(requiresNotify);
		}

		@Override
		protected final void onCancelled() {
		}
	}

}
