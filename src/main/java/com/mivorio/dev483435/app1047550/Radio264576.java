/*
 * An activity that lists a fixed set of radio streams and audio tracks in a RecyclerView, drives
 * playback through a bound AudioService, and tracks download state through a bound
 * AudioCacheService. In onCreate the playlist is either built at once from parallel resource
 * arrays or, when it is expandable, requested from Radio264576_PlaylistManager by startService;
 * the manager's results come back as local broadcasts to PlaylistManagerReceiver. onStart binds
 * both services and registers three local receivers, and onStop undoes each step, so the service
 * handles and receivers are only meant to be used between those two calls. Taps, menu choices and
 * the control buttons become intents started on the audio service, and the service's state
 * broadcasts update the now-playing bar. Track info is fetched by background tasks started from
 * onPrepareDialog and shown in a managed dialog.
 */
package com.mivorio.dev483435.app1047550;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Radio264576 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for the managed dialogs shown with showDialog and removed with removeDialog;
	 * onCreateDialog and onPrepareDialog switch on these same values.
	 */
	private static final int dialogStreamInfo = 2;
	private static final int dialogGettingStreamInfo = 3;
	/**
	 * Request code for the system write-settings screen opened by requestSettingsPermission;
	 * onActivityResult matches on it to resume the pending ringtone request.
	 */
	private static final int activityRequestRingtoneFromSettings = 50;
	/**
	 * Ringtone type codes sent to SetRingtoneService and named by getRingtoneTypeName. They are
	 * not the context-menu group ids: groups 1, 2 and 3 map to phone 1, notification 2 and alarm 4
	 * in requestRingtonePermission and onRequestPermissionsResult.
	 */
	private static final int ringtoneTypePhone = 1;
	private static final int ringtoneTypeNotification = 2;
	private static final int ringtoneTypeAlarm = 4;

	/**
	 * -1 means not filled yet; onCreate sets it from AppInfo.getIconResId, and the share paths
	 * pass it to AppInfo.getAppName when no track text is available.
	 */
	int themeColor = -1;		// Cache
	private static boolean defaultFlag = true;

	private int toolbarBackgroundColor;

	private String statusText;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about this activity
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentReachabilityChecker activityHelper = new MivorioActivity.ParentReachabilityChecker();
	
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		// The class names the base class uses when checking parent activities come from a
		// string-array resource rather than being hard-coded here.
		return resources.getStringArray(R.array.activity_000_classes);
	}
		
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio264576_activity_title);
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
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/** Variables used for permission management */
	private int pendingPermissionRequest = -1;
	/**
	 * Together with pendingPermissionRequest, these hold the menu group (1 ringtone, 2
	 * notification, 3 alarm) and the playlist index while a permission dialog or the settings
	 * screen is open, because the result callbacks do not carry the index. -1 in both means
	 * nothing is pending.
	 */
	private int pendingPermissionFlag = -1;
	
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance when the instance is kept across a
	 * configuration change, and reset to false in onPause.
	 */
	private boolean activityRetained;

	/**
	 * Created and started when the cache service connects; onStop cancels it and drops the
	 * reference.
	 */
	private PlaylistCacheSyncTask metadataTask;

	// Track info dialog state
	private View trackInfoView;
	/**
	 * The fields from here to trackInfoDescription hold what the stream-info dialog shows.
	 * onSaveInstanceState writes them and onCreate reads them back, so onPrepareDialog can refill
	 * a dialog that Android recreates after a rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched: group 6 of the context menu sets it before
	 * showDialog(dialogGettingStreamInfo), onPrepareDialog reads it to start the task, and
	 * showTrackInfo, the cancel listener and onDestroy clear it.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	BackgroundTask currentTask;
	
	/**
	 * Uri of the last live stream whose query returned ShoutcastInfo.empty(); isNewHtml compares
	 * against it so that stream is not queried a second time in a row, and it survives restarts
	 * through the saved state.
	 */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable says the resource arrays need expanding. The playlist is
	 * then loaded, expanded and saved through Radio264576_PlaylistManager instead of being built
	 * in place, and the refresh menu item is shown.
	 */
	private boolean playlistExpandable;
	/**
	 * True on a fresh launch that did not come from the notification. refreshPlaylistAdapter or
	 * onServiceConnected uses it, whichever first runs with both a playlist and a bound service,
	 * and then clears it.
	 */
	private boolean autoPlayPending;
	private boolean activityRetainedFlagUnused;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * refreshMenuItem stays null until onCreateOptionsMenu keeps the refresh item.
	 * startProgressWhenReady records that an animation was asked for before then, so
	 * onCreateOptionsMenu can start it late; the flag is saved across rotation.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	
	private Playlist playlist;
	private ActionDialogHelper cacheListener;
	
	/**
	 * One Toast is kept and reused by showToast, with its text replaced on each call.
	 */
	private Toast toast = null;
	/**
	 * applyToolbarColor overwrites both values; the Alt copy is the tinted variant from
	 * ThemeUtils.getTintColor.
	 */
	private int toolbarTextColor = -536870913;
	private int toolbarTextColorAlt = -536870913;

	/**
	 * These flags control which context-menu entries onCreateContextMenu adds, and
	 * onContextItemSelected checks them again before acting. shareMenuShown decides whether the
	 * share action stays in the options menu.
	 */
	private boolean ringtoneEnabled=false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuShown = true;

	/**
	 * Flipped on every blinker tick so the current time flashes while playback is paused.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper and the runnables posted by showTrackInfo and onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, or -1 for none. When set, it takes priority over
	 * autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrackIndex = -1;
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 keeps the current control background. The text color is applied either
		// way, where -1 asks applyToolbarColor to read it from the toolbar theme.
		if(swatchColor != -1) {
			toolbarBackgroundColor = swatchColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarBackgroundColor);
			}
		}

		applyToolbarColor(textColor);
	}


	/**
	 * Works out toolbarTextColor from the argument or from the toolbar theme, derives
	 * toolbarTextColorAlt from it, then tints the play, pause and stop icons and colors the title
	 * and time text. Views absent from the inflated layout are skipped. onCreate calls it with -1
	 * only after the controls stub has been inflated, so the lookups can find the buttons.
	 */
	private void applyToolbarColor(int color) {
		// -1 means: take the text color from the toolbar theme
		if(color == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
			}
		}
		else {
			toolbarTextColor = color;
		}

		// Without a toolbar theme the Alt color is simply the main text color.
		toolbarTextColorAlt = toolbarTextColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(themeId != 0) {
			toolbarTextColorAlt = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, themeId), toolbarTextColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null) {
			// SRC_IN keeps the icon's shape and alpha but replaces its pixels with the text color.
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if(imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}



	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Get local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Toolbar title
		setToolbarTitle(R.string.Radio264576_activity_title);
		
		// Select Radio player controls
		ViewStub rp = (ViewStub)findViewById(R.id.music_controls);
		// The stub is filled from radio_controls. setInflatedId(-1), which is View.NO_ID, lets the
		// inflated root keep the id it has in that layout, so the lookups by R.id.music_controls
		// in onToolbarSwatchReady depend on that layout's root id.
		if(rp != null) {
			rp.setLayoutResource(R.layout.radio_controls);
			rp.setInflatedId(-1);
			if(rp.inflate() == null) {
				rp.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not cached. This activity is the click listener, so all
		// of them are routed through onClick by view id.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		// Create the RecyclerView and set layout manager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip a full relayout when notifyDataSetChanged is called
		// for row state changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Cache themeColor
		if(themeColor == -1) {
			themeColor = AppInfo.getIconResId(this);
		}
		
		// Retrieve extras
		boolean restoredTrackInfo = false;
		// Restores the track-info dialog fields, the status line (shown at once through
		// setTrackTitle) and the refresh flags. A non-null pendingTrackItem means a fetch was in
		// progress at save time; restoredTrackInfo then changes the maximum age passed to
		// loadPlaylist below.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null) {
				restoredTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		boolean ignoreAutoPlay = false;
		Intent i = getIntent();
		if(i != null) {
			// "AutoPlayTrack" picks a track to start on launch. A launch with "fromNotification"
			// set turns off the default auto play of track 0.
			autoPlayTrackIndex = i.getIntExtra("AutoPlayTrack",-1);
			ignoreAutoPlay = i.getBooleanExtra("fromNotification", false);
		}
		
		// autoPlay is true if no saved state and not starting from notification
		autoPlayPending = !((savedInstanceState != null) || ignoreAutoPlay);
		
		// If the playlist manager is idle, the playlist is requested or built here. An expandable
		// list is loaded from the saved file with a 24-hour maximum age, or 0 while track info is
		// shown or restored. Otherwise it is built now from the four parallel arrays and shown. If
		// the manager is still busy, for example after a rotation, only the flags are set and the
		// playlist arrives later through PlaylistManagerReceiver.
		if(!Radio264576_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264576_track_types, R.array.Radio264576_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// If we're coming back from track info, don't refresh...
				long refreshInterval = 86400000;	// 24 hours in milliseconds
				if(showingTrackInfo || restoredTrackInfo) {
					refreshInterval = 0;
				}
				loadPlaylist(refreshInterval);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// startPlaylistExpand uses the same id and the same modes, so both ways of
				// creating this playlist describe one list.
				builder.id = "Radio264576/radio_playlist_1047550_483435_264576";
				builder = builder.addTracks(this, R.array.Radio264576_track_files, R.array.Radio264576_track_titles, R.array.Radio264576_track_descriptions, R.array.Radio264576_track_types);
				builder.creationMode = Playlist.CreationMode.AUTOMATIC;
				// In a new activity both playlist and audioService are still null here, because
				// the service is only bound in onStart, so getShuffleMode falls through to
				// SEQUENTIAL.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// Only a fresh start recomputes these; after a rotation the values restored from the
			// bundle are kept.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio264576_track_types, R.array.Radio264576_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Radio264576_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Makes the hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();	
		}

		// Applies the theme text color after the controls exist; onToolbarSwatchReady may later
		// replace it with the swatch's color.
		applyToolbarColor(-1);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Refreshed on each start, because the preference can change while the activity is
		// stopped.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service
		if(!serviceBound && !bindingInProgress) {
			// bindingInProgress blocks a second bind while the first one is waiting for
			// onServiceConnected. Player type 3 is the value this activity passes to the service
			// everywhere.
			bindingInProgress = true;
			Intent bindIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheServiceBound) {
			// cacheServiceBound takes bindService's return value, so a bind that fails leaves it
			// false and is tried again on the next onStart.
			cacheServiceBound = bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The receivers are registered with the local broadcast manager only while the activity is
		// started. onStop unregisters and nulls each one, so these null checks make onStart safe
		// to run again.
		if(audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}

		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if(ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.Radio264576.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev483435.app1047550.Radio264576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev483435.app1047550.Radio264576.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev483435.app1047550.Radio264576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev483435.app1047550.Radio264576.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if(playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Returns without effect until the service is connected; onServiceConnected calls it again
		// once audioService is set.
		updateNowPlayingUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists check the manager when the activity comes back. EXPANDED means
		// an expansion finished while stopped, so expansion is sent again with saving turned on.
		// SAVED means the file is ready, so it is reloaded with the 24-hour maximum age.
		if(playlistExpandable) {
			AdManager.resume();
			
			PlaylistStatus status = Radio264576_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {		// Expanded, ready to save
				startPlaylistExpand();
			}
			else if(status == PlaylistStatus.SAVED) {	// Saved, ready to reload
				loadPlaylist(86400000);	// 24 hours in milliseconds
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
	

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list scroll position, player state and current index each time the activity
		// leaves the foreground.
		savePlaybackPosition();
		activityRetained = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// If expandable playlist active, save the playlist
		if(playlistExpandable && !Radio264576_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is saving or expanding, so a second save request does not
			// overlap a running one.
			savePlaylist();
		}
		
		if(metadataTask != null) {
			// cancel(true) asks the task to stop; doInBackground checks isCancelled before each
			// item.
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		// Unbinds even when only bindingInProgress is set, because bindService has already
		// registered the connection before onServiceConnected runs.
		if(serviceBound || bindingInProgress) {
			unbindService(playbackServiceConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if(cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Clearing the cached views makes setTrackTitle and the seek bar code look them up again.
		// A null trackTitleView also lets updateNowPlayingUi rewrite the title on the next start.
		// Pending progressUpdater posts are removed, and the time view is shown again in case the
		// blinker left it hidden.
		trackTitleView = null;
		seekBar = null;
		if(blinker != null) {
			blinker.stop();
		}
		if(currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancels any running info fetch. Clearing audioService keeps callbacks that arrive after
		// destruction from reaching the service through this activity.
		if(currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}

		// Set pendingTrackItem to null (dialogs will persist but will be inoperative without AudioItem)
		pendingTrackItem = null;
		
		audioService = null;
		super.onDestroy();		
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept across a configuration change before the base
		// class returns its retained object.
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	
    	// Save pending AudioItem, if pending
    	if(pendingTrackItem != null) {
    		// Saved only when a fetch is running; onCreate treats its presence as
    		// restoredTrackInfo.
    		outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    	}
    	outState.putString("LastBad7Html", lastBadHtml);

    	// Save track info dialog state
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live dialog only while it is showing. Otherwise the
    	// key is not written, and onCreate reads the default of 0.
    	if(showingTrackInfo) {
    		if(trackInfoView != null) {
    			View v = trackInfoView.findViewById(R.id.scrollview);
    			if(v != null) {
    				trackInfoScrollY = v.getScrollY();
    				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    			}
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}	
	
	
	/**
	 * Builds an empty playlist shell with the same id and modes, hands it to the manager through
	 * setCurrentPlaylist, then sends the resource array ids and file name. SAVE_AFTER_EXPANDING
	 * makes the manager save the result too. Completion arrives as PLAYLIST_EXPANDED, or as ERROR
	 * with ERROR_EXPANDING; both stop the refresh animation started here.
	 */
	private void startPlaylistExpand()
	{
	    Intent i = new Intent("com.mivorio.dev483435.app1047550.Radio264576.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264576_PlaylistManager.class);
	    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	    builder.id = "Radio264576/radio_playlist_1047550_483435_264576";
	    builder.creationMode = Playlist.CreationMode.AUTOMATIC;
	    builder.shuffleMode = getShuffleMode();
	    builder.repeatMode = Playlist.RepeatMode.OFF;
	    builder.ownerClassName = getClass().getName();
	    Radio264576_PlaylistManager.setCurrentPlaylist(builder.build());
	    i.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264576_track_files);
	    i.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264576_track_titles);
	    i.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264576_track_descriptions);
	    i.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264576_track_types);
	    i.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264576_playlist.json");
	    i.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(i);	
	    
	    startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter the first time, with this activity as its click and context-menu
	 * listener, and otherwise only swaps in the new playlist. It then scrolls to the saved top row
	 * and, once both a playlist and the service exist, handles any pending auto play.
	 */
	private void refreshPlaylistAdapter()
	{
		if(recyclerView == null) {
			return;
		}

		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264576));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			// Reads the "listIndex" key from the activity's own preferences, the same key
			// savePlaybackPosition writes in onPause.
			int scrollToIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(scrollToIndex);
			}
		}
		
		if(playlist != null && audioService != null) {
			if(autoPlayTrackIndex >= 0) {
				// Play the requested track unless something else is already playing
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto play starts only when the service is stopped, or paused on a different
				// playlist. If the service is paused on this playlist at track 2, nothing happens;
				// if it is stopped, the requested track plays. The index is reset to -1 either
				// way, so it is used once.
				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if(autoPlayPending) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			
			// Cleared even when nothing was played, so a later refresh such as PLAYLIST_EXPANDED
			// cannot start playback.
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// A negative position, such as RecyclerView.NO_POSITION from a row being removed, is
		// ignored.
		if(position < 0) {
			return;
		}
		
		playTrack(position);
		
		getEventPrefix();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Sets the current index on this playlist, gets the row's item from the adapter, gives the
	 * playlist to the service, and starts it with the play action and track index. Starting as
	 * well as binding keeps the service alive when rotation unbinds it. If the service is not
	 * bound yet, the same intent binds it and onServiceConnected updates the UI; otherwise the UI
	 * is updated now.
	 */
	private void playTrack(int position)
	{
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// recyclerView is set in onCreate before any list tap or menu action can reach this
		// method.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}
		
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setUseCache(false);
			
			// By starting and binding, we stop service from killing itself when app is rotated
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", position);
			
			startService(i);
			trackTitleView = null;			// If this is the first time we've played audio on this startup, we need to update the view
			
			if(!serviceBound) {
				bindingInProgress = true;
				bindService(i, playbackServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
	}


	/**
	 * A shared file named for the audio activity that holds REPEAT_MODE and PLAYLIST_MODE. It is
	 * separate from getPreferences, which keeps this activity's list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev483435.app1047550.AudioActivity", Context.MODE_PRIVATE);
	}

	
	/**
	 * Sets the repeat mode on the service and on this playlist, stores its enum name with a
	 * synchronous commit, and shows the toast only when a non-empty message is given.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Updates this playlist and the playlist object the service holds. After onServiceConnected
	 * adopts the service's playlist these can be the same object. The mode is stored by enum name
	 * under PLAYLIST_MODE.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist playingPlaylist = null;
		if(audioService != null) {
			playingPlaylist = audioService.getPlaylist();
		}
		if(playingPlaylist != null) {
			playingPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}


	/**
	 * Order of precedence is this playlist's mode, then the service's mode, then SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}


	private void savePlaybackPosition()
	{
		if(layoutManager != null) {
			// First fully visible row. It falls back to 0 when no row is fully visible, for
			// example on an empty list.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(topIndex == RecyclerView.NO_POSITION) {
				topIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if(edit != null) {
					edit.putInt("listIndex", topIndex);
					if(playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shareMenuShown is set, share is pinned to the toolbar with its own icon; otherwise
		// it is removed from the menu.
		if(shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item stays only for expandable playlists and is kept so the animation
		// methods can expand it. An animation asked for before the menu existed starts now.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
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
		
		// Items that set handled are consumed here. The shuffle cases leave it false, so those
		// items are also passed to the superclass.
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
				
			case R.id.refresh:
				// Saves the scroll position, then re-expands the playlist. The manager's
				// PLAYLIST_EXPANDED broadcast later replaces the list and stops the animation.
				savePlaybackPosition();
				startPlaylistExpand();
				
				getEventPrefix();
				getActivityTitleForAnalytics();

				handled = true;
				break;
				
			case R.id.share: {
				// Uses the service's now-playing text when it is active and is not the no_track
				// placeholder, and appends the stream uri after a space for url items. Without an
				// active service, the selected playlist item is described by buildNowPlayingText.
				// If the text is still empty, it falls back to the app name.
				String sendText = "";
				// If a track is currently playing use it, otherwise the selected playlist entry
				if(audioService != null && audioService.isActive()) {
					String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						sendText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isUrl()) {
						if(sendText.length() > 0) {
							sendText += " ";
						}
						sendText += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					sendText = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				if(sendText.length() == 0) {
					sendText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sendText);
				startActivity(intent);
				
				handled = true;
				break;
			}

			case R.id.stop:
				if(audioService != null) {
					// Stop is sent as an intent to the service's own class rather than as a direct
					// call, as with the other playback commands.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				
				break;

			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat changes need a playlist; without one the item is left to the superclass.
				if(playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			default:
				break;		
		}

	    return handled ? true : super.onOptionsItemSelected(item);
	}
	
	private boolean isPlayingPlaylist()
	{
		// True only when the service is bound and holds the same playlist as this activity. The
		// receivers and UI updates use it to ignore broadcasts about other playlists.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		// The menu group encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the playlist index, so onContextItemSelected gets the row back
		// from getItemId. The ringtone entry also needs telephony.
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the playlist index; -1 does not name a row and goes to the superclass.
		int index = item.getItemId();
		if(index == -1) {
	        return super.onContextItemSelected(item);
		}

		switch(item.getGroupId())
		{
			case 1:
				// For groups 1 to 3, write-settings access is needed first. Without it,
				// requestSettingsPermission opens the system screen, and onActivityResult
				// continues to the storage permission step.
				if(ringtoneEnabled) {
					if(canWriteSettings()) {
						requestRingtonePermission(1, index);
					}
					else {
						requestSettingsPermission(1, index);
					}
				}
				break;
			
			case 2:
				if(notificationEnabled) {
					if(canWriteSettings()) {
						requestRingtonePermission(2, index);
					}
					else {
						requestSettingsPermission(2, index);
					}
				}
				break;
			
			case 3:
				if(alarmEnabled) {
					if(canWriteSettings()) {
						requestRingtonePermission(3, index);
					}
					else {
						requestSettingsPermission(3, index);
					}
				}
				break;
				
			case 4: {
				if(shareEnabled) {
					// Shares the long-pressed row's description; a missing playlist or item shows
					// a toast instead of a chooser.
					String sendText = "";
					Intent intent = null;
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if(audioItem != null) {
							sendText = buildNowPlayingText(audioItem);

							if(sendText.length() == 0) {
								sendText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sendText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if(intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
				
			case 6:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null) {
						// Stores the item and shows the progress dialog; onPrepareDialog starts
						// the matching fetch task for it.
						pendingTrackItem = audioItem;
						showDialog(dialogGettingStreamInfo);
					}
				}
				break;

			case 11:
				// Download-then-play, only for downloadable items that are not live streams. A
				// PendingIntent for the play action carries the index, playlist id, manager prefix
				// and title, plus a nested PendingIntent that reloads the saved playlist file.
				// Separate request codes from IdGenerator keep the two PendingIntents distinct.
				// The download goes straight to the bound cache service, or through a DOWNLOAD
				// intent with AUTOPLAY set.
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null) {
						if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestId = IdGenerator.nextId();
							Playlist itemPlaylist = playlist;
							String itemTitle = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);

							if(itemPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID", itemPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX", Radio264576_PlaylistManager.getActionPrefix());
							if(itemTitle != null && !itemTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TITLE", itemTitle);
							}
							Intent managerIntent = Radio264576_PlaylistManager.createLoadIntent(this, "Radio264576_playlist.json");
							playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), managerIntent, 0));
							PendingIntent playIntentPending = PendingIntent.getService(this, requestId, playIntent, 0);
							if(playIntentPending != null) {
								if(audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true, playIntentPending);
								}
								else {
									Intent download = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
									download.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", true);
									download.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT", playIntentPending);
									startService(download);
								}

								getEventPrefix();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			case 12:
				// Download only, with AUTOPLAY false when the service is not bound.
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null) {
						if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							}
							else {
								Intent download = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
								download.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false);
								startService(download);
							}
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if(playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
				playTrack(index);

				getEventPrefix();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(index);

				getEventPrefix();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop act only when the row is the current item of the playlist the
				// service is playing; otherwise nothing is sent.
				if(audioService != null && playlist != null) {
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setUseCache(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case 17:
				if(audioService != null && playlist != null) {
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setUseCache(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;

			case 18:
				// Reset the saved position
				if(audioService != null && playlist != null) {
					boolean updated = false;
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setUseCache(false);
						audioService.seekTo(0);
						if(audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						}
						updated = true;
					}
					else if(audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						updated = true;
					}

					if(updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Deletes the cached file directly through the bound cache service, or by sending
				// a DELETE intent when it is not bound.
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if(audioItem != null) {
						if(audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						}
						else {
							Intent delete = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							delete.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
							startService(delete);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
        // Every group handled above reports the item as consumed, including when its enabling flag
        // is off.
        return true;
	}
	
	private void requestRingtonePermission(int type, final int index)
	{
		// Pending values are stored first because a granted request returns later through
		// onRequestPermissionsResult. The request code is the group itself, so group 3 with index
		// 5 comes back as code 3 and calls setAsRingtone(5, ringtoneTypeAlarm), that is type 4.
		pendingPermissionRequest = type;
		pendingPermissionFlag = index;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch(type) {
				case 1:
					setAsRingtone(index, ringtoneTypePhone);
					break;
				case 2:
					setAsRingtone(index, ringtoneTypeNotification);
					break;
				case 3:
					setAsRingtone(index, ringtoneTypeAlarm);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionFlag = -1;
		}
		else {
			// Show some info about why we need this permission, then request it.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// After an earlier refusal, an explanation comes first; OK then asks again, using
				// pendingPermissionRequest, which equals type here, as the code.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Radio264576.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Refusing or cancelling clears the pending request, so a
										// late result does not act on it.
										pendingPermissionRequest = -1;
										pendingPermissionFlag = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionFlag = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
	}

	private void showConfirmDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Codes 1 to 3 map back to the ringtone types. The pending values are cleared afterwards
		// for every code, whether the permission was granted or not.
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionFlag, ringtoneTypePhone);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionFlag, ringtoneTypeNotification);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionFlag, ringtoneTypeAlarm);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionRequest = -1;
		pendingPermissionFlag = -1;
	}

	private void requestSettingsPermission(int type, final int index)
	{
		// Explains the need, then OK opens the system write-settings page for this package. The
		// answer is checked in onActivityResult under activityRequestRingtoneFromSettings.
		pendingPermissionRequest = type;
		pendingPermissionFlag = index;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev483435.app1047550"));
								startActivityForResult(intent, activityRequestRingtoneFromSettings);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionFlag = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionFlag = -1;
					}
				});
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings()
	{
		// Below API 23 there is no separate runtime grant for writing system settings, so the
		// check passes.
		if(Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	
	// ShoutcastInfo.empty() and null both mean that no stream info is available
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// Clears the task and the pending item, then posts the UI work to the main thread handler
		// so the method can be called from task callbacks. Null and ShoutcastInfo.empty(),
		// compared by reference, show only the item title. Otherwise the song title is added after
		// a blank line, and five status lines are built. Artist, album and year are set empty, so
		// onPrepareDialog hides those sections.
		currentTask = null;
		pendingTrackItem = null;
		
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(dialogGettingStreamInfo);
					String newLine = System.getProperty("line.separator");

					if(info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						if(info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// A non-zero status selects the online text; zero selects offline.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(dialogStreamInfo);

					isNewHtml(item.uri);
				}
			});
		}
	}
	
	
	// A url whose stream info failed last time is not queried again
	private boolean isNewHtml(String html)
	{
		// A null uri counts as not new, so onPrepareDialog shows empty info without a query.
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;
		ProgressDialog progressDialog;

		switch(dialogId) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset. OK and cancel both clear
			// showingTrackInfo, so a closed dialog is not restored.
			case dialogStreamInfo:
				// Use a dialog to show the stream info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				break;
			case dialogGettingStreamInfo:
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// removeDialog, not dismiss, discards the managed instance, so the next
						// showDialog builds it again and onPrepareDialog runs again for the new
						// item.
						if(currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(dialogGettingStreamInfo);
						}
					}
				});
				
				break;
			default:
				dialog = super.onCreateDialog(dialogId);
		}
		return dialog;
	}
	
	
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		if(dialogId == dialogStreamInfo) {
			// Each section is shown only when its string is non-empty; otherwise its heading,
			// divider line and text are hidden, so a reused dialog does not keep the previous
			// item's values.
			if(showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(view != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						view.setText(trackInfoTitle);
					}
					else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView description = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(description != null) {
						description.setText(trackInfoArtist);
						description.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(description != null) {
						description.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				description = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(description != null) {
						description.setText(trackInfoAlbum);
						description.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(description != null) {
						description.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				description = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(description != null) {
						description.setText(trackInfoYear);
						description.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(description != null) {
						description.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				description = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(description != null) {
						description.setText(trackInfoShoutcast);
						description.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(description != null) {
						description.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				description = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if(line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if(description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The saved offset is applied in a post so it runs after the dialog's
							// layout. A scroll applied before the content is measured would be
							// limited to 0.
							scrollView.post(new Runnable() {
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(heading != null) {
						heading.setVisibility(View.GONE);
					}
					if(line != null) {
						line.setVisibility(View.GONE);
					}
					if(description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		}
		else
		if(dialogId == dialogGettingStreamInfo) {
			// Starts the fetch for the stored item. Live streams use StreamInfoTask unless the uri
			// failed last time. Asset items use AssetMetadataTask on a descriptor from the assets.
			// All other items use StreamMetadataTask on the uri. When no item is stored, for
			// example after onDestroy cleared it, the dialog is removed.
			final AudioItem requestedItem = pendingTrackItem;
			if(requestedItem != null) {
				final TrackInfoCallback caller;
				if(requestedItem.type.isLiveStream()) {
					if(isNewHtml(requestedItem.uri)) {
						StreamInfoTask.PlayerListener listener = new StreamInfoTask.PlayerListener() {
							@Override
							public void onShoutcastInfo(ShoutcastInfo result) {
								// Remember urls without stream info so they aren't queried again
								if(result == ShoutcastInfo.empty()) {
									lastBadHtml = requestedItem.uri;
								}
								showTrackInfo(requestedItem, result);
							}

							@Override
							public void onError(String url, int code) {
							}
						};
						
						StreamInfoTask siTask = new StreamInfoTask(listener);
						currentTask = siTask;
						siTask.execute(new String[] { requestedItem.uri });
					}
					else {
						showTrackInfo(requestedItem, ShoutcastInfo.empty());
					}
				}
				else {
					caller = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo result) {
							currentTask = null;
							pendingTrackItem = null;
							trackInfoScrollY = 0;
							new Radio264576TrackInfoCallback(Radio264576.this, requestedItem).onTrackInfo(result);
						}
					};
					
					if(requestedItem.isAsset()) {
						AssetMetadataTask amTask = new AssetMetadataTask(caller);
						currentTask = amTask;
						try {
							String url = requestedItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed to the asset path, so folder "radio"
							// and uri "a.mp3" open "radio/a.mp3".
							if(folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							AssetFileDescriptor afd = getAssets().openFd(url);
							amTask.execute(new AssetFileDescriptor[] { afd });
						}
						catch(IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(requestedItem, null);
									}
								});
							}
						}
					}
					else {
						StreamMetadataTask smTask = new StreamMetadataTask(caller);
						currentTask = smTask;
						smTask.execute(new String[] { requestedItem.uri });
					}
				}
			}
			else {
				// Removal is posted because this method runs while the dialog is still being
				// shown.
				if(handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(dialogGettingStreamInfo);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode) {
			case activityRequestRingtoneFromSettings:
				// Back from the settings screen: if access is now granted and a request is still
				// pending, it continues to the storage permission step; otherwise the pending
				// request is dropped.
				if(canWriteSettings()) {
					if(pendingPermissionRequest != -1 && pendingPermissionFlag != -1) {
						requestRingtonePermission(pendingPermissionRequest, pendingPermissionFlag);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingPermissionFlag = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present, so only a reported
		// PHONE_TYPE_NONE hides the ringtone entry and blocks the phone type.
		return (tm == null) || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private void setAsRingtone(final int index, int type)
	{
		String state = Environment.getExternalStorageState();
		// Requires mounted external storage, an existing playlist, a valid index, an item that is
		// not a live stream, and telephony for the phone type. The item, the playlist folder and
		// the type are then handed to SetRingtoneService, which replies with the broadcasts
		// SetRingtoneReceiver listens for.
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;
			if(playlist != null) {
				if(playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
			}
			else {
				Toast.makeText(Radio264576.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			
			if(audioItem != null) {
				// Make sure item isn't a live stream
				if(audioItem.type.isLiveStream()) {
					// Live streams are rejected because there is no finite file to set.
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				// Make sure phone could actually receive a call
				if(!hasTelephony() && type == ringtoneTypePhone) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM", audioItem);
				setRingtoneIntent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE", type);
				startService(setRingtoneIntent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getRingtoneTypeName(int type)
	{
		// Only the three ringtone codes have names; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case ringtoneTypePhone:
				return getString(R.string.ringtone);
			case ringtoneTypeAlarm:
				return getString(R.string.alarm_sound);
			case ringtoneTypeNotification:
				return getString(R.string.notification_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	private String buildNowPlayingText(AudioItem item)
	{
		// The title is followed by a parenthesis listing the non-empty album, artist and year
		// fields joined by ", ", then by the uri for url items, all wrapped in listening_to. With
		// title "Morning Show", artist "Host" and no album or year, the inner text is "Morning
		// Show (Host)". With no title, the uri alone is used.
		String sendText = "";
		if(item != null && item.title != null && item.title.length() > 0) {
			sendText = item.title;
			String albumName = item.album;
			String artistName = item.artist;
			String shoutcastInfo = item.year;
			boolean haveAlbumName = albumName != null && albumName.length() > 0;
			boolean haveArtistName = artistName != null && artistName.length() > 0;
			boolean haveShoutCastInfo = shoutcastInfo != null && shoutcastInfo.length() > 0;
			
			if(haveAlbumName || haveArtistName || haveShoutCastInfo) {
				sendText += " (";

				if(haveAlbumName) {
					sendText += albumName;
					if(haveArtistName) {
						sendText += ", " + artistName;
					}
					if(haveShoutCastInfo) {
						sendText += ", " + shoutcastInfo;
					}
				}
				else {
					if(haveArtistName) {
						sendText += artistName;
						if(haveShoutCastInfo) {
							sendText += ", " + shoutcastInfo;
						}
					}
					else {
						if(haveShoutCastInfo) {
							sendText += shoutcastInfo;
						}
					}
				}

				sendText += ")";
			}

			if(item.isUrl()) {
				if (sendText.length() > 0) {
					sendText += " ";
				}
				sendText += item.uri;
			}
		}
		else {
			if(item != null && item.uri != null && item.uri.length() > 0) {
				sendText = item.uri;
			}
		}

		sendText = getString(R.string.listening_to, sendText);

		return sendText;
	}

	@Override
	public void onClick(View view)
	{
		if(view == null) {
			return;
		}

		int id = view.getId();
		// Play restarts the playlist at its current index, or at 0 without a playlist, and sends
		// player type 3 in the intent as well as setting it on the service.
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
				startService(i);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause) {
			if(audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.stop) {
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if(id == R.id.prev) {
			// When this playlist is the one playing, previous and next go to the service.
			// Otherwise only the local selection moves and the list is redrawn, without starting
			// playback.
			if(isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next) {
			if(isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if(playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat below cycles OFF to ONE_TRACK
			// to ALL_TRACKS and back to OFF, reading OFF when there is no playlist.
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeatMode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	private static String getEventPrefix()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET".equals(action)) {
			
			}
			else
			if("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR".equals(action)) {
			
			}
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the current track where possible
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		// Passes the manager's new playlist to the service. If the service is playing a different
		// playlist, it returns without touching the service. If it is the same list with different
		// content, the service's current item is looked up in the new list by item and then by
		// uri. For example, an item playing at index 3 that is now at index 5 becomes index 5. The
		// player state is copied before the hand-over.
		if(audioService != null && newPlaylist != null) {
			Playlist currentlyPlayingPlaylist = audioService.getPlaylist();
			if(currentlyPlayingPlaylist != null) {
				Playlist.checkState();
				if(!currentlyPlayingPlaylist.isEqualTo(playlist)) {
					if(!currentlyPlayingPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentlyPlayingIndex = currentlyPlayingPlaylist.getCurrentIndex();
					if(currentlyPlayingIndex == -1 ||
							!AudioItem.areSame(currentlyPlayingPlaylist.getItem(currentlyPlayingIndex), audioService.getCurrentItem())) {
						AudioItem currentlyPlayingItem = audioService.getCurrentItem();
						if(currentlyPlayingItem != null) {
							currentlyPlayingIndex = newPlaylist.indexOf(currentlyPlayingItem);
							if(currentlyPlayingIndex == -1) {
								currentlyPlayingIndex = newPlaylist.indexOfUri(currentlyPlayingItem.uri);
							}
						}
						else {
							currentlyPlayingIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(currentlyPlayingIndex)) {
						newPlaylist.setCurrentIndex(currentlyPlayingIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev483435.app1047550.Radio264576.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out against the old playlist, before the field is replaced below.
				boolean useExistingAudioService = false;	// Don't reset audio service if new playlist same as old
				if(audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if(audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist)) {
						useExistingAudioService = true;
					}
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the playlist field is replaced, so the shuffle mode carries over
				// from the old list while repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio264576_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					attachPlaylistToService(playlist);
				
					refreshPlaylistAdapter();
				
					// Resave, in case we've just got a change of repeatMode
					savePlaylist();
				
					if(useExistingAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				
					updateNowPlayingUi();

					if(audioService != null && isPlayingPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if(state == AudioService.PlaybackState.Paused) {
							if(blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else
			if("com.mivorio.dev483435.app1047550.Radio264576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports no loaded playlist, the list is built again by
				// expansion, which also saves the result.
				startPlaylistExpand();
			}
			else
			if("com.mivorio.dev483435.app1047550.Radio264576.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean useExistingAudioService = false;	// Don't reset audio service if new playlist same as old
				if(audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if(audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(playlist)) {
						useExistingAudioService = true;
					}
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio264576_PlaylistManager.getCurrentPlaylist();

				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);
				
					refreshPlaylistAdapter();
				
					// Unlike the loaded case there is no save here, because the expand request
					// already asked the manager to save after expanding.
					if(useExistingAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else
			if("com.mivorio.dev483435.app1047550.Radio264576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else
			if("com.mivorio.dev483435.app1047550.Radio264576.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");
				if(status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus errorValue = PlaylistStatus.valueOf(status);
					switch(errorValue) {
						case ERROR_SAVING:
							break;
						
						case ERROR_LOADING:
							break;
						
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Only handle broadcasts while this activity's playlist is the one being played
			if(!isPlayingPlaylist()) {
				// Broadcasts are ignored unless the service is playing this activity's playlist.
				return;
			}

			if("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");
				@SuppressWarnings("unused")
				int playerType = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name. Preparing and Playing show
				// the pause button and stop the blinking; Paused shows play and starts it; Stopped
				// resets the seek bar, time and controls.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
				switch(playerState) {
					case Preparing:
					{
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setControlsVisible(true);

						if(blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Playing:
					{
						updateNowPlayingUi();
						setControlsVisible(true);

						if(blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused:
					{
						setControlsVisible(false);
						if(blinker != null) {
							blinker.start();
						}
						break;
					}
					case Stopped:
					{
						if(seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						setControlsVisible(false);

						if(blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared only when it currently shows real track text, not
						// the no_track placeholder.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
					{
						// Do nothing
						break;
					}
				}
				
				// Every state change redraws the list so the rows show their current playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else
			if("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					// The seek bar is optional; the time text is updated from the same position
					// either way.
					int position = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else
			if("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder. While the service is stopped and
				// the title already shows real text, the title is blanked instead.
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else
			if("com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");
				if(errorText != null) {
					// Errors are shown in the title line; a broadcast without a message changes
					// nothing.
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private void startRefreshAnimation()
	{
		// Expands the refresh item's action view. If the menu has not been created yet,
		// startProgressWhenReady makes onCreateOptionsMenu start the animation later.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Cleared even without a menu item, so an animation that was never started is not started
		// later.
		startProgressWhenReady = false;
	}

	
	// Brings the cache state of the playlist items in line with the files and the player
	final class PlaylistCacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute. doInBackground reads the activity's playlist
		 * and both service handles from its worker thread.
		 */
		Radio264576 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // The list is redrawn only when the sync changed something and was not cancelled.
            if(!isCancelled() && updated && activity.recyclerView != null) {
    			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    			if(adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
            }
        }

        @Override
        protected final void onCancelled() {
        }


		@Override
		protected final Object doInBackground(Object[] arrobject) {
            // Checks every item the cache service reports as complete. A cached flag whose file is
            // missing clears the flag; a DOWNLOADED entry sets the flag if its file exists and
            // resets to NONE otherwise. QUEUED items are downloaded when auto download is on, and
            // PLAYING or STREAMING items that are not current become STOPPED. Then the current
            // item's state is set from the service.
            boolean dataWasUpdated = false;
            Playlist currentPlaylist = activity.playlist;
            
            if(currentPlaylist == null || activity.audioCacheService == null) {
            	return new Boolean(dataWasUpdated);
            }

        	boolean cacheAllow = CacheSettings.isCacheEnabled();
        	boolean cacheAuto = CacheSettings.isAutoDownloadEnabled();
            
            if(activity.audioService != null) {
            	boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
            	// When another playlist is playing, AudioItem.empty() is compared instead;
            	// isCurrentItem is only acted on together with isCurrentPlaylist.
            	AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
            	int trackCount = currentPlaylist.size();
            	for(int position = 0; position < trackCount; position++) {
            		if(isCancelled()) {
            			break;
            		}

	            	AudioItem item = currentPlaylist.getItem(position);
	            	if(item == null) {
	            		continue;
	            	}
	            	
	            	String stream = item.uri;
	            	boolean isCurrentItem = item.isSameAs(currentItem);
	            	if(activity.audioCacheService.isComplete(stream)) {
	            		CacheItem info = activity.audioCacheService.getItem(stream);
		            	if(info.cached) {
	            			// The check is false whenever caching is disabled, so turning caching
	            			// off clears every cached flag on the next sync.
	            			boolean fileExists = cacheAllow && activity.audioCacheService != null && info.fileName != null && info.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(info.fileName)).exists();
		            		if(!fileExists) {
		            			activity.audioCacheService.setFlag(stream, false);
		            			dataWasUpdated = true;
		            		}
		            	}
		            	else if(info.state == CacheItem.CacheState.DOWNLOADED) {
	            			boolean fileExists = cacheAllow && activity.audioCacheService != null && info.fileName != null && info.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(info.fileName)).exists();
		            		if(fileExists) {
		            			activity.audioCacheService.setFlag(stream, true);
		            		}
		            		else {
		            			activity.audioCacheService.setStatus(stream, CacheItem.CacheState.NONE);
		            		}
		            		dataWasUpdated = true;
		            	}

	            		CacheItem.CacheState state = info.state;
	            		if(cacheAuto && state == CacheItem.CacheState.QUEUED) {
		            		if(item.isDownloadable() && !item.type.isLiveStream()) {
		            			activity.audioCacheService.download(item.uri);
		            		}
		            	}
	            		else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
		            		if(!isCurrentPlaylist || !isCurrentItem) {
		            			activity.audioCacheService.setStatus(stream, CacheItem.CacheState.STOPPED);
		            			dataWasUpdated = true;
		            		}
		            	}
	            	}
	            	
	            	// The current item of the playing playlist is marked STREAMING or PLAYING
	            	// while playing, and PAUSED when paused.
	            	if(isCurrentPlaylist && isCurrentItem) {
	            		if(activity.audioService.isPlaying()) {
	            			if(activity.audioService.isStreaming()) {
	            				activity.audioCacheService.setStatus(stream, CacheItem.CacheState.STREAMING);
	            			}
	            			else {
	            				activity.audioCacheService.setStatus(stream, CacheItem.CacheState.PLAYING);
	            			}
		            		dataWasUpdated = true;
	            		}
	            		else if(activity.audioService.isPaused()) {
	            			activity.audioCacheService.setStatus(stream, CacheItem.CacheState.PAUSED);
		            		dataWasUpdated = true;
	            		}
	            	}
            	}
            }
            else {
            	// No streaming service running
            	int trackCount = currentPlaylist.size();
            	// With no audio service bound, only the file-presence checks run; no playback
            	// states change.
            	for(int position = 0; position < trackCount; position++) {
            		if(isCancelled()) {
            			break;
            		}
            		
	            	AudioItem item = currentPlaylist.getItem(position);
	            	if(item == null) {
	            		continue;
	            	}
	            	
	            	String stream = item.uri;
	            	if(activity.audioCacheService.isComplete(stream)) {
	            		CacheItem info = activity.audioCacheService.getItem(stream);
		            	if(info.cached) {
	            			boolean fileExists = cacheAllow && activity.audioCacheService != null && info.fileName != null && info.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(info.fileName)).exists();
		            		if(!fileExists) {
		            			activity.audioCacheService.setFlag(stream, false);
		            			dataWasUpdated = true;
		            		}
		            	}
		            	else if(info.state == CacheItem.CacheState.DOWNLOADED) {
	            			boolean fileExists = cacheAllow && activity.audioCacheService != null && info.fileName != null && info.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(info.fileName)).exists();
		            		if(fileExists) {
		            			activity.audioCacheService.setFlag(stream, true);
		            		}
		            		else {
		            			activity.audioCacheService.setStatus(stream, CacheItem.CacheState.NONE);
		            		}
		            		dataWasUpdated = true;
		            	}
	            	}
            	}
            }
            
            return new Boolean(dataWasUpdated);
		}
    }

	private void loadPlaylist(long maxAgeMillis)
	{
		Intent i = new Intent("com.mivorio.dev483435.app1047550.Radio264576.PlaylistManager.action.LOAD", null, this, Radio264576_PlaylistManager.class);
	    i.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264576_playlist.json");
	    i.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	    startService(i); 
	}
	
	private void savePlaylist()
	{
		Intent i = new Intent("com.mivorio.dev483435.app1047550.Radio264576.PlaylistManager.action.SAVE", null, this, Radio264576_PlaylistManager.class);
	    i.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264576_playlist.json");
	    Radio264576_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(i);
	}
	

	/**
	 * serviceBound is true between onServiceConnected and onStop or a disconnect.
	 * bindingInProgress covers the gap between bindService and the connection.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private ServiceConnection playbackServiceConnection = new ServiceConnection() {

		@Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so the binder gives direct access to it
            audioService = (AudioService)((ServiceBinder) service).serviceRef.get();
            // The playing-state check and the blink depend on audioService, which is set just
            // above.
            serviceBound = true;
        	
            updateNowPlayingUi();
            
            if(audioService != null) {
            	if(isPlayingPlaylist()) {
            		AudioService.PlaybackState state = audioService.getState();
            		if(state == AudioService.PlaybackState.Paused) {
            			if(blinker != null) {
            				blinker.start();
            			}
            		}
            	}
            }

            // If the service holds a non-empty playlist that is the same as this one, its object
            // is adopted so the activity and the service share one current index and state. If the
            // service has none, or an empty one, it is given this playlist. A different non-empty
            // playlist is left alone.
            if(playlist != null && audioService != null) {
            	Playlist audioServicePlaylist = audioService.getPlaylist();
            	if(audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
            		if(playlist.isSamePlaylist(audioServicePlaylist)) {
            			playlist = audioServicePlaylist;	
            			audioService.playerType = 3;
            			audioService.setUseCache(false);
            			
            			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            						
            			if(adapter != null) {
            				adapter.setPlaylist(audioServicePlaylist);
            			}
            		}
            	}
            	else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setUseCache(false);
            	}
            	
            	boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            	// The same auto-play rule as in refreshPlaylistAdapter; whichever of the two runs
            	// first with both a playlist and the service present uses the request.
            	boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
            	if(autoPlayTrackIndex >= 0) {
            		if(mayAutoPlay) {
            			playTrack(autoPlayTrackIndex);
            		}
            		autoPlayTrackIndex = -1;
            		autoPlayPending = false;
            	}
            	else if(autoPlayPending) {
            		if(mayAutoPlay) {
            			playTrack(0);
            		}
            		autoPlayPending = false;
            	}
            }
        }

		@Override
        public final void onServiceDisconnected(ComponentName className) {
            // Called when the service's process goes away; only the bound flag is reset here.
            serviceBound = false;
        }
    };

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Selects the cache file, starts loading this activity's own cache data, then starts
			// the sync task that reconciles item states.
			audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.startLoad("Radio264576_cache.dat");
			metadataTask = new PlaylistCacheSyncTask();
			metadataTask.activity = Radio264576.this;
			metadataTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};
	
	/**
	 * Each tick shows or hides the time view in turn. The timer is started on pause and stopped on
	 * other states and in onStop, which also makes the view visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(currentTimeView != null) {
				if(timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Updates the position once a second and reposts itself only while playing, so it
			// stops after a pause or stop. A position of -1 shows 0:00, and ProgressBar limits the
			// negative progress to 0.
			if(audioService != null)
			{
				if(seekBar != null) {
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if(position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	private void updateNowPlayingUi()
	{
		// Acts only for this activity's playlist. The title is rewritten only when no title view
		// is cached, as after onStop or playTrack. The old progress post is removed before the new
		// one, so only one update loop runs.
		if(audioService != null) {
			if(isPlayingPlaylist()) {
				if(audioService.isActive()) {
					if(trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					if(position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if(audioService.isPlaying() && currentTimeView != null) {
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					setTimeText("0:00");
				}

				setControlsVisible(audioService.isPlaying());
			}
		}
	}
	
	private void setControlsVisible(boolean playing)
	{
		// While playing, the pause button is shown and play hidden; in every other case, including
		// another playlist playing, play is shown.
		if(playing && isPlayingPlaylist()) {
			if(playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if(playButton != null) {
				playButton.setVisibility(View.GONE);
			}

			if(pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if(pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			if(playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if(playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}

			if(pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if(pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void showToast(String message) {
		// Empty and null messages are ignored; otherwise the one cached Toast is shown with the
		// new text.
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Looked up lazily by the methods that use them; onStop clears the title view and seek bar so
	 * they are found again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	
	private TextView trackTitleView;
	private TextView currentTimeView;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;


	/**
	 * Overrides the base class hook with no action and without calling super.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	private void setTimeText(String timeText)
	{
		// The time view is looked up once and then cached.
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}


	private void setTrackTitle(String trackTitle)
	{
		// statusText is stored even when the view is missing, because onSaveInstanceState saves it
		// and the Stopped branch compares it with the no_track text.
		statusText = trackTitle;
		
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

}
