/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and cache state through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or obtained from Radio264561_PlaylistManager, which
 * loads, expands and saves it and reports back by local broadcast to PlaylistManagerReceiver. That
 * receiver installs the result with applyPlaylist and updateAdapter, while AudioServiceReceiver
 * keeps the title, time text and play/pause buttons in step with the service. Binding and all
 * three receivers are set up in onStart and torn down in onStop, with serviceBound, serviceBinding
 * and cacheBound preventing double binds. Context-menu choices are dispatched by menu group id to
 * the track-info dialogs, the ringtone permission flow, sharing, cache downloads and playback
 * commands.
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
import android.content.res.AssetManager;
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

import com.mivorio.dev483435.app1047550.Playlist.AdvanceReason;
import com.mivorio.dev483435.app1047550.Playlist.CreationMode;
import com.mivorio.dev483435.app1047550.Playlist.RepeatMode;
import com.mivorio.dev483435.app1047550.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio264561 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	@Override
	public String[] getParentClassNamesArray()
	{
		// Returns the class names held in the activity_000_classes string array resource for the
		// base activity to use.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so that
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;
    private SeekBar seekBar;
	private View trackInfoView;
	private Toast toast = null;
	/**
	 * Set in onCreate and read by the adapter-related methods without null checks, so those
	 * methods rely on onCreate having run.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The local playlist; it can be replaced by the service's own instance in onServiceConnected
	 * or by the manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * serviceBound is true only between onServiceConnected and disconnect or onStop, and
	 * serviceBinding marks a bindService call whose callback may still be pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * True when the track arrays need the playlist manager to expand them, which also means the
	 * playlist is loaded from and saved to Radio264561_playlist.json.
	 */
	private boolean playlistExpandable;
	private final Handler mainHandler = new Handler();
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh progress request made before the options menu existed, so that
     * onCreateOptionsMenu can show it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
	/**
	 * Track index from the "AutoPlayTrack" start extra, or -1 when none was given; it is cleared
	 * to -1 after the first auto-play check that sees both a playlist and a service.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * True only for a fresh launch (no saved state) that did not come from the notification; it
	 * asks for track 0 to start when no explicit index was given.
	 */
	private boolean autoPlayPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item, and is saved and restored with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * As declared, ringtone, notification and alarm entries are off and share is on, and none of
	 * these four fields is assigned anywhere else in this class.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
    /**
     * Overwritten in each onStart from PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity asks the same checker whether its parent is
     * reachable.
     */
    private static MivorioActivity.ParentReachabilityChecker sharedMenuState =
        new MivorioActivity.ParentReachabilityChecker();

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the key "material".
        return sharedMenuState.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio264561_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
    private int toolbarColor;
    /**
     * Android colors are ARGB ints, so 0xdfffffff is white with alpha 0xdf (223 of 255, about 87%
     * opaque); this is the default when no theme or swatch replaces it.
     */
    private int controlsColor = 0xdfffffff;
    private int controlsTintColor = 0xdfffffff;

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textColor)
    {
        // A swatch of -1 leaves the controls background unchanged, but the text color is still
        // applied below in either case.
        if (toolbarSwatch != -1)
        {
            toolbarColor = toolbarSwatch;

            // The controls bar may be absent from the layout, so the background is set only when
            // the view is found.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyControlsColor(textColor);
    }

    // A swatch of -1 means the color comes from the toolbar theme.
    private void applyControlsColor(int swatch)
    {
        if (swatch == -1)
        {
            // When the theme attribute resolves to 0, controlsColor keeps its previous value,
            // which is the declared default on the first call.
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                Context keyColor = ThemeUtils.createThemedContext(this, toolbarTheme);
                controlsColor = ThemeUtils.getTextColor(keyColor);
            }
        }
        else
        {
            controlsColor = swatch;
        }

        // The tint starts equal to the controls color and is replaced only when a toolbar theme
        // exists; the views below are colored with controlsColor, not with the tint.
        controlsTintColor = controlsColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            Context keyColor = ThemeUtils.createThemedContext(this, toolbarTheme);
            controlsTintColor = ThemeUtils.getTintColor(keyColor, controlsColor);
        }

        // Each control is looked up and skipped if missing, because the controls come from an
        // inflated stub layout that may not hold every id.
        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null)
            play.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null)
            pause.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null)
            title.setTextColor(controlsColor);

        TextView time = (TextView) findViewById(R.id.time_current);

        if (time != null)
            time.setTextColor(controlsColor);

        ImageView stop = (ImageView) findViewById(R.id.stop);

        if (stop != null)
            stop.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Obtained before anything else because onStart registers its receivers through this
        // manager.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264561_activity_title);

        // The stub is swapped for the radio_controls layout; NO_ID lets the inflated root keep the
        // id that layout gives it instead of taking a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields; onClick tells them apart by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, because the next line uses it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unresolved icon; the resolved id is later used to get the app name for the
        // fallback share text.
        if (iconResId == -1)
            iconResId = AppInfo.getIconResId(Radio264561.this);

		boolean showProgressDialog = false;
		
		// The keys read here match the ones written in onSaveInstanceState; a saved pendingItem
		// means a track-info lookup was in progress, so its progress dialog is brought back.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				showProgressDialog = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the title text at once, before the service connects and sends fresh state.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean backFromNotification = false;

		Intent startingIntent = getIntent();

		if (startingIntent != null)
		{
			// A missing extra gives -1, which the auto-play logic treats as no request.
			autoPlayTrackIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
			backFromNotification = startingIntent.getBooleanExtra("fromNotification", false);
		}

		// Example: a cold launch has a null bundle and no "fromNotification" extra, so auto-play
		// is pending; a rotation has a bundle, so playback is never restarted by it.
		autoPlayPending = savedInstanceState == null && ! backFromNotification;
		
		// If the manager is busy loading or expanding, its broadcast will deliver the playlist
		// later, so none is built here.
		if (! Radio264561_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio264561_track_types, R.array.Radio264561_track_files);
			
			if (playlistExpandable)
			{
				needRefreshAction = true;

                // The age limit is sent to the manager as MAX_AGE_MILLISECS; it is one day
                // (86,400,000 ms) only when no track-info dialog is shown or pending, and
                // otherwise stays 0.
                long maxAge = 0;

                if (! showingTrackInfo && ! showProgressDialog)
                {
                    maxAge = 1000L * 60 * 60 * 24; // One day
                }

                loadPlaylist(maxAge);
			}
			else
			{
				// For a plain list the playlist is built directly from the four resource arrays,
				// with no manager round trip and no file.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio264561/radio_playlist_1047550_483435_264561";
                Playlist.PlaylistBuilder itemsBuilder = builder.addTracks(this, R.array.Radio264561_track_files,
                    R.array.Radio264561_track_titles, R.array.Radio264561_track_descriptions,
                    R.array.Radio264561_track_types);
                itemsBuilder.creationMode = CreationMode.AUTOMATIC;
                // In a first onCreate both playlist and audioService are still null, so
                // getShuffleMode returns SEQUENTIAL here.
                itemsBuilder.shuffleMode = getShuffleMode();
                itemsBuilder.repeatMode = RepeatMode.OFF;
                itemsBuilder.ownerClassName = this.getClass().getName();
                playlist = itemsBuilder.build();
				// Builds or updates the adapter and, if a service is already bound, runs the
				// auto-play check.
				updateAdapter();
			}
		}
		else
		{
			// With a saved bundle the restored flags are kept, and only a fresh start recomputes
			// them.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio264561_track_types, R.array.Radio264561_track_files);
				needRefreshAction = playlistExpandable;
			}

            // Shows the refresh progress while the manager is still expanding; if the menu does
            // not exist yet, showRefreshing only records the request.
            if (Radio264561_PlaylistManager.isExpanding(this))
            {
                showRefreshing();
            }
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // Colors the controls from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyControlsColor(-1);
	}

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start, so a preference change made elsewhere takes effect when the user
        // returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Connect to audio player service
        if (! serviceBound && ! serviceBinding)
        {
            // The flag is set before bindService so that a second onStart, or playTrack, does not
            // start another bind before onServiceConnected runs.
            serviceBinding = true;

			Intent startIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.START", null, this,
				AudioService.class);
			// Player type 3 is the same value this class assigns to audioService.playerType
			// whenever it hands over the playlist.
			startIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, which is true when binding has started, and
        // is set again in onServiceConnected.
        if (! cacheBound) cacheBound = bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        // A null receiver means none is registered; onStop unregisters each receiver and sets it
        // back to null, so every start registers exactly one.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev483435.app1047550.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                mBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
				mBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			// These actions carry the Radio264561 prefix, so this receiver hears only this
			// playlist's manager.
			IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.Radio264561.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev483435.app1047550.Radio264561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev483435.app1047550.Radio264561.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev483435.app1047550.Radio264561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev483435.app1047550.Radio264561.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
				mBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		// audioService is not cleared in onStop, so after a restart this can refresh the controls
		// from the previous reference before the new bind completes; it does nothing while
		// audioService is null.
		refreshPlayerState();
    }
	
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist has manager state to resume: EXPANDED triggers another
		// expand, SAVED reloads from the file with a one-day limit, and any other status does
		// nothing.
		if (playlistExpandable)
		{
			AdManager.resume();
			
	        PlaylistStatus status = Radio264561_PlaylistManager.getStatus(this);

	        if (status == PlaylistStatus.EXPANDED)
	        {
	        	refreshPlaylist();
	        }
	        else if (status == PlaylistStatus.SAVED)
	        {
				loadPlaylist(1000L * 60 * 60 * 24); // One day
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

        // Saves the scroll position and player state to the activity's preferences, which
        // updateAdapter reads back to restore the list.
        saveListPosition();

        retaining = false;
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

	    // Saves the playlist to its file unless the manager is already saving or expanding.
	    if (playlistExpandable)
	    {
		    if (! Radio264561_PlaylistManager.isSavingOrExpanding(this))
		    {
			    savePlaylist();
		    }
	    }

	    // Stops the cache reconciliation task so that it does not touch views after the activity
	    // has stopped.
	    if (loadTask != null)
	    {
		    loadTask.cancel(true);
		    loadTask = null;
	    }

        if (serviceBound || serviceBinding)
        {
            // Unbinding when bound or when a bind is still pending. The flags reset so the next
            // onStart binds again.
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // The cache connection is unbound here and bound again by the next onStart.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            mBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

	    if (ringtoneReceiver != null)
	    {
		    mBroadcastManager.unregisterReceiver(ringtoneReceiver);
		    ringtoneReceiver = null;
	    }

	    if (playlistReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

	    // Clearing these makes the next lookups go through findViewById again, and a null
	    // trackTitleView tells refreshPlayerState to reload the now-playing text.
	    trackTitleView = null;
        seekBar = null;

        hideRefreshing();

        // Stopping the blink in mid-cycle could leave the time invisible, so it is forced visible.
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy()
    {
		// Cancels an in-flight metadata lookup and drops the pending item, so the progress dialog
		// is not recreated after a restart.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		pendingItem = null;
		
		// Drops the service reference, since the binding was already released in onStop.
		audioService = null;

	    super.onDestroy();
    }

	/**
	 * Set true when the activity hands over a non-configuration instance and reset to false in
	 * onPause.
	 */
	private boolean retaining;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;

		final Object superResult = super.onRetainCustomNonConfigurationInstance();
	
        return superResult;
	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only while a lookup is pending, so onCreate uses its presence to bring back the
        // progress dialog.
        if (pendingItem != null)
        {
        	outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise no
        // value is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
	        View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
	        
	        if (trackInfoScrollView != null)
	        {
	        	trackInfoScrollY = trackInfoScrollView.getScrollY();
	        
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
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

	/**
	 * Asks the manager to expand the four resource arrays into a full playlist and save it to
	 * Radio264561_playlist.json; the result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void refreshPlaylist()
	{
        Intent startIntent = new Intent("com.mivorio.dev483435.app1047550.Radio264561.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio264561_PlaylistManager.class);

        // This builder gets no tracks; it only passes the id, modes and owner class to the manager
        // through setCurrentPlaylist before the service starts.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio264561/radio_playlist_1047550_483435_264561";
        builder.creationMode = CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        Radio264561_PlaylistManager.setCurrentPlaylist(builder.build());

        startIntent.putExtra(
            "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio264561_track_files);
        startIntent.putExtra(
            "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio264561_track_titles);
        startIntent.putExtra(
            "com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio264561_track_descriptions);
        startIntent.putExtra(
            "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio264561_track_types);
        startIntent.putExtra(
            "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME",
            "Radio264561_playlist.json");
        startIntent.putExtra(
            "com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(startIntent);

        // The progress stays visible until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
        // status calls hideRefreshing.
        showRefreshing();
	}

    private void updateAdapter()
    {
	    if (recyclerView == null)
		    return;
	    
        // The first call creates the adapter and later calls only swap in the new playlist, so
        // scroll and view state survive a reload.
        if (recyclerView.getAdapter() == null)
		{
			RecyclerView.Adapter adapter =
					new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_radio264561);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
        
        // This is the activity's own preference file, written by saveListPosition, and differs
        // from the named store used for repeat and shuffle modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
        	int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        // Check for pending auto-play command
        if (playlist != null && audioService != null)
        {
        	if (autoPlayTrackIndex >= 0)
	    	{
	    		Playlist audioServicePlaylist = audioService.getPlaylist();
	    		
	    		boolean playlistIsAssigned = playlist.isSamePlaylist(audioServicePlaylist);
	    		
	    		// Starts only if the service is idle, or paused on a different playlist; for
	    		// example, with AutoPlayTrack=2 while the service is paused on this same playlist,
	    		// nothing is started and the index is still cleared.
	    		if (audioService.isStopped() ||
	    				(audioService.isPaused() && ! playlistIsAssigned))
        		{
        			playTrack(autoPlayTrackIndex);
        		}

	    		autoPlayTrackIndex = -1;
	    	}
	    	else
	    	{
	    		// Returning early skips the flag reset below, which is harmless because the flag
	    		// is already false.
	    		if (! autoPlayPending)
	    			return;

	    		Playlist audioServicePlaylist = audioService.getPlaylist();
	    		
	    		boolean playlistIsAssigned = playlist.isSamePlaylist(audioServicePlaylist);
	    		
	    		if (audioService.isStopped() ||
	    				(audioService.isPaused() && ! playlistIsAssigned))
	    		{
	    			playTrack(0);
	    		}
	    	}

	    	autoPlayPending = false;
        }
    }
    
    private static String getEventName()
    {
    	// Produces "radio_event".
    	return "Radio".toLowerCase() + "_event";
    }
    
    @Override
    public final void onItemClick(int pos)
    {
    	// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    	if (pos < 0)
    		return;
    	
	 	playTrack(pos);
	 	
	 	getEventName();
	 	getActivityTitleForAnalytics();
    }
    
    /**
     * Marks the track current in the local playlist, then gives the playlist to the service and
     * sends a play command with TRACK_INDEX; nothing is sent unless the adapter has an item at pos
     * and a service reference exists.
     */
    private void playTrack(int pos)
    {
    	if (playlist != null)
    	{
    		playlist.setCurrentIndex(pos);
    	}
    	
    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
    		audioService.playerType = 3;
		
	    	// Send command to the service to start playing the selected track
			audioService.setUseCache(false);
			
	    	Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
	    		audioService.getClass());

	    	playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", pos);
	    	startService(playIntent);
	    	
			// Clearing the title view makes refreshPlayerState fetch the new now-playing text.
			trackTitleView = null;
	    	
	    	// If the service is not bound yet, it is bound with the same play intent; otherwise
	    	// the controls are refreshed at once.
	    	if (! serviceBound)
	    	{
	    		serviceBinding = true;
	    	    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
	    	}
	    	else
	    	{
			    refreshPlayerState();
			}
		}
    }
    
    private SharedPreferences getPreferences()
    {
    	// Named store with mode 0 (MODE_PRIVATE), shared by setRepeatMode and setShuffleMode under
    	// the keys REPEAT_MODE and PLAYLIST_MODE.
    	return getSharedPreferences("com.mivorio.dev483435.app1047550.AudioActivity", 0);
    }
    
    /**
     * Applies the mode to the service and the local playlist, saves its enum name, and shows the
     * toast only for a non-empty message; commit writes synchronously.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
    {
    	if (audioService != null)
    		audioService.setRepeatMode(repeatMode);
    	
    	if (playlist != null)
    	{
    		playlist.repeatMode = repeatMode;
    	}
    	
    	SharedPreferences prefs = getPreferences();
    	
    	if (prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		
    		if (editor != null)
    		{
    			editor.putString("REPEAT_MODE", repeatMode.name());
    			editor.commit();
    		}
    	}
    	
    	if (toastMessage != null && toastMessage.length() > 0)
    	{
        	showToast(toastMessage);
    	}
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist, which may be the same
     * object after onServiceConnected adopts it.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist audioPlaylist = null;

        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();

        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    
    /**
     * Order of choice: the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private ShuffleMode getShuffleMode()
    {
    	ShuffleMode shuffleMode = null;
    	
    	if (shuffleMode == null)
    	{
	    	if (playlist != null)
	    	{
	    		shuffleMode = playlist.shuffleMode;
	    	}
	    	else
	    	{
	    		if (audioService != null)
	    		{
	    			shuffleMode = audioService.getShuffleMode();
	    		}
	    		else
		    	{
		    		shuffleMode = ShuffleMode.SEQUENTIAL;
		    	}
	    	}
    	}
    	
    	return shuffleMode;
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Returns NO_POSITION when the list is empty or no row is fully visible, which is
            // stored as 0 so the restore scrolls to the top.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        
            if (firstItem == RecyclerView.NO_POSITION)
        	    firstItem = 0;
        
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        
            if (prefs != null)
            {
        	    SharedPreferences.Editor editor = prefs.edit();
        
        	    if (editor != null)
        	    {
        		    editor.putInt("listIndex", firstItem);
                    
        		    // Player state and current index are saved only when a playlist exists; the
        		    // scroll index is saved regardless.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When shown, the share item is forced onto the action bar with the share icon; otherwise
		// it is removed from the menu.
		if (shareMenuVisible)
		{
			MenuItem actionShare = menu.findItem(R.id.share);

			if (actionShare != null)
			{
                actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (actionShare != null)
				{
					actionShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					actionShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable playlists, and a progress request recorded
		// earlier by showRefreshing is replayed now that the item exists.
		if (needRefreshAction)
		{
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshing();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;

        switch (id)
        {
	        case R.id.refresh:
	        {
                // The position is saved first so that updateAdapter returns to it after the
                // expanded list arrives.
                saveListPosition();

	        	refreshPlaylist();
	        	
	        	getEventName();
	        	getActivityTitleForAnalytics();
	            
	            handled = true;
	        }
	            break;
	            
	        case R.id.goto_current_track:
	        {
        		// Always shows the "no current track" message.
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        		handled = true;
	        }
	        	break;

            case R.id.share:
            {
                String trackHtml = "";
                AudioItem currentItem = null;

                // While the service is active the text is built from its now-playing text, skipped
                // when it equals no_track, plus the URI when the current item is a URL; for
                // example, title T and URI U give the listening_to text for T, then a space, then
                // U.
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track)))
                    {
                        trackHtml = getString(R.string.listening_to, title);
                    }

                    currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isUrl())
                    {
                        if (trackHtml.length() > 0)
                            trackHtml += " ";

                        trackHtml += currentItem.uri;
                    }

                }
				else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
					trackHtml = buildShareText(playlist.getCurrentItem());
				}

				// When nothing else produced text, the share falls back to listening_to with the
				// app name.
				if (trackHtml.length() == 0)
					trackHtml = getString(R.string.listening_to, AppInfo.getAppName(Radio264561.this, iconResId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackHtml);

                startActivity(shareIntent);
 
                handled = true;
            }
                break;
            
	        case R.id.repeat_mode_off:
	        {
		        // Repeat choices apply only when a playlist exists; otherwise handled stays false
		        // and the base class gets the item.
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

	        case R.id.repeat_mode_all:
	        {
		        if (playlist != null)
		        {
			        setRepeatMode(RepeatMode.ALL_TRACKS, null);

	                handled = true;
		        }
	        }
	        	break;
	            
	        case R.id.shuffle_mode_on:
	        {
				// handled stays false after either shuffle choice, so the item is also passed to
				// the base class.
				setShuffleMode(ShuffleMode.SHUFFLE, null);
	        }
	            break;
	            
	        case R.id.shuffle_mode_off:
	        {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
	        }
	        	break;

            case R.id.stop:
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));

                handled = true;
            }
                break;
        }

        if (! handled)
        {
        	handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    private boolean isPlayingThisPlaylist()
    {
    	// True only when the service is bound and holds this playlist; it decides whether controls
    	// go to the service or only move the local index.
    	return audioService != null &&
    			playlist != null &&
    			playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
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
	protected void onUserLeaveHint()
	{
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int pos)
	{
        // The menu item id carries the track position and the group id carries the action, which
        // onContextItemSelected decodes; with the fields as declared, only the track-info and
        // share entries are added.
        if (playlist != null && playlist.isValidIndex(pos))
		{
    		AudioItem item = playlist.getItem(pos);
            
		    if (item != null)
		    {
        		menu.setHeaderTitle(item.title);

		    	menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
		    }
		    else
		    {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
		    }

	        // The ringtone entry also requires telephony, since setting a ringtone on a device
	        // without a phone is refused.
	        if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            
            if (notificationAllowed)
            {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmAllowed)
            {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            
			if (shareAllowed)
            {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		
		// An id of -1 is not one of this menu's track entries, so it goes straight to the base
		// class.
		if (trackIndex == -1)
		{
			return super.onContextItemSelected(item);
		}
		
		switch (item.getGroupId())
		{
			case 1:
			{
				// Groups 1 to 3 need write-settings access first; the storage permission is
				// checked afterwards in setSoundWithPermission.
				if (! ringtoneAllowed)
					break;

                if (canWriteSettings())
                {
                    setSoundWithPermission(1, trackIndex);
                }
                else
                {
                    requestWriteSettingsPermission(1, trackIndex);
                }

				break;
			}

			case 2:
			{
				if (! notificationAllowed)
					break;

                if (canWriteSettings())
                {
                    setSoundWithPermission(2, trackIndex);
                }
                else
                {
                    requestWriteSettingsPermission(2, trackIndex);
                }

				break;
			}

			case 3:
			{
				if (! alarmAllowed)
					break;

                if (canWriteSettings())
                {
                    setSoundWithPermission(3, trackIndex);
                }
                else
                {
                    requestWriteSettingsPermission(3, trackIndex);
                }

				break;
			}

			case 4:
			{
				// Shares one track's text built by buildShareText, or shows an error toast when
				// the track or playlist is missing.
				if (! shareAllowed)
					break;

				Intent sendIntent = null;
				
				if (playlist != null)
				{
	    			AudioItem track = playlist.getItem(trackIndex);

	    			if (track != null)
	    			{
	    				String trackHtml = buildShareText(track);
    
	    				if (trackHtml.length() == 0)
	    					trackHtml = getString(R.string.listening_to, AppInfo.getAppName(Radio264561.this, iconResId));
	    		
		                sendIntent = new Intent(Intent.ACTION_SEND);
		                sendIntent.setType("text/plain");
		                sendIntent.putExtra(Intent.EXTRA_TEXT, trackHtml);
	    			}
	    			else
	    			{
	    				Toast.makeText(this, R.string.error_could_not_get_selected_item,
			    			Toast.LENGTH_LONG).show();
	    			}
		    	}
				else
				{
    				Toast.makeText(this, R.string.error_no_playlist,
		    			Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null)
					startActivity(sendIntent);
				
				break;
			}
		
			// Stores the item and opens the progress dialog; onPrepareDialog for dialog 3 then
			// starts the metadata lookup.
			case 6:
			{
	    		if (playlist != null)
		    	{
	    			AudioItem trackItem = playlist.getItem(trackIndex);

	    			if (trackItem != null)
	    			{
	    				trackItem.type.isLiveStream();

    					pendingItem = trackItem;
    				
    					showDialog(3);
	    			}
	    		}
	    		
	    		break;
			}
    		
			// Deletes through the bound cache service when available, and otherwise through a
			// DELETE intent that starts the service.
			case 19:
	    		if (playlist != null)
		    	{
	    			AudioItem trackItem = playlist.getItem(trackIndex);

	    			if (trackItem != null)
	    			{
	                    // Deleting means stopping and deleting anything in the download directory
	                    if (audioCacheService != null)
	                    {
	                        audioCacheService.deleteCache(trackItem.uri);
	                    }
	                    else
	                    {
	                        Intent serviceIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE", null,
	                            getApplicationContext(), AudioCacheService.class);

	                        serviceIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", trackItem.uri);

	                        startService(serviceIntent);
	                    }
	    			}
	    		}
                
				break;
    		
			// Queues a download without auto-play, and only for downloadable items that are not
			// live streams.
			case 12:
	    		if (playlist != null)
		    	{
	    			AudioItem trackItem = playlist.getItem(trackIndex);

	    			if (trackItem != null && trackItem.isDownloadable() && ! trackItem.type.isLiveStream())
	    			{
	                    if (audioCacheService != null)
	                    {
                            audioCacheService.download(trackItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", trackItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false);

                            startService(serviceIntent);
                        }
	    			}
	    		}
                
				break;
				
			case 13:
                // Cancelling needs the bound cache service; with no binding nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);

                    if (trackItem != null)
                    {
                        // Cancel Download and delete queue and any other work
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }

                break;

			// Downloads the track, then plays it through a PendingIntent that the cache service
			// fires when the download is done.
			case 11:
	    		if (playlist != null)
		    	{
	    			AudioItem trackItem = playlist.getItem(trackIndex);

	    			if (trackItem != null && trackItem.isDownloadable() && ! trackItem.type.isLiveStream())
	    			{
                        // PendingIntents whose intents differ only in extras are otherwise treated
                        // as the same one, so each gets a fresh request code from IdGenerator to
                        // keep its own extras.
                        int cacheRequest = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String albumTitle = trackItem.title;

                        Intent playIntent = new Intent(
                            "com.mivorio.dev483435.app1047550.audio.action.PLAY",
                            null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID", currentPlaylist.id);

                        playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio264561_PlaylistManager.getActionPrefix());

                        if (albumTitle != null && ! albumTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TITLE", albumTitle);

                        // The load intent goes with the play request so that the playlist can be
                        // reloaded from its file when the play request runs.
                        Intent loadIntent = Radio264561_PlaylistManager.createLoadIntent(this, "Radio264561_playlist.json");

                        playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                            cacheRequest,
                            playIntent,
                            0);

		                if (autoplayIntent != null)
		                {
		                    if (audioCacheService != null)
		                    {
	                            audioCacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
	                        }
	                        else
	                        {
	                            Intent serviceIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null,
	                                getApplicationContext(), AudioCacheService.class);

	                            serviceIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", trackItem.uri);
	                            serviceIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", true);
	                            serviceIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT", autoplayIntent);

	                            startService(serviceIntent);
	                        }

	                        getEventName();
	                        getActivityTitleForAnalytics();
                        }
		                else
		                {
		                 	Toast.makeText(this, R.string.error_unable_to_start_audio_service,
			                 	Toast.LENGTH_LONG).show();
		                }
	    			}
	    		}
                
				break;
				
			// Both groups simply play the track at the decoded index.
			case 14:
			case 15:
	    		playTrack(trackIndex);

    	        getEventName();
    	        getActivityTitleForAnalytics();
				
				break;
				
			case 16:
				// Pause is sent only when the service holds this playlist and the chosen track is
				// its current one.
				if (audioService != null && 
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(trackIndex))
				{
                    audioService.playerType = 3;
					audioService.setUseCache(false);
					
					startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
				}
				
				break;
				
			case 17:
				if (audioService != null && 
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(trackIndex))
				{
				    audioService.playerType = 3;
					audioService.setUseCache(false);
					
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}
				
				break;
				
			// Resets saved progress to 0; for the current track the service also seeks to 0, while
			// other tracks only have their cache progress reset, which needs the cache service.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean updateAdapter = false;
					
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex))
					{
                        audioService.playerType = 3;
						audioService.setUseCache(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
						}

						updateAdapter = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
						updateAdapter = true;
					}

					// Redraws the list so that the rows show the reset progress.
					if (updateAdapter)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				break;

			default:
				return super.onContextItemSelected(item);
		}
		
		// Every group handled above returns true even when its checks skipped the action.
		return true;
	}

	/**
	 * The type and track are remembered so that the permission result callback can finish the job;
	 * the request code equals the type (1 ringtone, 2 notification, 3 alarm), which
	 * onRequestPermissionsResult maps back.
	 */
	private void setSoundWithPermission(int type, int trackIndex)
	{
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When Android suggests explaining, a dialog comes first; OK asks for the permission
			// and cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio264561.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
										pendingPermissionType);
									break;

								default:
									pendingPermissionType = -1;
									pendingPermissionTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
						}
					});

				return;
			}

			ActivityCompat.requestPermissions(this,
				new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);

			return;
		}

		// With permission already held the sound is set at once and the pending request is
		// cleared.
		switch (type)
		{
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles OK and Cancel, and tells them apart by the button code.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// An empty result array, for example when the request was interrupted, is treated
				// as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending values are cleared after every result, including codes handled by the base
		// class.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Opens the system screen that grants write-settings access to this
                            // package, with request code 50 so that onActivityResult can resume.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev483435.app1047550"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        default:
                        {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        // Before Android 6.0 (API 23) write-settings access needs no runtime grant, so the check
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);

        return canWriteSettings;
    }
	
    /**
     * Item and background task of the current track-info lookup; both are null when no lookup is
     * running.
     */
    AudioItem pendingItem;
	BackgroundTask pendingTask;
	/**
	 * Last stream URL whose metadata lookup failed; it is volatile because the failure callback
	 * writes it while the UI thread reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the info dialog, and the texts it shows; all of them survive recreation
	 * through the saved state.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    int iconResId = -1;
	
	/**
	 * Can be called from a lookup callback, so only the field resets happen here and all dialog
	 * work is posted to the main thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo)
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
					// removeDialog also drops the cached progress dialog, so the next
					// showDialog(3) builds a new one and runs onPrepareDialog again.
					removeDialog(3);

        			applyTrackInfo(item, scInfo);
		
					trackInfoScrollY = 0;
					showingTrackInfo = true;
							
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}
	
	private void applyTrackInfo(AudioItem item, ShoutcastInfo scInfo)
	{
        // ShoutcastInfo.empty() is compared by identity; only real data adds the song line and the
        // listener block.
        if (scInfo != null && scInfo != ShoutcastInfo.empty())
        {
            String crlf = System.getProperty("line.separator");

            if (scInfo.getSongTitle().length() > 0)
            {
                // For example, item title "Radio One" and song "Tune" give "Radio One", two line
                // separators, then "Tune".
                trackInfoTitle = item.title + crlf + crlf +
                    scInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Builds five lines: online or offline status, current and unique listeners, peak,
            // maximum and bitrate, joined by the platform line separator.
            trackInfoShoutcast =
                getString(scInfo.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + crlf +
                getString(R.string.metadata_current_listeners,
                    scInfo.currentListeners, scInfo.uniqueListeners) + crlf +
                getString(R.string.metadata_peak_listeners,
                    scInfo.peakListeners) + crlf +
                getString(R.string.metadata_max_listeners,
                    scInfo.maxListeners) + crlf +
                getString(R.string.metadata_bitrate,
                    scInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year start empty; the file-metadata callback fills them afterwards.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
	}

	private boolean isNewHtml(String newHtml)
	{
		// False for null, and false for the URL that last failed, so a station that already failed
		// is not queried again; onPrepareDialog then shows the item with empty stream info.
		boolean isNew = newHtml != null && ! newHtml.equals(lastBadHtml);
		
		return isNew;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
        	case 2:
	        {
        		// The view is kept in a field so that onPrepareDialog can fill it and
        		// onSaveInstanceState can read its scroll position.
        		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
        			null);

	        	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
        			.setCancelable(true)
        			.setView(trackInfoView)
    				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    	    			@Override
    	    			public void onClick(DialogInterface dialog, int which)
    	    			{
    	    				// Closing the dialog either way clears the flag so that it is not
    	    				// restored after recreation.
    	    				showingTrackInfo = false;
    	    			}
	           	   	})
	                .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                	@Override
	                	public void onCancel(DialogInterface dialog)
	                	{
	    	    			showingTrackInfo = false;
	                	}
					});
	        	
				return builder.create();
	        }
        	
        	case 3:
        	{
    			ProgressDialog dialog = new ProgressDialog(this);
    			
    			dialog.setMessage(getString(R.string.getting_track_info));
    			dialog.setIndeterminate(true);
    			
    			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
    			{
		         	@Override
		         	public void onCancel(DialogInterface arg0)
		         	{
		         		// Cancelling the progress dialog stops the lookup and drops its item, so a
		         		// late result finds pendingTask already null.
		         		if (pendingTask != null)
				 		{
				 			pendingTask.cancel(true);
				 			
				 			pendingTask = null;
				 			pendingItem = null;
				 			
				 			removeDialog(3);
				 		}
		         	}
   			 	});
				
   			 	return dialog; 
        	}

        	default:
        		return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 is filled from the trackInfo fields each time it is shown, and each section
		// (heading, divider, text) is hidden when its value is empty.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
									
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
									
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
									
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
									
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
									
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
									
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
									
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
									
				View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView scText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
									
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (scHeading != null)
						scHeading.setVisibility(View.VISIBLE);
					if (scLine != null)
						scLine.setVisibility(View.VISIBLE);
					if (scText != null)
					{
						scText.setText(trackInfoShoutcast);
						scText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (scHeading != null)
						scHeading.setVisibility(View.GONE);
					if (scLine != null)
						scLine.setVisibility(View.GONE);
					if (scText != null)
						scText.setVisibility(View.GONE);
				}
									
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
									
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = 
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null)
						{
							// Posted so that the scroll runs after the text is laid out; a scroll
							// set before layout would be lost.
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
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 starts the lookup for the pending item: a stream query for live streams,
			// and file metadata for assets and other URIs.
			final AudioItem item = pendingItem;
			
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingItem = item;

                        StreamInfoTask.PlayerListener callback = new StreamInfoTask.PlayerListener() {
                            @Override
                            public void onError(String url, int code) {
                                // Records the failing URL so that isNewHtml skips it next time,
                                // then closes the progress dialog and shows the error on the main
                                // thread.
                                lastBadHtml = url;
                                pendingTask = null;
                                pendingItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio264561.this, R.string.failed_to_get_stream_metadata,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
        				
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						
						String url = item.uri;
						
						task.execute(url);
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingItem = item;
					
					TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // A null info gives null artist, album and year, and each section is
                            // then hidden when the dialog is filled.
                            final String artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
                            pendingTask = null;
                            pendingItem = null;

                            // Resets the fields from the item first, then overwrites the three
                            // metadata fields with what was found.
                            applyTrackInfo(item, ShoutcastInfo.empty());

                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        public void onLoadFailed()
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
                                        Toast.makeText(Radio264561.this, R.string.failed_to_get_file_metadata,
                                            Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

					if (item.isAsset())
					{
						AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
						pendingTask = assetMetadataTask;
						
						try
						{
							AssetManager assets = getAssets();
							
							String filename = item.uri;
                            
                            // The folder prefix is read from the playlist; while it is still
                            // loading there is none.
                            String folder = playlist != null ? playlist.folder : null;
                            
                            String fullPath = filename;
                            
                            if (folder != null && ! "".equals(folder))
                            {
                                // For example, folder "audio" and URI "track.mp3" open
                                // "audio/track.mp3" from the assets.
                                fullPath = folder + "/" + filename;
                            }
                            
							AssetFileDescriptor fd = assets.openFd(fullPath);
							AssetFileDescriptor[] fds = { fd };    						
						
							assetMetadataTask.execute(fds);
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
										removeDialog(3);
										
										Toast.makeText(Radio264561.this, R.string.failed_to_get_file_metadata,
		    								Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
					else
					{
						StreamMetadataTask streamMetadataTask = new StreamMetadataTask(callback);
						pendingTask = streamMetadataTask;
						
						streamMetadataTask.execute(item.uri);
					}
				}
			}
			else
			{
				// Without a pending item there is nothing to look up, so the progress dialog is
				// closed with an error toast.
				if (mainHandler != null)
				{
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							
							Toast.makeText(Radio264561.this, R.string.failed_to_get_track_info,
		    				Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/** Called when returning from system settings */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
        // Code 50 is the write-settings screen; when access was granted the pending sound request
        // continues, which next checks the storage permission.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
                {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private boolean hasPhoneService()
    {
    	// True unless telephony reports PHONE_TYPE_NONE, and also true when no TelephonyManager is
    	// available.
    	boolean hasPhoneService = true;
        
        TelephonyManager telManager =
        	(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
        if (telManager != null)
        {
        	int phoneType = telManager.getPhoneType();
        	
        	if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
        	{
        		hasPhoneService = false;
        	}
        }
        
        return hasPhoneService;
    }

    private void setAsSound(int positionInList, int ringtoneType)
    {
		String storageState = Environment.getExternalStorageState();
	    
	    // Shared external storage must be mounted, otherwise a toast names the sound type that
	    // could not be set.
	    if (Environment.MEDIA_MOUNTED.equals(storageState))
	    {
	    	// ringtone type is one of:
	        // RingtoneManager.TYPE_RINGTONE
	        // RingtoneManager.TYPE_NOTIFICATION
	        // RingtoneManager.TYPE_ALARM

        	if (playlist != null)
        	{
				AudioItem item = null;
				
	    		if (playlist.isValidIndex(positionInList))
	    			item = playlist.getItem(positionInList);
	    		
				if (item != null)
				{
					// Live streams cannot become a sound file, so they are refused with a toast.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						
						return;
					}
					
					if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
		        		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
		            		Toast.LENGTH_LONG).show();
					}
					else
					{
			        	// Setting the sound is delegated to SetRingtoneService with the item, the
			        	// playlist folder and the type; its outcome is broadcast to
			        	// SetRingtoneReceiver.
			        	Intent intent = new Intent(this, SetRingtoneService.class);
			        	intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			        	intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			        	startService(intent);
					}
					
					return;
				}
	        	else
	        	{
	        		Toast.makeText(this, R.string.error_could_not_get_selected_item,
	        			Toast.LENGTH_LONG).show();
	        	}
				
				return;
        	}
        	else
        	{
        		Toast.makeText(this, R.string.error_no_playlist,
        			Toast.LENGTH_LONG).show();
        	}
	    }
	    else
	    {
    		Toast.makeText(this,
    				getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
    		
    		return;
	    }
    }
    
	private String getRingtoneTypeName(int ringtoneType)
	{
		String result = "";
		
		// Callers pass only the three RingtoneManager types; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				result = getString(R.string.ringtone);
	    		break;
			}
			
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				result = getString(R.string.notification_sound);
				break;
			}
			
			case RingtoneManager.TYPE_ALARM:
			{
				result = getString(R.string.alarm_sound);
				break;
			}
			
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return result;
	}
	
    /**
     * Produces "title (artist, album, year)" with empty parts left out, plus the URI for URL
     * items; for example, title "Morning", no artist, album "Live" and year "1999" give "Morning
     * (Live, 1999)".
     */
    private String buildShareText(AudioItem item)
    {
    	String trackHtml = "";
    	
    	if (item != null)
    	{
    		String title = item.title;
    		
    		if (title != null && title.length() > 0)
    		{
    			String artist = item.artist;
    			String album = item.album;
    			String year = item.year;
    			
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			
    			if (hasArtist || hasAlbum || hasYear)
    			{
    				title += " (";
    				
    				if (hasArtist)
    				{
    					title += artist;
    					
    					if (hasAlbum)
    					{
    						title += ", " + album;
    					}
    					
    					if (hasYear)
    					{
    						title += ", " + year;
    					}
    				}
    				else if (hasAlbum)
    				{
    					title += album;
    					
    					if (hasYear)
    					{
    						title += ", " + year;
    					}
    				}
    				else if (hasYear)
    				{
    					title += year;
    				}
    				
    				title += ")";
    			}

				if (item.isUrl())
				{
					if (title.length() > 0)
						title += " ";

					title += item.uri;
				}

    			trackHtml = title;
    		}
    		else
    		{
				String location = item.uri;

				if (location != null && location.length() > 0)
					trackHtml = item.uri;
    		}
    	}

		trackHtml = getString(R.string.listening_to, trackHtml);
    	
    	return trackHtml;
    }

    @Override
    public void onClick(View v)
    {
    	if (v != null)
    	{
	        int id = v.getId();

	        if (id == R.id.play)
	        {
	            // Play gives the local playlist to the service and starts at its current index, or
	            // 0 without a playlist.
	            if (audioService != null)
	            {
	            	int repeatIndex;
	            	
	            	audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
	            	
	            	Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

	            	if (playlist != null)
	            	{
	            		repeatIndex = playlist.getCurrentIndex();
	            	}
	            	else
	            	{
	            		repeatIndex = 0;
	            	}

                    playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", repeatIndex);
				    playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);

	        	    startService(playIntent);

	    	        getEventName();
	    	        getActivityTitleForAnalytics();
	            }
	        }
	        else if (id == R.id.pause)
	        {
	            // Pause song playback - send pause command to service
	            if (audioService != null)
	            {
	                startService(new Intent(audioService.getPauseAction(), null, this,
	                    audioService.getClass()));
	            }
	        }
	        else if (id == R.id.stop)
	        {
	        	if (audioService != null)
	            {
	                startService(new Intent(audioService.getStopAction(), null, this,
	                    audioService.getClass()));
	            }
	        }
	        else if (id == R.id.prev)
	        {
	        	// When the service plays this playlist, previous goes to it; otherwise only the
	        	// local index moves and the list is redrawn to mark the new row.
	        	if (isPlayingThisPlaylist())
	        	{
	                startService(new Intent(audioService.getPreviousAction(), null, this,
	                    audioService.getClass()));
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
	        			Toast.makeText(this, R.string.error_no_playlist,
	        				Toast.LENGTH_LONG).show();
	        		}
	        	}
	        }
	        else if (id == R.id.next)
	        {
	        	if (isPlayingThisPlaylist())
	        	{
	                startService(new Intent(audioService.getNextAction(), null, this,
	                    audioService.getClass()));
	        	}
	        	else
	        	{
	        		if (playlist != null)
	        		{
	        			AdvanceReason reason = AdvanceReason.MANUAL;
	        			
	        			playlist.next(reason);

	        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        			if (adapter != null)
	        			{
	        				adapter.notifyDataSetChanged();
	        			}
	        		}
	        		else
	        		{
	        			Toast.makeText(this, R.string.error_no_playlist,
	        				Toast.LENGTH_LONG).show();
	        		}
	        	}
	        }
	        else if (id == R.id.indicator_shuffle)
	        {
				// Toggles between SEQUENTIAL and SHUFFLE and names the new mode in a toast.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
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
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting
				// from OFF when there is no playlist.
				RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;

	    		switch (repeatMode)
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
	    		}
	        }
    	}
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it records the request
     * for onCreateOptionsMenu to replay.
     */
    private void showRefreshing()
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
	 * Clears the recorded request even when the menu item does not exist yet, so a later menu
	 * creation shows no progress.
	 */
	private void hideRefreshing()
	{
	    if (refreshMenuItem != null)
	    {
	    	android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	    }

        startProgressWhenReady = false;
	}
	
	private boolean blinkState;

    /**
     * Each tick flips the time text between visible and invisible; it is started when playback
     * pauses and stopped, with the text forced visible, on play, prepare or stop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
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
				
				blinkState = ! blinkState;
			}
		}
    });
        
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Connect to audio player service
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service; once bound, the controls are refreshed
            // and a paused session of this playlist starts blinking.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            
			serviceBound = true;

			isTimeEnabled();
			refreshPlayerState();
			
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// A service without tracks takes the local playlist; a service already holding the
				// same playlist keeps its instance, and the activity and adapter adopt it so both
				// share one current index.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
                    audioService.setPlaylist(playlist);
                    
                    audioService.playerType = 3;

                    audioService.setUseCache(isCacheEnabled());
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					// Keep the service's playlist instance
					playlist = servicePlaylist;
                    audioService.playerType = 3;
					audioService.setUseCache(isCacheEnabled());
					isCacheEnabled();
					
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        	    
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				isCacheEnabled();
					
				// Auto-play needs both a playlist and a bound service. This branch covers the
				// service connecting after the playlist exists, and updateAdapter covers the
				// opposite order. Both clear the flags, so a request fires once, and both apply
				// the same stopped/paused test.
				boolean playlistIsAssigned = playlist.isSamePlaylist(audioService.getPlaylist());

				if (autoPlayTrackIndex >= 0)
				{
					if (audioService.isStopped() ||
							(audioService.isPaused() && ! playlistIsAssigned))
	         			playTrack(autoPlayTrackIndex);
					
	         	    autoPlayTrackIndex = -1;
	         	    autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (audioService.isStopped() ||
							(audioService.isPaused() && ! playlistIsAssigned))
	         			playTrack(0);
					
	         	    autoPlayPending = false;
				}
			}
        }
 
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Redraws the position and reschedules itself every 1000 ms while the service plays; it goes
     * through the seek bar when one exists, otherwise through the time view.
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
	            	int position = audioService.getPosition();
	            	
	            	if (position != -1)
	            	{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
	            	}
					else
					{
						// A -1 position means no valid position; ProgressBar limits progress to
						// its range, and the time shows "0:00".
						seekBar.setProgress(position);
						
						String invalidState = "0:00";
						setTimeText(invalidState);
					}
		
		            // Set up a runnable to update the position.
		            if (audioService.isPlaying())
		            {
		            	int repeatTiming = 1000; // 1 Second
		            	
		            	seekBar.postDelayed(progressUpdater, repeatTiming);
		            }
		        }
		        else
		        {
		        	isTimeEnabled();

	        	    int position = audioService.getPosition();
        	    
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						String invalidState = "0:00";
						
						setTimeText(invalidState);
					}
					
		            // Set up a runnable to update the position.
		            if (audioService.isPlaying())
		            {
		            	int repeatTiming = 1000;

		            	// Only reached from a chain that refreshPlayerState started after checking
		            	// that the time view exists.
		            	timeCurrentView.postDelayed(progressUpdater, repeatTiming);
		            }
		        }
            }
        }
    };

    private void refreshPlayerState()
    {
	    // Acts only when the service plays this playlist, so controls for another playlist's
	    // playback are left alone.
	    if (audioService != null && isPlayingThisPlaylist())
	    {
	    	if (audioService.isActive())
	    	{
	    		// The title is reloaded only after something cleared the cached view, such as
	    		// onStop or playTrack.
	    		if (trackTitleView == null)
	    		{
	    	 		setTrackTitle(audioService.getNowPlayingText());
	    		}
		    	
	    	 	int position = audioService.getPosition();
	    	 	
	        	if (position != -1)
	        	{
					setTimeText(TimeFormatter.format(position));
	        	}
	        	else
	        	{
					String invalidState = "0:00";
					setTimeText(invalidState);
	        	}
	        	
	            // Set up a runnable to update the position.
	            if (audioService.isPlaying())
	            {
	            	int repeatTiming = 1000; // 1 Second

	            	if (timeCurrentView != null)
	            	{
	            		// Removing pending callbacks first keeps a single updater chain, so
	            		// repeated refreshes do not speed up the ticking.
	            		timeCurrentView.removeCallbacks(progressUpdater);
	            		timeCurrentView.postDelayed(progressUpdater, repeatTiming);
	            	}
	            }
	        }
	        else
	        {
				String invalidState = "0:00";
				setTimeText(invalidState);
	        }

	        boolean playing = audioService.isPlaying();
	        updatePlayButtons(playing);
	    }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track;
     * callers set the playlist field to newPlaylist before this call.
     */
    private void applyPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkState();

                // When the service's playlist differs from the playlist field, it must at least
                // have the same playlist id, otherwise the method returns and the service keeps
                // its list.
                if (! servicePlaylist.isEqualTo((Object) playlist))
                {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept only if it still points at the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item and then by URI, and -1 leaves the index unchanged.
                    if (index == -1 ||
                        ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copies the service's playback state so the new playlist reports the same state
                // before it is assigned.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Fixed switches: seek bar off, time on, now-playing text on, cache off; isCacheEnabled is the
     * value passed to setUseCache when the service connects.
     */
    private static boolean isSeekBarEnabled()
    {
        return false;
    }

    private static boolean isTimeEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            
            // Broadcasts from playback of another playlist are ignored, so they never change this
            // screen.
            if (isPlayingThisPlaylist())
            {
	            if ("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action))
	    		{
                    String audioStateStr = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");
					intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);
					
                    // Enum.valueOf throws for a name that is missing or unknown, so the STATE
                    // extra must carry a PlaybackState name.
                    AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(audioStateStr);
                  
                    switch (audioState)
                    {
                    	// Preparing shows the pause button, resets time and progress to zero and
                    	// stops the blink.
                    	case Preparing:
                    		if (audioService != null)
		                    {
    	        				setTrackTitle(audioService.getNowPlayingText());
                        	}

                            updatePlayButtons(true);

                            if (blinkTimer != null && timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            String invalidState = "0:00";
                            setTimeText(invalidState);

                            break;
	        				
	                    // Paused shows the play button and starts the blinking time.
	                    case Paused:
	       					updatePlayButtons(false);

                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }

	                        break;
	                        
	                    // Playing refreshes title and time and restarts the update chain through
	                    // refreshPlayerState.
	                    case Playing:
	                    	isSeekBarEnabled();
	                    	isTimeEnabled();
							refreshPlayerState();

                            updatePlayButtons(true);

                            if (blinkTimer != null && timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

	                        break;
                        
                        case Stopped:
	
	                        // Hide controls
	                        if (seekBar == null)
	                        {
	                        	seekBar = (SeekBar) findViewById(R.id.seekbar);
	                        }
	
	                        if (seekBar != null)
	                        {
	                            seekBar.setProgress(0);
	                        }
	
	                        String status = "0:00";
	
	                        setTimeText(status);
	
	                        updatePlayButtons(false);
	
	                        if (blinkTimer != null && timeCurrentView != null)
	                        {
	                            blinkTimer.stop();
	
	                            timeCurrentView.setVisibility(View.VISIBLE);
	                        }                   
	                        
	                        // On stop the title is cleared unless it already shows the no_track
	                        // text.
	                        if (statusText != null &&
	                        	! statusText.equals(getString(R.string.no_track)))
	                        {
	                        	setTrackTitle("");
	                        }

	                        break;
                    }
                    
                    // Each state change redraws the list so that the rows show the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
	    		}
	    		else if ("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action))
	    		{
	            	if (seekBar != null)
                    {
	                	// A missing SEEK_POSITION extra counts as position 0.
	                	int position = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
		            	
	                    seekBar.setProgress(position);
	                
						setTimeText(TimeFormatter.format(position));
	                }
		            else
		            {
		            	isTimeEnabled();

		            	int position = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
		            	
						setTimeText(TimeFormatter.format(position));
		            }
	    		}
	    		else if ("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	            {
	            	isNowPlayingTextEnabled();

	            	String text = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");

	            	// Empty text becomes no_track; real text is blanked while the service is
	            	// stopped and the title differs from no_track, so a stopped player shows no
	            	// stale title.
	            	if (text == null || text.length() == 0)
	            	{
	            		text = getString(R.string.no_track);
	            	}
	            	else
	            	{
						if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && ! statusText.equals(getString(R.string.no_track)))
	            		{
	            			text = "";
	            		}
	            	}
	            	
	            	setTrackTitle(text);
	            }
	    		else if ("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED".equals(action))
	    		{
	    		}
				else if ("com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra(
						"com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");

					// Service errors replace the title; a missing message leaves the title as it
					// is.
					if (message != null)
					{
						setTrackTitle(message);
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
			isCacheEnabled();
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if (! "com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            
            if ("com.mivorio.dev483435.app1047550.Radio264561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	        {
            	// Computed before the playlist field is replaced, so it compares the service with
            	// the old playlist; it is also true when the service has no playlist.
            	boolean audioIsPlaying = audioService != null &&
            			(audioService.getPlaylist() == null ||
            			 audioService.getPlaylist().isSamePlaylist(playlist));
            				
            	// A loaded playlist always starts with repeat off, while shuffle is carried over
            	// from the playlist being replaced.
            	RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
            	
            	Playlist newList = Radio264561_PlaylistManager.getCurrentPlaylist();

        		if (newList != null)
        		{
               		playlist = newList;
               		playlist.repeatMode = repeatMode;
	        		playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

               		updateAdapter();

               		// The newly loaded playlist is written straight back to its file.
               		savePlaylist();
               		
        			if (audioIsPlaying)
             		{
                    	audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
             		}

                    isSeekBarEnabled();
                    isTimeEnabled();
                    refreshPlayerState();

	                if (audioService != null && isPlayingThisPlaylist())
	                {
	                    if (audioService.getState() == AudioService.PlaybackState.Paused)
	                    {
	                        if (blinkTimer != null)
	                            blinkTimer.start();
	                    }
	                }

	                isCacheEnabled();
           		}
			}
            else if ("com.mivorio.dev483435.app1047550.Radio264561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
        		// A failed load falls back to expanding from the resource arrays.
        		refreshPlaylist();
            }
            else if ("com.mivorio.dev483435.app1047550.Radio264561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
            	// Same install steps as after a load, except that the manager saves this result
            	// itself because SAVE_AFTER_EXPANDING was set, and the refresh progress is hidden.
            	boolean audioIsPlaying = audioService != null &&
            			(audioService.getPlaylist() == null ||
            			 audioService.getPlaylist().isSamePlaylist(playlist));
            				
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Radio264561_PlaylistManager.getCurrentPlaylist();

            	if (newList != null)
            	{
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

            		updateAdapter();
            		
                	if (audioIsPlaying)
                 	{
                		audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                 	}

                	isCacheEnabled();
            	}

                hideRefreshing();
            }
            else if ("com.mivorio.dev483435.app1047550.Radio264561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            	// Do nothing at this time.
            }
            else if ("com.mivorio.dev483435.app1047550.Radio264561.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");
                
                if (statusName != null)
                {
					// Enum.valueOf throws for an unknown status name; only ERROR_EXPANDING changes
					// the screen, by hiding the progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
	                
	                switch(status)
	                {
	                	case ERROR_SAVING:
	                		break;
	                		
	                	case ERROR_LOADING:
	               			break;

	               		case ERROR_EXPANDING:
							hideRefreshing();
	               			break;
	                }
                }
            }
		}
    }

    /**
     * The load result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264561.PlaylistManager.action.LOAD", null,
            this, Radio264561_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264561_playlist.json");
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264561.PlaylistManager.action.SAVE", null,
            this, Radio264561_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264561_playlist.json");

        // The save intent carries only the file name; the playlist itself reaches the manager
        // through setCurrentPlaylist, so this call must come before startService.
        Radio264561_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
    
    /**
     * Exactly one of play and pause is visible, and pause only while playing this playlist.
     */
    private void updatePlayButtons(boolean backgroundPlaying)
    {
        // Swap play/pause buttons
        boolean showPauseButton = backgroundPlaying && isPlayingThisPlaylist();
    	
        if (playButton == null)
        	playButton = (ImageButton) findViewById(R.id.play);
        
        if (playButton != null)
        {
        	if (showPauseButton)
	        {
	        	playButton.setVisibility(View.GONE);
	        }
	        else
	        {
	        	playButton.setVisibility(View.VISIBLE);
	        }
        }
        
        if (pauseButton == null)
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        
        if (pauseButton != null)
        {
        	if (showPauseButton)
	        {
	        	pauseButton.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	pauseButton.setVisibility(View.GONE);
	        }
        }
    }

	private void showToast(String s)
	{
		if (s != null && s.length() > 0)
		{
			// One Toast is reused, so a new message replaces the shown one instead of queueing
			// behind it.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}

    private void setTimeText(String s)
    {
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
			timeCurrentView.setText(s);
    }

	private void setTrackTitle(String s)
    {
        statusText = s;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
			trackTitleView.setText(s);
    }

    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager mBroadcastManager;
	/**
	 * -1 means no sound request waits for a permission result.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
    
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
		// Connect to audio cache service
	    @Override
	    public void onServiceConnected(ComponentName name, IBinder service)
		{
	        // On connect, the cache service is pointed at its data files and the reconciliation
	        // task starts; onStop cancels that task.
	        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
	        cacheBound = true;
	        
            audioCacheService.setCurrentFile("audio_cache.dat");
            
            audioCacheService.startLoad("Radio264561_cache.dat");
            loadTask = new CacheRefreshTask();
            loadTask.radio = Radio264561.this;
            loadTask.execute();

            isCacheEnabled();
	    }
	 
	    @Override
	    public void onServiceDisconnected(ComponentName name)
	    {
	        cacheBound = false;

			serviceConnectionFlag = null;

			isCacheEnabled();
	    }
	};
	
	private ActionDialogHelper serviceConnectionFlag;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Reconciles each track's cache state with the files on disk and with current playback off the
	 * main thread, and redraws the list only when something changed.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
        Radio264561 radio;

	    @Override
	    protected final void onCancelled()
		{
		}
	     
	    @Override
	    protected Boolean doInBackground(Object... params)
	    {
	    	// Reads the activity's fields once, so the whole pass works on the objects present
	    	// when the task started.
	    	Playlist playlist = radio.playlist;
	    	AudioService audioService = radio.audioService;
	    	AudioCacheService audioCacheService = radio.audioCacheService;
	    	boolean dataChanged = false;

			if (playlist != null && audioCacheService != null)
			{
				boolean policyEnabled = CacheSettings.isCacheEnabled();
				
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                
				if (audioService != null)
				{
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					// When this playlist is not playing, the placeholder from AudioItem.empty() is
					// compared instead of the service's current item.
					AudioItem nowPlaying = playingThisPlaylist ?
						audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
	    
                    // Checking isCancelled on each pass lets onStop end a long run early.
                    for (int i = 0; i < count && ! isCancelled(); i++)
                    {
                    	AudioItem item = playlist.getItem(i);
                    
                    	if (item != null)
                    	{
                        	String fromUri = item.uri;
                        	
                        	boolean isPlaying = item.isSameAs(nowPlaying);

                        	// If the item is in the cache,
                        	// fix its state if the cached file is missing.
                        	if (audioCacheService.isComplete(fromUri))
                        	{
                        		CacheItem cacheItem = audioCacheService.getItem(fromUri);
                        		
                        		if (cacheItem.cached)
                        		{
                        			boolean fileExists = false;
                        			
                        			// When the cache policy is disabled no file check happens and
                        			// fileExists stays false, so every cached flag is cleared.
                        			if (policyEnabled && audioCacheService != null &&
                        				cacheItem.fileName != null && cacheItem.fileName.length() > 0)
	                                {
	                                    File file = new File(
	                                        audioCacheService.getFilePath(cacheItem.fileName));
	                                
	                                    fileExists = file.exists();
	                                }
	                                
	                                if (! fileExists)
	                                {
	                                	audioCacheService.setFlag(fromUri, false);
	                                	
	                                	dataChanged = true;
	                                }
                        		}
                        		else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        		{
                        			boolean fileExists = false;
                        			
                        			if (policyEnabled && audioCacheService != null &&
                        				cacheItem.fileName != null && cacheItem.fileName.length() > 0)
	                                {
	                                    File file = new File(
	                                        audioCacheService.getFilePath(cacheItem.fileName));
	                                
	                                    fileExists = file.exists();
	                                }
	                                
	                                if (fileExists)
	                                {
	                                	audioCacheService.setFlag(fromUri, true);
	                                }
	                                else
	                                {
	                                	audioCacheService.setStatus(
	                                		fromUri, CacheItem.CacheState.NONE);
	                                }
	                                
	                                dataChanged = true;
                        		}
                        		
                        		// Queued items are downloaded when auto-download is enabled.
                        		CacheItem.CacheState status = cacheItem.state;
                        		
                        		if (autoDownloadEnabled &&
                                	status == CacheItem.CacheState.QUEUED)
                            	{
                                	if (item.isDownloadable() && ! item.type.isLiveStream())
                                	{
	                                    audioCacheService.download(item.uri);
                                    }
                                }
                                else if (
                            		status == CacheItem.CacheState.PLAYING ||
                            		status == CacheItem.CacheState.STREAMING)
                            	{
                            		// If it's not the current file and not playing, reset it
                            		if (! playingThisPlaylist || ! isPlaying)
                            		{
                            			audioCacheService.setStatus(
                            				fromUri, CacheItem.CacheState.STOPPED);
		                                
		                                dataChanged = true;
                            		}
	                            }
                        	}

							// Runs for every item, cached or not: the playing track gets
							// STREAMING, PLAYING or PAUSED from the service's current state.
							if (playingThisPlaylist && isPlaying)
                        	{
	                    		if (audioService.isPlaying())
	                            {
	                            	if (audioService.isStreaming())
	                           		{
	                            		audioCacheService.setStatus(fromUri,
	                            			CacheItem.CacheState.STREAMING);
		                               	dataChanged = true;
	                               	}
	                               	else
	                               	{
	                               		audioCacheService.setStatus(fromUri,
	                               			CacheItem.CacheState.PLAYING);
		                               	dataChanged = true;
	                               	}
	                            }
	                            else if (audioService.isPaused())
	                            {
	                            	audioCacheService.setStatus(fromUri,
	                            		CacheItem.CacheState.PAUSED);
	                               	dataChanged = true;
	                            }
                        	}
                        }
                    }
				}
				else
                {
                	// Without a service only the file reconciliation runs, with no auto-download
                	// and no playback states.
                	int count = playlist.size();

                    for (int i = 0; i < count && ! isCancelled(); i++)
                    {
                    	AudioItem item = playlist.getItem(i);
                    
                    	if (item != null)
                    	{
                        	String fromUri = item.uri;
                        	
                        	if (audioCacheService.isComplete(fromUri))
                        	{
                        		CacheItem cacheItem = audioCacheService.getItem(fromUri);
                        		
                        		if (cacheItem.cached)
                        		{
                        			boolean fileExists = false;
                        			
                        			if (policyEnabled && audioCacheService != null &&
                        				cacheItem.fileName != null && cacheItem.fileName.length() > 0)
	                                {
	                                    File file = new File(
	                                        audioCacheService.getFilePath(cacheItem.fileName));
	                                
	                                    fileExists = file.exists();
	                                }
	                                
	                                if (! fileExists)
	                                {
	                                	audioCacheService.setFlag(fromUri, false);
	                                	
	                                	dataChanged = true;
	                                }
                        		}
                        		else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        		{
                        			boolean fileExists = false;
                        			
                        			if (policyEnabled && audioCacheService != null &&
                        				cacheItem.fileName != null && cacheItem.fileName.length() > 0)
	                                {
	                                    File file = new File(
	                                        audioCacheService.getFilePath(cacheItem.fileName));
	                                
	                                    fileExists = file.exists();
	                                }
	                                
	                                if (fileExists)
	                                {
	                                	audioCacheService.setFlag(fromUri, true);
	                                }
	                                else
	                                {
	                                	audioCacheService.setStatus(
	                                		fromUri, CacheItem.CacheState.NONE);
	                                }
	                                
	                                dataChanged = true;
                        		}
                        	}
                        }
                    }
                }
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}
	    	
	    	Boolean refreshAdapter = new Boolean(dataChanged);
	    	
	    	return refreshAdapter;
		}

		@Override
	    protected final void onPostExecute(Object result)
		{
	        Boolean refreshAdapter = (Boolean) result;

			// A cancelled task or an unchanged state leaves the list as it is; otherwise every row
			// is redrawn.
			if (! isCancelled() && refreshAdapter)
			{
				if (radio.recyclerView != null)
				{
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
	            
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	private CacheRefreshTask loadTask;
}
