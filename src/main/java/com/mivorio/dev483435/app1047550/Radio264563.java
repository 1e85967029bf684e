/*
 * Runs a radio playlist screen: a RecyclerView of stations, play, pause and stop controls, a time
 * display and a track-info dialog. Playback goes to AudioService, and cache records are reconciled
 * with AudioCacheService; both are bound in onStart and released in onStop, and they report back
 * through local broadcasts that the receivers registered in onStart handle. The playlist is built
 * directly from string-array resources. When those resources mark it as expandable, it is instead
 * loaded, expanded and saved by the Radio264563_PlaylistManager service, and the results arrive
 * through PlaylistManagerReceiver. Autoplay is decided in updatePlaylistView or in the player
 * connection callback, whichever runs with a bound service. Ringtone requests pass through the
 * write-settings and storage permission steps, which carry pendingType and pendingIndex across.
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

/**
 * Receives its own button clicks and the adapter's row clicks and context-menu requests, so the
 * adapter and the control bar report back into this class.
 */
public class Radio264563 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean isRadio = true;

    /**
     * One checker is shared by every instance of this activity and is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentReachabilityChecker sharedHelper = new MivorioActivity.ParentReachabilityChecker();

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio264563_activity_title); }

	/**
	 * Stays -1 until onCreate fills it from AppInfo.getIconResId; both share fallbacks pass it to
	 * AppInfo.getAppName.
	 */
	int colorIndex = -1;
	/**
	 * The context-menu request type (1 ringtone, 2 notification, 3 alarm) and the playlist
	 * position that wait on a permission grant; -1 in both means nothing is pending, and every
	 * refusal or completion path resets them.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	/**
	 * The list this screen shows. It is replaced by the service's own instance when both describe
	 * the same playlist, and by the manager's loaded playlist after a load or expand.
	 */
	private Playlist playlist;
	protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private ActionDialogHelper cacheStatus;
	/**
	 * A new task is created on each cache-service connection and is cancelled and dropped in
	 * onStop.
	 */
	private CacheSyncTask cacheSyncTask;

    //region Toolbar color handling
	private int toolbarColor;
	/**
	 * Both colors start at the same fixed value and hold it until applyToolbarColors resolves one;
	 * onCreate calls it with -1 before any swatch arrives.
	 */
	private int themeColor = -536870913;
	private int resolvedThemeColor = -536870913;

    /**
     * A color of -1 means there is no swatch, so the previous toolbarColor and the control bar
     * background are kept, while the text color is passed on to applyToolbarColors in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
	        toolbarColor = color;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
	            controls.setBackgroundColor(toolbarColor);
            }
        }

	    applyToolbarColors(textColor);
    }

    /**
     * Resolves the text color and then paints it onto the play, pause and stop icons and onto the
     * title and time texts; each view is looked up and skipped if absent, because the control
     * layout may not have been inflated.
     */
    private void applyToolbarColors(int textColor)
    {
	    // -1 means: take the color from the toolbar theme
	    if (textColor == -1)
	    {
		    // With -1 the color is read from the toolbar_theme attribute; if that attribute
		    // resolves to 0, themeColor keeps whatever value it had before.
		    int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		    if (resId != 0)
		    {
			    themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
		    }
	    }
	    else
	    {
		    themeColor = textColor;
	    }

	    // Starts equal to themeColor and is replaced by the theme-specific tint only when a
	    // toolbar theme exists.
	    resolvedThemeColor = themeColor;
	    int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	    if (resId != 0)
	    {
		    resolvedThemeColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, resId), themeColor);
	    }

	    ImageView play = findViewById(R.id.play);
	    if (play != null)
	    {
		    play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView pause = findViewById(R.id.pause);
	    if (pause != null)
	    {
		    pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	    }
	    TextView title = findViewById(R.id.track_title);
	    if (title != null)
	    {
		    title.setTextColor(themeColor);
	    }
	    TextView currentTime = findViewById(R.id.time_current);
	    if (currentTime != null)
	    {
		    currentTime.setTextColor(themeColor);
	    }
	    ImageView stop = findViewById(R.id.stop);
	    if (stop != null)
	    {
		    stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	    }
    }
    //endregion

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    //region Activity Lifecycle
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The view lookups below run after the base class's onCreate, so they use whatever layout
		// the base class has set up through the setContentView() override.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio264563_activity_title);

		// music_controls starts as a ViewStub that is inflated with radio_controls; with NO_ID the
		// inflated root keeps the id given in radio_controls instead of taking the stub's id. If
		// inflation gives nothing, the stub is hidden.
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View controls = musicControlsStub.inflate();
			if (controls == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// On a fresh instance the button fields are still null, so they are found in the
		// just-inflated controls and routed to onClick.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The recycler is assumed to exist in audio_main; setHasFixedSize lets it skip relayout of
		// its own bounds when rows change.
		this.playlistView = findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(layoutManager);

		if (colorIndex == -1)
		{
            colorIndex = AppInfo.getIconResId(this);
		}

		// True when the track-info dialog was showing, or when a metadata fetch was under way, at
		// the time the state was saved; it decides how old a cached playlist may be below.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// These keys mirror onSaveInstanceState one for one, so both must change together.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");

			// A non-null item means a metadata fetch was in progress; the framework re-shows the
			// progress dialog, and onPrepareDialog restarts the fetch from this field.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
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
				// The saved status text is shown again at once, before any service connection.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean comingFromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// autoPlayIndex stays -1 when the intent has no AutoPlayTrack extra, and then playback
			// can only begin through shouldAutoPlay.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			comingFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay is only for a fresh launch. A rotation has saved state and a notification
		// launch sets fromNotification, so both leave shouldAutoPlay false. The flag is consumed
		// in updatePlaylistView or onServiceConnected.
		shouldAutoPlay = (savedInstanceState == null && !comingFromNotification);

		// When the manager is idle the playlist is either requested from it (expandable) or built
		// here at once; when it is busy its result will arrive through PlaylistManagerReceiver, so
		// nothing new is started.
		if (!Radio264563_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264563_track_types, R.array.Radio264563_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Max cache period is 24 hours
				long cacheMillis = 1000 * 60 * 60 * 24;
				if (showingTrackInfo || gettingTrackInfo)
				{
					// Restored while showing track info: accept any cached playlist.
					cacheMillis = 0;
				}
				// The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second
				// makes the receiver call expandPlaylist.
				loadPlaylist(cacheMillis);
			}
			else
			{
                // Uses the same id and settings as expandPlaylist, so a built playlist and an
                // expanded one can be matched against the service's playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio264563/radio_playlist_1047550_483435_264563";
				builder = builder.addTracks(this, R.array.Radio264563_track_files, R.array.Radio264563_track_titles, R.array.Radio264563_track_descriptions, R.array.Radio264563_track_types);
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                // On a fresh instance both playlist and audioService are still null here, so
                // getPlaybackOrder gives SEQUENTIAL.
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				updatePlaylistView();
			}
		}
		else
		{
			// After recreation the restored flags are trusted; only on a first start are they
			// derived again from the resources.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio264563_track_types, R.array.Radio264563_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio264563_PlaylistManager.isExpanding(this))
			{
				// The options menu does not exist yet, so this normally only sets
				// startProgressWhenReady for onCreateOptionsMenu to act on.
				startRefreshAnimation();
			}
		}
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
            screenRotation = display.getRotation();
		}

		// Gives the controls a theme-based text color before onToolbarSwatchReady supplies a
		// swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Builds "radio_event" by lowercasing the type name used by getActivityTypeForAnalytics.
	 */
	private static String getEventName() { return "" + "Radio".toLowerCase() + "_event"; }
	@Override
	protected String getActivityTypeForAnalytics() { return "" + "Radio"; }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the key "material".
        return sharedHelper.isReachable(this, "" + "material");
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Binds both services and registers the three receivers; onStop undoes each step, so every
	 * bind and register here needs a matching release there.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Refreshed on each start so a change made elsewhere to the player-type preference takes
		// effect.
		streamMode = PodcastPreferences.getPlayerType(this);

		// serviceBinding covers the gap between bindService and onServiceConnected, so a second
		// onStart or playTrack in that window does not bind twice.
		if (!serviceBound && !serviceBinding)
		{
			this.serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev483435.app1047550.audio.action.START",
                    null,
                    Radio264563.this,
                    AudioService.class);
			// Player type 3 is the value this class also assigns to audioService.playerType
			// everywhere, so the intent and direct assignments agree.
			intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's return value, so a failed bind leaves it false and the
		// bind is tried again on the next start.
		if (!cacheBound) cacheBound = bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created only while its field is null and is nulled on unregister, so it
		// is registered once per start/stop cycle.
		if (audioServiceReceiver == null)
		{
			// Setup the broadcast receiver
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			// Setup the broadcast receiver
			IntentFilter ringtoneServiceFilter = new IntentFilter("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET");
			ringtoneServiceFilter.addAction("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR");
			ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			// Setup the broadcast receiver
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev483435.app1047550.Radio264563.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev483435.app1047550.Radio264563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev483435.app1047550.Radio264563.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev483435.app1047550.Radio264563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev483435.app1047550.Radio264563.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Has no effect until audioService is set; the first real refresh happens in
		// onServiceConnected.
		refreshPlaybackState();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is re-synced on return: an EXPANDED status in the manager
		// triggers a new expansion, and a SAVED one reloads the file with the 24-hour limit; any
		// other status leaves things as they are.
		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Radio264563_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// Max cache period is 24 hours
				long cacheMillis = 1000 * 60 * 60 * 24;
				loadPlaylist(cacheMillis);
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

	private int screenRotation = -1;
	@Override
	protected void onPause()
	{
        super.onPause();

		// Stores the scroll position and player state in preferences before the activity can be
		// killed; updatePlaylistView reads the position back.
		savePlaylistState();
		// onRetainCustomNonConfigurationInstance sets this flag during a configuration change, and
		// it is cleared here on each pause.
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
        super.onDelayedAdLoad();

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is written through the manager unless it is already saving or expanding,
		// which avoids starting a save on top of one in progress.
		if (playlistExpandable)
		{
			// Not in the middle of any save or expand operations.
			boolean required = !(Radio264563_PlaylistManager.isSavingOrExpanding(this));
			if (required)
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			// Cancelling makes the loop in doInBackground stop at its next isCancelled check and
			// keeps onPostExecute from touching the list.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBinding is included because a bind call issued but not yet connected still has to
		// be released with unbindService.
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

		if (setRingtoneReceiver != null)
		{
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Nulling trackTitleView makes refreshPlaybackState read the now-playing text again on the
		// next connection, because it sets the title only when this field is null; the seek bar is
		// looked up again as well.
		trackTitleView = null;
        seekBar = null;

		stopRefreshAnimation();
		stopBlinking();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a metadata fetch still running so its callback does not reach this destroyed
		// activity's dialogs.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	//endregion

	private boolean needRefreshAction;
	/**
	 * Set when a refresh animation is requested before the menu item exists; onCreateOptionsMenu
	 * replays it and startRefreshAnimation or stopRefreshAnimation clear it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Null until the options menu keeps a refresh item, and null again when the menu drops it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand; it selects
	 * the load/save paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;

	private boolean retainingConfig;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
        retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the track-info dialog contents and the pending fetch so onCreate can restore them
	 * after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
        super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// nothing is stored and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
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
	protected void onRestoreInstanceState(Bundle savedState)
	{
        super.onRestoreInstanceState(savedState);
	}

	/**
	 * Asks the manager to fill an empty playlist from the resource arrays and save it to the json
	 * file; the result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs
	 * until then.
	 */
	private void expandPlaylist()
	{
        Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264563.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio264563_PlaylistManager.class);

        // The manager is first given an empty playlist that carries this activity's id and modes,
        // which the expansion then fills.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio264563/radio_playlist_1047550_483435_264563";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio264563_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264563_track_files);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264563_track_titles);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264563_track_descriptions);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264563_track_types);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264563_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager writes the file itself, which is why the EXPANDED
        // branch of the receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Attaches or updates the adapter, restores the scroll position saved by savePlaylistState (0
	 * if none), and then tries autoplay. Autoplay needs a bound service; without one it is left
	 * for onServiceConnected.
	 */
	private void updatePlaylistView()
	{
        if (playlistView == null)
            return;

		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264563));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
		}

		// An explicit index wins over the fresh-launch flag. Either one plays only when the
		// service is stopped, or is paused on a different playlist, because && binds tighter than
		// ||. For example, a service paused on this same playlist is not taken over.
		if (playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !isCurrentTrack) {
					playTrack(autoPlayIndex);
				}
				// Cleared after one attempt, whether or not it played, so a later list refresh
				// does not jump back to this track.
				autoPlayIndex = -1;
			}
			else if (shouldAutoPlay)
			{
                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					audioService.isPaused() && !isCurrentTrack) {
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			shouldAutoPlay = false;
		}
	}

	//region PlaylistAdapter.ItemClickListener
    @Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;

		playTrack(position);

	    getEventName();
	    getActivityTitleForAnalytics();
	}
	//endregion

	//region Playback

	private void playTrack(int position)
	{
		// The selection moves even when no service is bound; without a service or an adapter item
		// the method stops there, so nothing plays.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// The item is read through the adapter, which holds the same playlist that
		// updatePlaylistView gave it.
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item == null || audioService == null)
			return;

		// The playlist and player type are set on the service before the play intent, so the
		// service plays this list at the given index.
		final AudioService localService = audioService;
		localService.setPlaylist(playlist);
		localService.playerType = 3;
		// The local flag is false, so caching is turned off for the service here, as on the other
		// paths that set playerType to 3.
		boolean shouldStartFromFirst = false;
		localService.setUseCache(shouldStartFromFirst);

		Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
		intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", position);
		startService(intent);

		// Forces refreshPlaybackState to re-read the now-playing title for the new track.
		trackTitleView = null;

		// This branch runs with a known service whose connection was lost (onServiceDisconnected
		// cleared serviceBound), so it rebinds with the play intent.
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			this.refreshPlaybackState();
		}
	}

	/**
	 * One preference file holds REPEAT_MODE and PLAYLIST_MODE for all audio screens that use this
	 * name.
	 */
	private SharedPreferences getAudioPrefs()
	{
        return getSharedPreferences("com.mivorio.dev483435.app1047550.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to the local playlist, stores its name with a
	 * synchronous commit, and shows the description as a toast; the menu callers pass null, so
	 * they show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String description)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		final SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (description != null && description.length() > 0)
		{
			showToast(description);
		}
	}

	/**
	 * The local list and the service's list can be different objects, so the mode is set on both
	 * and then stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String description)
	{
		Playlist localList = null;
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		if (audioService != null)
		{
			localList = audioService.getPlaylist();
		}

		if (localList != null)
		{
			localList.shuffleMode = mode;
		}

		final SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (description != null && description.length() > 0)
		{
			showToast(description);
		}
	}

	/**
	 * Priority order: the local playlist's mode, then the service's, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode result = null;
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Writes the scroll position, player state and current track to this activity's private
	 * preferences.
	 */
	private void savePlaylistState()
	{
        if (layoutManager == null)
            return;

		// NO_POSITION occurs when no row is fully visible, for example on an empty list, and is
		// stored as 0.
		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItem == RecyclerView.NO_POSITION)
		{
			firstVisibleItem = 0;
		}

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", firstVisibleItem);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}
	//endregion

	//region Options menu
	private boolean shareMenuVisible = true;
	/**
	 * Keeps the share item as a toolbar action, and keeps the refresh item only when a refresh is
	 * possible; then it asks the base class to finish the menu through its three-argument
	 * overload.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured here because startRefreshAnimation and stopRefreshAnimation
		// work on it; a request made before the menu existed is replayed now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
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

	/**
	 * intercepted marks items consumed here; the shuffle items leave it false, so the base class
	 * also sees them, and the repeat items count only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean intercepted = false;
		switch (item.getItemId())
		{
			// Shows only a toast that there is no current track.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				intercepted = true;
				break;
			}
			// Saves the scroll position first, because the expanded playlist replaces the adapter
			// contents and updatePlaylistView scrolls back to the stored row.
			case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();

		        getEventName();
		        getActivityTitleForAnalytics();

				intercepted = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					intercepted = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					intercepted = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					intercepted = true;
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
					startService(intent);
				}

				intercepted = true;
				break;
			}
			// The share text comes from the active service's now-playing text plus the current
			// item's uri when it is a URL, else from the local current item, else from the app
			// name.
			case R.id.share:
			{
				String shareBody = "";

				AudioService localService = audioService;
				// If the service is active with no usable label and a non-URL item, shareBody
				// stays empty and the app-name fallback below applies.
				if (localService != null && localService.isActive())
				{
					String songLabel = localService.getNowPlayingText();
					if (songLabel != null && songLabel.length() > 0 && !songLabel.equals(getString(R.string.no_track)))
					{
						shareBody = getString(R.string.listening_to, songLabel);
					}

					AudioItem currentItem = localService.getCurrentItem();
					if (currentItem != null && currentItem.isUrl())
					{
						if (shareBody.length() > 0)
						{
							shareBody += " ";
						}
						shareBody += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// buildShareText wraps its text in the listening_to format.
					shareBody = buildShareText(playlist.getCurrentItem());
				}

				if (shareBody.length() == 0)
				{
					shareBody = getString(R.string.listening_to, AppInfo.getAppName(this, colorIndex));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
				startActivity(shareIntent);

				intercepted = true;
				break;
			}
			default :
			{
				break;
			}
		}

		// Unhandled items, and those not marked as intercepted, go to the base class.
		return intercepted || super.onOptionsItemSelected(item);
	}

	//endregion

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each menu item carries the playlist position as its item id, and its group id selects
		// the action that onContextItemSelected performs: 6 track info, 1 ringtone, 2 notification
		// sound, 3 alarm sound, 4 share.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
	        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs telephony, so a device without a phone type does not get
		// it.
		if (ringtoneEnabled && hasTelephony())
		{
		    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
		    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
		    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
		    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reads the playlist position back from the item id and dispatches on the group id; handled
	 * groups return true even when they stop early for lack of a playlist or service.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int position = menuItem.getItemId();
		// An id of -1 carries no position, so the item is left to the base class.
		if (position == -1)
		{
            return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId())
		{
			// Stores the item and shows the progress dialog; onPrepareDialog for
			// DIALOG_TRACK_INFO_GETTING then starts the actual fetch from pendingItem.
			case 6:
			{
				if (playlist == null)
					break;

				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					item.type.isLiveStream();
					pendingItem = item;
					showDialog(DIALOG_TRACK_INFO_GETTING);
				}
				break;
			}
			// Sounds need write-settings access first (API 23 and up) and then storage access;
			// both steps record pendingType and pendingIndex so the flow can resume in
			// onActivityResult or onRequestPermissionsResult.
			case 1:
			{
				if (!ringtoneEnabled)
					break;

				if (canWriteSettings())
				{
					ensureStoragePermission(1, position);
				}
				else
				{
					requestWriteSettingsPermission(1, position);
				}
				break;
			}

			case 2:
			{
				if (!notificationEnabled)
					break;

				if (canWriteSettings())
				{
					ensureStoragePermission(2, position);
				}
				else
				{
					requestWriteSettingsPermission(2, position);
				}
				break;
			}

			case 3:
			{
				if (!alarmEnabled)
					break;

				if (canWriteSettings())
				{
					ensureStoragePermission(3, position);
				}
				else
				{
					requestWriteSettingsPermission(3, position);
				}
				break;
			}

			// Shares a single row; with no playlist or no item it shows an error toast and starts
			// no activity.
			case 4:
			{
				if (!shareEnabled)
					break;

				Intent shareIntent = null;

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						String shareBody = buildShareText(item);
						if (shareBody.length() == 0)
						{
							shareBody = getString(R.string.listening_to, AppInfo.getAppName(this, colorIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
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

				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
				break;
			}

			// Download-then-play: builds a PendingIntent that plays this position in AudioService,
			// and has the cache service download the file and fire that intent when it is done.
			// Live streams and items that cannot be downloaded are skipped.
			case 11:
			{
				if (playlist == null)
					break;

				AudioItem item = playlist.getItem(position);
				if (item == null)
					break;

				if (item.isDownloadable() && !item.type.isLiveStream())
				{
					// Each PendingIntent gets its own request code from IdGenerator;
					// PendingIntents with equal intents and the same request code would otherwise
					// be merged by the system.
					int requestId = IdGenerator.nextId();
					Playlist localList = playlist;
					String title = item.title;
					Intent playIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
					playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
					if (localList != null)
					{
						playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID", localList.id);
					}
					playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX", Radio264563_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TITLE", title);
					}

                    // The nested load intent lets the service reload this playlist from its json
                    // file if it no longer holds it when the download finishes.
                    Intent loadIntent = Radio264563_PlaylistManager.createLoadIntent(this, "Radio264563_playlist.json");

					playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
					PendingIntent intent = PendingIntent.getService(this, requestId, playIntent, 0);
					if (intent != null)
					{
						// With no bound cache service, the same PendingIntent goes through the
						// DOWNLOAD action with AUTOPLAY set instead.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(item.uri, false, true, intent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT", intent);
							startService(downloadIntent);
						}

				        getEventName();
				        getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

			// Download without autoplay, using the bound cache service or the DOWNLOAD action with
			// AUTOPLAY false.
			case 12:
			{
				if (playlist == null)
					break;

				AudioItem item = playlist.getItem(position);
				if (item == null)
					break;

				if (item.isDownloadable() && !item.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(item.uri);
					}
					else
					{
						Intent coreIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						coreIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", item.uri);
						coreIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false);
						startService(coreIntent);
					}
				}
				break;
			}

			// Cancelling needs a bound cache service; there is no intent fallback here.
			case 13:
			{
				if (playlist == null || audioCacheService == null)
					break;

				AudioItem item = playlist.getItem(position);
				if (item == null)
					break;

				audioCacheService.cancelDownload(item.uri);
				break;
			}

			// Groups 14 and 15 both play the chosen position.
			case 14:
			{
				playTrack(position);

		        getEventName();
		        getActivityTitleForAnalytics();
				break;
			}

			case 15:
			{
				playTrack(position);

		        getEventName();
		        getActivityTitleForAnalytics();
				break;
			}

			// Pauses only when the chosen row is the track the service is on in this same
			// playlist; other rows are ignored.
			case 16:
			{
				if (audioService == null || playlist == null)
					break;

				boolean inUse = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

				if (inUse)
				{
					final AudioService localService = audioService;
					localService.playerType = 3;
					localService.setUseCache(false);

					Intent intent = new Intent(localService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
					startService(intent);
				}
				break;
			}

			case 17:
			{
				if (audioService == null || playlist == null)
					break;

				boolean inUse = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

				if (inUse)
				{
					final AudioService localService = audioService;
					localService.playerType = 3;
					localService.setUseCache(false);

					Intent intent = new Intent(localService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
					startService(intent);
				}
				break;
			}

			// Rewinds: if the row is the service's current track it seeks to 0, and in either case
			// the stored cache progress for its uri goes to 0; the rows are redrawn only if
			// something changed.
			case 18:
			{
				if (audioService == null || playlist == null)
					break;

				boolean changed = false;
				boolean inUse = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

				if (inUse)
				{
					final AudioService localService = audioService;
					localService.playerType = 3;
					localService.setUseCache(false);
					localService.seekTo(0);

					if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(position), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress2(playlist.getUri(position), 0);
					changed = true;
				}

				if (changed)
				{
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}

				break;
			}

			// Deletes the cached file, directly or through the DELETE action when the cache
			// service is not bound.
			case 19:
			{
				if (playlist == null)
					break;

				AudioItem item = playlist.getItem(position);
				if (item == null)
					break;

				if (audioCacheService != null)
				{
					audioCacheService.deleteCache(item.uri);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
					intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", item.uri);
					startService(intent);
				}
				break;
			}

			default:
			{
	            return super.onContextItemSelected(menuItem);
			}
		}

		return true;
	}

	/**
	 * Records the pending request and either acts at once or asks for storage access, using the
	 * request type (1 to 3) as the permission request code so onRequestPermissionsResult can
	 * dispatch on it.
	 */
	private void ensureStoragePermission(int requestType, int index)
	{
		pendingType = requestType;
		pendingIndex = index;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog is shown only when the system reports the user has refused
			// before; otherwise the request goes straight out.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The listener runs later, so it reads pendingType instead of the
								// method's argument; both hold the same value unless another
								// request came in between.
								ActivityCompat.requestPermissions(
										Radio264563.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				showPermissionDialog(message, buttonClickListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(Radio264563.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		}
		else
		{
			// Request types map to the sound types used by setAsSound and getRingtoneLabel: 1 to
			// 1, 2 to 2, and 3 (alarm) to 4.
			switch (requestType)
			{
				case 1:
					setAsSound(index, 1);
					break;

				case 2:
					setAsSound(index, 2);
					break;

				case 3:
					setAsSound(index, 4);
					break;

				default:
					break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers dismissal by back or outside touch.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener buttonClickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, buttonClickListener)
		.setNegativeButton(android.R.string.cancel, buttonClickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Codes 1 to 3 are the ones ensureStoragePermission uses, with the same 3-to-4 mapping for
	 * alarms; an empty grant array, as after an interrupted request, performs nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Continue with previous operation if possible
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, 1);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, 2);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingIndex, 4);
				}
				break;
			}

			default:
			{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared after every result, including codes passed to the base
		// class and refusals.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Sends the user to the system write-settings screen for this package; request code 50 brings
	 * the result to onActivityResult, which resumes with the storage step.
	 */
	private void requestWriteSettingsPermission(int requestType, final int index)
	{
		pendingType = requestType;
		pendingIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev483435.app1047550"));
	                    startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showPermissionDialog(message, buttonClickListener, cancelListener);
	}

	/**
	 * Before API 23 (M) there is no separate write-settings grant to check, so it counts as
	 * granted; from M on, Settings.System.canWrite gives the answer.
	 */
	private boolean canWriteSettings()
	{
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
	}

	//region Track Info
	private View trackInfoView;
	/**
	 * The track-info fields hold the dialog's text so onPrepareDialog can redraw it and
	 * onSaveInstanceState can carry it across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

    /**
     * The item whose info is being fetched and the task fetching it; both are cleared when a
     * result arrives, when the fetch fails, or when the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    BackgroundTask pendingTask;

	/**
	 * Holds the uri of the last live stream whose statistics request failed; hasNewHtml compares
	 * against it, so that stream is shown next time without statistics instead of being fetched
	 * again. It is also saved and restored.
	 */
	volatile String lastHtml;

	/**
	 * Set when the info dialog is filled and cleared by its OK and cancel handlers;
	 * onPrepareDialog fills the views only while it is true.
	 */
	boolean showingTrackInfo;

	/**
	 * Turns Shoutcast statistics into dialog text. The UI work is posted to the main-thread
	 * handler, so callers on any thread can use it.
	 */
	void fetchTrackInfo(final AudioItem item, final ShoutcastInfo track)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
				    removeDialog(DIALOG_TRACK_INFO_GETTING);
					// The empty marker is compared by reference, and a missing or empty result
					// shows only the item's title and description.
					if (track != null && track != ShoutcastInfo.empty())
					{
					    String newLine = System.getProperty("line.separator");
					    String title = track.getSongTitle();
					    if (title.length() > 0)
					    {
						    // With item title "Station" and song "Tune" the title becomes
						    // "Station", a blank line, then "Tune"; an empty song title leaves
						    // just "Station".
						    title = item.title + newLine + newLine + title;
					    }
					    else
					    {
						    title = item.title;
					    }
					    trackInfoTitle = title;
					    // A non-zero status reads as online; the listener counts and bitrate
					    // follow, one per line.
					    String shoutcast = getString(track.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
					    shoutcast += getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + newLine;
					    shoutcast += getString(R.string.metadata_peak_listeners, track.peakListeners) + newLine;
					    shoutcast += getString(R.string.metadata_max_listeners, track.maxListeners) + newLine;
					    shoutcast += getString(R.string.metadata_bitrate, track.bitrate);
					    trackInfoShoutcast = shoutcast;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Streams have no tag data, so artist, album and year are blanked and their
					// sections are hidden in onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when the uri is non-null and differs from the last failed stream uri.
	 */
	private boolean hasNewHtml(String html)
	{
		return html != null && !html.equals(lastHtml);
	}
	//endregion

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Ids for the Activity showDialog API: onCreateDialog builds each dialog once, and
	 * onPrepareDialog runs on every show; removeDialog throws the instance away so the next show
	 * builds a new one.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_GETTING = 3;

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// An indeterminate progress dialog whose cancel aborts the running fetch.
			case DIALOG_TRACK_INFO_GETTING :
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Removing the dialog after cancel means the next showDialog builds a new
						// one and onPrepareDialog starts a fresh fetch.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_GETTING);
						}
					}
				}
				);
				break;
			}

			case DIALOG_TRACK_INFO :
			{
				LayoutInflater factory = LayoutInflater.from(this);

				// The inflated view is kept in the field so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				View trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				this.trackInfoView = trackInfoView;

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both dismiss paths clear the flag so a recreated activity does not
							// treat the dialog as showing.
							showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}
				)
				.create();
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Each section (artist, album, year, statistics, description) is shown only when
				// its text is non-empty, with its heading and divider line toggled together with
				// the text. The title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView view = trackInfoView.findViewById(R.id.title_text);
					if (view != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							view.setText(trackInfoTitle);
						}
						else
						{
							view.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					view = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
				    }

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					view = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
				    }

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					view = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
				    }

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					view = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
				    }

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					view = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);

							// The scroll restore is posted so it runs after layout, when the
							// content height is known and trackInfoScrollY can be reached.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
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
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
				    }
				}
				break;
			}

			// Starts the fetch that fills the dialog: Shoutcast statistics for live streams, tag
			// metadata for assets and other files. With no pending item the dialog is simply
			// removed.
			case DIALOG_TRACK_INFO_GETTING:
			{
				final AudioItem item = pendingItem;
				if (item != null)
				{
				    if (item.type.isLiveStream())
				    {
						// A stream whose last statistics request failed is shown right away
						// without statistics instead of being queried again.
						if (hasNewHtml(item.uri))
						{
							pendingItem = item;
							final StreamInfoCallback callback = new StreamInfoCallback(item);
							final StreamInfoTask task = new StreamInfoTask(callback);
							pendingTask = task;
							task.execute(new String[] { item.uri });
						}
						else
						{
	                        fetchTrackInfo(item, ShoutcastInfo.empty());
						}
						// Returning here skips the metadata path below, which applies only to
						// non-stream items.
						return;
				    }

					pendingItem = item;
					final AssetMetadataCallback callback = new AssetMetadataCallback(item);
					if (item.isAsset())
					{
						final AssetMetadataTask task = new AssetMetadataTask(callback);
						pendingTask = task;

			            AssetFileDescriptor afd = null;
			            try
			            {
			                String url = item.uri;
			                // Assets are opened inside the playlist folder when one is set: folder
			                // "music" and uri "a.mp3" open "music/a.mp3".
			                String playlistFolder = playlist != null ? playlist.folder : null;

			                String filename = url;
			                if (playlistFolder != null && !"".equals(playlistFolder))
			                {
			                    filename = playlistFolder + "/" + url;
			                }
			                afd = getAssets().openFd(filename);
			            }
			            catch (IOException e)
			            {
			                e.printStackTrace();

							// On a failed open the pending state is cleared and the dialog removal
							// is posted, so it runs after onPrepareDialog returns.
							pendingTask = null;
							pendingItem = null;
			                if (handler != null)
			                {
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
						                removeDialog(DIALOG_TRACK_INFO_GETTING);
									}
								});
			                }

							return;
			            }

						task.execute(new AssetFileDescriptor[] { afd });
					}
					else
					{
						// Non-asset files go to StreamMetadataTask with their uri, and
						// AssetMetadataCallback receives the result either way.
						final StreamMetadataTask task = new StreamMetadataTask(callback);
		                pendingTask = task;
		                task.execute(new String[] { item.uri });
					}
				}
				else
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
				                removeDialog(DIALOG_TRACK_INFO_GETTING);
							}
						});
					}
				}
				break;
			}

			default:
			{
				break;
			}
		}
	}

	// Receives the Shoutcast statistics of a live stream.
	class StreamInfoCallback
	    implements StreamInfoTask.PlayerListener
	{
	    /**
	     * The item whose statistics were requested, needed to build the title and to record a
	     * failure.
	     */
	    private final AudioItem item;

	    StreamInfoCallback(AudioItem item)
	    {
	    	this.item = item;
	    }

	    @Override
	    public void onShoutcastInfo(ShoutcastInfo extra)
	    {
	        // A null is treated as no statistics.
	        fetchTrackInfo(item, extra != null ? extra : ShoutcastInfo.empty());
	    }

	    /**
	     * Records the failing uri so hasNewHtml skips this stream on the next request.
	     */
	    @Override
	    public void onError(String url, int code)
	    {
	        lastHtml = item.uri;
	    }
	}

	// Receives the metadata of an asset or a remote file.
	class AssetMetadataCallback
	    implements TrackInfoCallback
	{
	    private final AudioItem item;

	    AssetMetadataCallback(AudioItem item)
	    {
	    	this.item = item;
	    }

	    /**
	     * Clears the pending fetch, then posts the dialog update to the handler, which was created
	     * on the activity's thread, so the views are touched on that thread.
	     */
	    @Override
	    public void onTrackInfo(TrackInfo extra)
	    {
	        pendingTask = null;
	        pendingItem = null;

	        if (handler != null)
	        {
	            handler.post(new Runnable()
	            {
	                @Override
	                public void run()
	                {
	                    removeDialog(DIALOG_TRACK_INFO_GETTING);

	                    // Title and description come from the item; artist, album and year from
	                    // the file's tags, else from the item.
	                    trackInfoTitle = item.title;
	                    // A null result falls back to the tag fields stored on the item itself.
	                    trackInfoArtist = extra != null ? extra.artist : item.artist;
	                    trackInfoAlbum = extra != null ? extra.album : item.album;
	                    trackInfoYear = extra != null ? extra.year : item.year;
	                    trackInfoShoutcast = "";
	                    trackInfoDescription = item.description;

	                    trackInfoScrollY = 0;

	                    showingTrackInfo = true;
	                    showDialog(DIALOG_TRACK_INFO);
	                }
	            });
	        }
	    }

	    public void operationCancelled()
	    {
	    }
	}

	/**
	 * Static so that CacheSyncTask can call it with its activity reference; true only when the
	 * cache service is bound, the name is non-empty and a file exists at the service's path for
	 * it.
	 */
	private static boolean isCachedFile(Radio264563 activity, String filename)
	{
	    return activity.audioCacheService != null && filename != null && filename.length() > 0 && new File(activity.audioCacheService.getFilePath(filename)).exists();
	}

	//region Ringtones etc.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes from requestWriteSettingsPermission; if access was granted and a request
		// is pending, the storage step follows, otherwise the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingIndex != -1)
				{
					ensureStoragePermission(pendingType, pendingIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}

	    super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; a device reporting PHONE_TYPE_NONE,
	 * such as a Wi-Fi-only tablet, does not.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Hands one track to SetRingtoneService. It needs mounted external storage, a playlist, a
	 * valid index and a non-stream item, and a ringtone (type 1) also needs telephony. Each
	 * failure shows a toast instead.
	 */
	private void setAsSound(int index, int ringtoneType)
	{
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String typeLabel = getRingtoneLabel(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel), Toast.LENGTH_LONG).show();
						return;
					}

					// Notification and alarm sounds are allowed without telephony; only the
					// ringtone type is refused.
					if (hasTelephony() || ringtoneType != 1)
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM", item);
						// The playlist folder goes along so the service can locate asset files the
						// same way onPrepareDialog does.
						intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
			String typeLabel = getRingtoneLabel(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps sound types 1, 2 and 4 to their labels; the callers in this class pass only those
	 * values.
	 */
	private String getRingtoneLabel(int ringtoneType)
	{
		String typeLabel = null;
		switch (ringtoneType)
		{
			case 1:
			{
				typeLabel = getString(R.string.ringtone);
				break;
			}

			case 2:
			{
				typeLabel = getString(R.string.notification_sound);
				break;
			}

			case 4:
			{
				typeLabel = getString(R.string.alarm_sound);
				break;
			}

			default:
			{
		        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return typeLabel;
	}

	/**
	 * Formats a row for sharing. Title "Song" with artist "A", no album and year "1999" gives
	 * "Song (A, 1999)"; a URL item then gets a space and its uri; without a title the uri alone is
	 * used. The result is wrapped in listening_to.
	 */
	private String buildShareText(AudioItem item)
	{
		String shareText = "";
		if (item != null)
		{
			String name = item.title;
			if (name != null && name.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				if ((artist != null && artist.length() > 0) ||
						(album != null && album.length() > 0) ||
						(year != null && year.length() > 0))
				{
					name += " (";
					if (artist != null && artist.length() > 0)
					{
						name += artist;
						if (album != null && album.length() > 0)
						{
							name += ", " + album;
						}
						if (year != null && year.length() > 0)
						{
							name += ", " + year;
						}
					}
					else if (album != null && album.length() > 0)
					{
						name += album;
						if (year != null && year.length() > 0)
						{
							name += ", " + year;
						}
					}
					else if (year != null && year.length() > 0)
					{
						name += year;
					}
					name += ")";
				}
				if (item.isUrl())
				{
					if (name.length() > 0)
					{
						name += " ";
					}
					name += item.uri;
				}
				shareText = name;
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					shareText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, shareText);
	}
	//endregion

	//region Player controls
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private ImageButton playButton;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Replaced in onStart by the stored player-type preference.
	 */
	PlayerType streamMode = PlayerType.STREAM;
	/**
	 * One Toast is reused so quick repeated messages replace its text instead of queueing.
	 */
	private Toast toast = null;

	/**
	 * serviceBound is true between onServiceConnected and a disconnect or onStop; serviceBinding
	 * is true from a bind request until onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Decide which sound and share entries onCreateContextMenu offers and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * Created on the thread that builds the activity, so posted runnables update the dialogs on
	 * that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The AutoPlayTrack index from the launch intent, -1 when none or once it has been used.
	 */
	private int autoPlayIndex = -1;

	/**
	 * Set by playerConnection and nulled in onDestroy; most methods check it before use because it
	 * is absent until the bind completes.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * On connection the service and this screen settle on one playlist object, and any pending
	 * autoplay runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();

			serviceBound = true;

			refreshPlaybackState();

			// A service paused on this playlist makes the time display blink, as the Paused
			// broadcast does.
			if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				// If the service holds a non-empty list of the same playlist, that instance is
				// adopted here and in the adapter so both share the current index and modes; an
				// empty or missing one is given this playlist instead; a different non-empty
				// playlist is left alone.
				if (serviceList != null && serviceList.size() != 0)
				{
					if (playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setUseCache(false);

						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setUseCache(false);
				}

				// An explicit AutoPlayTrack index wins over the fresh-launch autoplay. Both flags
				// are cleared so playback starts at most once per launch. As in updatePlaylistView,
				// only a stopped service, or one paused on a different playlist, is taken over.
				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayIndex >= 0)
				{
					if (audioService.isStopped() ||
						audioService.isPaused() && !isCurrentTrack) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					shouldAutoPlay = false;
					return;
				}
				if (shouldAutoPlay)
				{
					if (audioService.isStopped() ||
						audioService.isPaused() && !isCurrentTrack) {
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * True only for a fresh launch not started from a notification; cleared once autoplay has been
	 * tried.
	 */
	private boolean shouldAutoPlay;

	/**
	 * On connection it loads this screen's cache record file and starts CacheSyncTask to reconcile
	 * it with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();

			cacheBound = true;
			// The shared audio_cache.dat is made current before the screen-specific
			// Radio264563_cache.dat is loaded.
			audioCacheService.setCurrentFile("audio_cache.dat");

			String filename = "Radio264563" + "_cache.dat";
			audioCacheService.startLoad(filename);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio264563.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheStatus = null;
		}
	};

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

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the local one, a
	 * missing file starts an expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev483435.app1047550.Radio264563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before playlist is replaced, so it tests the service's list against
				// the old local playlist; a service with no playlist also counts.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
				// Read before the replacement, so the new playlist keeps the current shuffle order
				// while repeat goes back to OFF.
				Playlist.ShuffleMode defaultShuffleMode = Radio264563.this.getPlaybackOrder();

				Playlist loaded = Radio264563_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistView();
					// The loaded list is written back at once through the manager's static holder.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackState();

					if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev483435.app1047550.Radio264563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so it is built from the resource arrays instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev483435.app1047550.Radio264563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode defaultShuffleMode = Radio264563.this.getPlaybackOrder();

				Playlist loaded = Radio264563_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = defaultRepeatMode;
					playlist.shuffleMode = defaultShuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistView();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stopped even when the manager had no playlist to hand over.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev483435.app1047550.Radio264563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev483435.app1047550.Radio264563.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String value = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");
				if (value != null)
				{
					// valueOf throws on a name that is not a PlaylistStatus; only ERROR_EXPANDING
					// changes anything on screen.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status)
					{
						case ERROR_SAVING:
						{
							return;
						}
						case ERROR_LOADING:
						{
							return;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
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
	 * Mirrors the service's state, position, now-playing text and errors onto the controls, for
	 * this playlist only.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
	    public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Broadcasts are ignored while the service is bound to a different playlist or not
			// bound at all.
			if (!isCurrentPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");
				intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw, so the service is expected
				// to send a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					// Clears the title unless it already shows no_track, so the placeholder text
					// stays visible.
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					// refreshPlaybackState restarts the once-a-second progress updates.
					case Playing:
					{
						refreshPlaybackState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
					{
						break;
					}
				}

				// Rows are redrawn on every state change so the playing indicator follows the
				// service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			// The same position value drives both the seek bar and the formatted time text.
			if ("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action))
			{
				int position = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
				if (seekBar != null)
				{
					seekBar.setProgress(position);
				}
				setTimeText(TimeFormatter.format(position));
				return;
			}

			if ("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; non-empty text while the service is stopped is
				// blanked unless the title already shows no_track.
				if (text != null && text.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}

			// Only the ERROR action shows a message, and it replaces the track title.
			if (!"com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	// Points the service at the given playlist, keeping the track it is playing selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers assign the new list to playlist before calling, so comparisons with the playlist
		// field compare against the new list itself.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null)
		{
			Playlist.checkState();
			// A service on a different playlist is left untouched; for the same playlist the track
			// the service is playing is kept selected in the new list.
			if (!serviceList.isEqualTo((Object) playlist))
			{
				if (!serviceList.isSamePlaylist(newPlaylist))
				{
					return;
				}

				int trackIndex = serviceList.getCurrentIndex();
				// The service list's current index is trusted only when its item matches the one
				// actually playing; otherwise the item is searched in the new list, first as an
				// item, then by uri, with -1 when not found.
				if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()))
				{
					AudioItem item = audioService.getCurrentItem();
					if (item != null)
					{
						trackIndex = newPlaylist.indexOf(item);
						if (trackIndex == -1)
						{
							trackIndex = newPlaylist.indexOfUri(item.uri);
						}
					}
					else
					{
						trackIndex = -1;
					}
				}

				if (newPlaylist.isValidIndex(trackIndex))
				{
					newPlaylist.setCurrentIndex(trackIndex);
				}
			}
			// The playback state is copied so the new list shows the service's real state.
			newPlaylist.playerState = audioService.getState();
		}

		// Reached when the service has no playlist or holds the same one, so the service ends up
		// on the new list with player type 3.
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String textToToast)
	{
		if (textToToast != null && textToToast.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(textToToast);
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows only when the caller says playing and the service is on this
	 * playlist; otherwise play shows. The buttons are looked up lazily because onStop does not
	 * keep views.
	 */
	private void updatePlayPauseButtons(boolean showPause)
	{
		boolean isSelectedTrack = showPause && isCurrentPlaylist();
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isSelectedTrack)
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
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isSelectedTrack)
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
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAgeMillis limits how old
	 * the saved file may be.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264563.PlaylistManager.action.LOAD",
				null, this, Radio264563_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264563_playlist.json");
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The manager saves the list handed over through setLoadedPlaylist, so that list must be set
	 * before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264563.PlaylistManager.action.SAVE",
				null, this, Radio264563_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264563_playlist.json");
		Radio264563_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	//endregion

	//region Time blinking while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
	    // Each tick flips the time view between visible and invisible; the tick timing belongs to
	    // BlinkTimer.
	    @Override
	    public void run()
	    {
	        if (currentTimeView != null)
	        {
	        	if (timeBlinkVisible)
	        	{
	        		currentTimeView.setVisibility(View.VISIBLE);
	        	}
	        	else
	        	{
	        		currentTimeView.setVisibility(View.INVISIBLE);
	        	}
	        	timeBlinkVisible = !timeBlinkVisible;
	        }
	    }
	});
	/**
	 * The visibility the next tick will apply; it flips after each tick.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Started by a Paused broadcast or by a connection to a paused service.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Does nothing while currentTimeView has not been looked up; otherwise it stops the timer and
	 * leaves the time visible.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts the seek bar at 0 and the time at "0:00", looking the seek bar up if onStop dropped it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	//endregion

	//region Cache state synchronisation
	final class CacheSyncTask
	    extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute; doInBackground reads the activity's fields from
		 * the worker thread.
		 */
		Radio264563 activity;

	    /**
	     * Reconciles each playlist item's cache record with the files on disk and with what the
	     * service is playing, and returns whether any record changed.
	     */
	    @Override
	    protected final Object doInBackground(Object[] params)
	    {
	        boolean saveRequired = false;
	        final Playlist localList = activity.playlist;
	        final AudioService localService = activity.audioService;
	        if (localList != null && activity.audioCacheService != null)
	        {
	            // Caching settings are read once, so every item in one pass uses the same values.
	            final boolean cachingEnabled = CacheSettings.isCacheEnabled();
	            final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

	            if (localService != null)
	            {
	                boolean isCurrentTrack = localList.isSamePlaylist(localService.getPlaylist());
	                // AudioItem.empty() is used when the service plays a different playlist, so no
	                // item is treated as current.
	                AudioItem currentItem = isCurrentTrack ? localService.getCurrentItem() : AudioItem.empty();

	                // The cancel check in the loop condition lets onStop end the pass early.
	                for (int i = 0, li = localList.size(); i < li && !isCancelled(); i++)
	                {
	                    AudioItem item = localList.getItem(i);
	                    if (item == null)
	                        continue;

	                    String filename = item.uri;
	                    boolean isCurrentItem = item.isSameAs(currentItem);
	                    if (activity.audioCacheService.isComplete(filename))
	                    {
	                        CacheItem cacheItem = activity.audioCacheService.getItem(filename);

	                        if (cacheItem.cached)
	                        {
	                            // A record marked cached loses the flag when caching is off or its
	                            // file is gone.
	                            if (!(cachingEnabled && isCachedFile(activity, cacheItem.fileName)))
	                            {
	                                activity.audioCacheService.setFlag(filename, false);
	                                saveRequired = true;
	                            }
	                        }
	                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
	                        {
	                            // A finished download becomes cached if its file exists and
	                            // caching is on; otherwise it is reset to NONE.
	                            if (cachingEnabled && isCachedFile(activity, cacheItem.fileName))
	                            {
	                                activity.audioCacheService.setFlag(filename, true);
	                            }
	                            else
	                            {
	                                activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
	                            }

	                            saveRequired = true;
	                        }
	                        CacheItem.CacheState status = cacheItem.state;
	                        // Queued items are downloaded when auto-download is on; a record still
	                        // marked PLAYING or STREAMING that is not the service's current item
	                        // is set to STOPPED.
	                        if (autoDownload && status == CacheItem.CacheState.QUEUED)
	                        {
	                            if (item.isDownloadable() && !item.type.isLiveStream())
	                            {
	                                activity.audioCacheService.download(item.uri);
	                            }
	                        }
	                        else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
	                                && (!isCurrentTrack || !isCurrentItem))
	                        {
	                            activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
	                            saveRequired = true;
	                        }
	                    }

	                    // The service's current item gets STREAMING, PLAYING or PAUSED to match
	                    // the player; a stopped player leaves its record as it is and does not
	                    // count as a change.
	                    if (isCurrentTrack && isCurrentItem)
	                    {
	                        if (localService.isPlaying())
	                        {
	                            if (localService.isStreaming())
	                            {
		                            activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
	                            }
	                            else
	                            {
		                            activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
	                            }
	                        }
	                        else
	                        {
	                            if (!localService.isPaused())
	                            {
	                                continue;
	                            }
		                        activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
	                        }

	                        saveRequired = true;
	                    }
	                }
	            }
	            else
	            {
	                // Without a bound player only the cached flags are reconciled; playback states
	                // are left unchanged.
	                for (int i = 0, li = localList.size(); i < li && !isCancelled(); i++)
	                {
	                    AudioItem item = localList.getItem(i);
	                    if (item == null)
	                        continue;

	                    String filename = item.uri;
	                    if (activity.audioCacheService.isComplete(filename))
	                    {
	                        CacheItem cacheItem = activity.audioCacheService.getItem(filename);

	                        if (cacheItem.cached)
	                        {
	                            if (cachingEnabled && isCachedFile(activity, cacheItem.fileName))
	                            {
	                                continue;
	                            }

	                            activity.audioCacheService.setFlag(filename, false);
	                        }
	                        else
	                        {
	                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
	                            {
	                                continue;
	                            }

	                            if (cachingEnabled && isCachedFile(activity, cacheItem.fileName))
	                            {
	                                activity.audioCacheService.setFlag(filename, true);
	                            }
	                            else
	                            {
	                                activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
	                            }
	                        }

	                        saveRequired = true;
	                    }
	                }
	            }
	        }
	        else if (activity.playlist != null)
	        {
	            AudioCacheService service = activity.audioCacheService;
	        }

	        return Boolean.valueOf(saveRequired);
	    }

	    @Override
	    protected final void onPostExecute(Object object)
	    {
	    	Boolean result = (Boolean)object;
	        // Runs on the main thread; the list is redrawn only if a record changed and the task
	        // was not cancelled.
	        if (!isCancelled() && result && activity.playlistView != null)
	        {
	            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
	            if (adapter != null)
	            {
	                adapter.notifyDataSetChanged();
	            }
	        }
	    }

	    @Override
	    protected final void onCancelled()
	    {
	    }
	}
	//endregion

	//region Views
	private String statusText;

	/**
	 * statusText keeps the title for saved state and for the no_track comparisons in the receiver.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
	    if (trackTitleView == null)
	    {
	    	trackTitleView = findViewById(R.id.track_title);
	    }
	    if (trackTitleView != null)
	    {
	        trackTitleView.setText(title);
	    }
	}
	/**
	 * The time view is looked up lazily because it may not exist until the controls are inflated.
	 */
	private void setTimeText(String time)
	{
	    if (currentTimeView == null)
	    {
	    	currentTimeView = findViewById(R.id.time_current);
	    }
	    if (currentTimeView != null)
	    {
	        currentTimeView.setText(time);
	    }
	}

	//endregion

	private boolean isCurrentPlaylist()
	{
		// True only when the service is bound and holds the same playlist as this screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Updates the seek bar and time and, while the service is playing, posts itself again after
	 * 1000 ms; the chain ends once playback stops. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
	    @Override
	    public void run()
	    {
	        if (audioService == null)
	            return;

	        if (seekBar != null)
	        {
	            final int position = audioService.getPosition();
	            if (position != -1)
	            {
	                seekBar.setProgress(position);
	                setTimeText(TimeFormatter.format(position));
	            }
	            else
	            {
	                seekBar.setProgress(position);
	                setTimeText("0:00");
	            }

	            // The seek bar is used for scheduling when present, otherwise the time view.
	            if (audioService.isPlaying())
	            {
	                seekBar.postDelayed(progressRunnable, 1000);
	            }
	        }
	        else
	        {
	            final int position = audioService.getPosition();
	            if (position != -1)
	            {
	                setTimeText(TimeFormatter.format(position));
	            }
	            else
	            {
	                setTimeText("0:00");
	            }

	            if (audioService.isPlaying())
	            {
	                currentTimeView.postDelayed(progressRunnable, 1000);
	            }
	        }
	    }
	};

	/**
	 * Syncs the controls with the service when it is on this playlist: title if not yet shown,
	 * current time, progress updates, and the play/pause buttons.
	 */
	private void refreshPlaybackState()
	{
	    if (audioService != null && isCurrentPlaylist())
	    {
	    	if (audioService.isActive())
	    	{
			    // The title is set only when trackTitleView is null, which playTrack and onStop
			    // arrange by clearing it.
			    if (trackTitleView == null)
			    {
		            setTrackTitle(audioService.getNowPlayingText());
			    }

			    final int position = audioService.getPosition();
			    if (position != -1)
			    {
			        setTimeText(TimeFormatter.format(position));
			    }
			    else
			    {
			        setTimeText("0:00");
			    }

	            // removeCallbacks first keeps only one progress chain running when this method is
	            // called repeatedly.
	            if (audioService.isPlaying() && currentTimeView != null)
	            {
	                currentTimeView.removeCallbacks(progressRunnable);
	                currentTimeView.postDelayed(progressRunnable, 1000);
	            }
	    	}
	    	else
	    	{
	    		setTimeText("0:00");
	    	}

	        updatePlayPauseButtons(audioService.isPlaying());
	    }
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		AudioService localService = audioService;
		switch (view.getId())
		{
			// Plays the playlist's current index, or 0 with no playlist, after handing the
			// playlist to the service.
			case R.id.play:
			{
				if (localService != null)
				{
					localService.setPlaylist(playlist);
					localService.playerType = 3;

					int positionToPlay = 0;
				    if (playlist != null)
				    {
				        positionToPlay = playlist.getCurrentIndex();
				    }

					Intent intent = new Intent(localService.getPlayAction(),
                            null,
                            this,
                            localService.getClass());
					intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", positionToPlay);
					intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
					startService(intent);

			        getEventName();
			        getActivityTitleForAnalytics();
				}
				break;
			}

			case R.id.pause:
			{
				if (localService != null)
				{
					Intent intent = new Intent(localService.getPauseAction(),
                            null,
                            this,
                            localService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.stop:
			{
				if (localService != null)
				{
					final Intent stopIntent = new Intent(localService.getStopAction(),
                            null,
                            this,
                            localService.getClass());
					startService(stopIntent);
				}
				break;
			}

			// When the service is on this playlist it moves tracks itself; otherwise only the
			// local selection moves and the rows are redrawn.
			case R.id.prev:
			{
				if (isCurrentPlaylist())
				{
					Intent intent = new Intent(localService.getPreviousAction(),
                            null,
                            this,
                            localService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = playlistView.getAdapter();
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
				break;
			}

			// Same rule as prev: the service advances its own playlist, otherwise the local list
			// advances as a manual step.
			case R.id.next:
			{
				if (isCurrentPlaylist())
				{
					Intent intent = new Intent(localService.getNextAction(),
                            null,
                            this,
                            localService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
    					playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = playlistView.getAdapter();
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
				break;
			}

			// Toggles between sequential and shuffled order, announcing the new order in a toast.
			case R.id.indicator_shuffle:
			{
    			Playlist.ShuffleMode order = getPlaybackOrder();
    			if (order == Playlist.ShuffleMode.SEQUENTIAL)
    			{
	    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			}
    			else
    			{
	    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
				break;
			}

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the cycle
			// starts from OFF.
			case R.id.indicator_repeat:
			{
    			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    			switch (repeatMode)
    			{
        			case ALL_TRACKS:
        			{
    	    			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        				break;
        			}

        			case OFF:
        			{
    	    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        				break;
        			}

        			case ONE_TRACK:
        			{
    	    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        				break;
        			}

        			default:
        			{
        				break;
        			}
    			}
				break;
			}

			default:
			{
				break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view; when the menu does not exist yet it records the
	 * request so onCreateOptionsMenu can start it.
	 */
	protected void startRefreshAnimation()
	{
	    if (refreshMenuItem != null)
	    {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	        startProgressWhenReady = false;
	    }
	    else
	    {
	        startProgressWhenReady = true;
	    }
	}

	/**
	 * Collapses the action view if the item exists and cancels any deferred start in both cases.
	 */
	protected void stopRefreshAnimation()
	{
	    if (refreshMenuItem != null)
	    {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	    }
        startProgressWhenReady = false;
	}
}
