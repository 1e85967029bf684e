/*
 * An Android activity that shows a radio playlist in a RecyclerView and controls a bound
 * AudioService by sending it start-service intents. Its play and pause buttons, title and time
 * text follow the service's local broadcasts. onCreate either builds the playlist from resource
 * arrays or asks Radio264567_PlaylistManager to load or expand it. In the second case the
 * manager's broadcasts later replace currentPlaylist, hand it to the service and rebind the list
 * adapter. onStart binds the audio and cache services and registers three local receivers, and
 * onStop undoes each of these, so the two methods must stay paired. Each row's context menu offers
 * track info (fetched in background tasks behind a progress dialog), sharing, setting a system
 * sound through a two-step permission flow, and cache operations, all keyed by group id and
 * playlist position.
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
import android.graphics.Color;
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
 * A generified customizable audio activity.
 */
public class Radio264567 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means the icon resource has not been looked up yet; onCreate resolves it only while it is
     * still -1. Both share fallbacks pass it to AppInfo.getAppName.
     */
    int appNameResId = -1;

    /**
     * Carries the request code (1 ringtone, 2 notification, 3 alarm) and the playlist position
     * across the rationale dialog, the system permission prompt and the write-settings screen. -1
     * in either field means nothing is pending, and every way out of the flow sets both back to
     * -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Read again from PodcastPreferences on every onStart, so a changed preference is seen after
     * the activity returns to the foreground.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB default for the button and text colour, used until applyControlsColor finds a colour in
     * the toolbar theme or in a toolbar swatch.
     */
    private int controlsColor = 0xdfffffff;

    /**
     * Starts as a copy of the default controls colour; applyControlsColor recomputes it every time
     * the controls colour changes.
     */
    private int controlsTintColor = controlsColor;

    private static boolean defaultOn = true;

    /**
     * Static, so every instance of this activity shares one checker and anything it remembers from
     * one instance to the next.
     */
    private static MivorioActivity.ParentReachabilityChecker sharedMenuState =
            new MivorioActivity.ParentReachabilityChecker();

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker under the key "material" whether the parent screen can be
        // reached.
        return sharedMenuState.isReachable(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        // Candidate parent activity class names come from a string array resource rather than from
        // code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio264567_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and clears the
     * field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Started each time the cache service connects; onStop cancels it and clears the field so a
     * finished or cancelled task is not reused.
     */
    private CacheUpdateTask loadTask;

    /**
     * Root view of the track info dialog, inflated by onCreateDialog(2); onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;

    /**
     * The track info dialog's texts and scroll offset live in fields, not only in the views, so
     * that onSaveInstanceState can store them and onCreate can restore them before the dialog is
     * rebuilt after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the row whose info is being fetched and pendingTask the task fetching it.
     * pendingItem is parcelled under "GettingTrackInfo" so a new instance knows a fetch was under
     * way; pendingTask is not saved and is cancelled in onDestroy.
     */
    AudioItem pendingItem;
    BackgroundTask pendingTask;
    /**
     * URI of the last live stream whose info request failed; isNewHtml compares against it so the
     * same stream is not fetched again. volatile makes a write from another thread visible to the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track type and file arrays describe a playlist the manager has to expand. It
     * decides whether the playlist is loaded, saved and reloaded through the manager, and it is
     * kept across configuration changes.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh launch (no saved state) that did not come from the notification.
     * Whichever of bindAdapter and onServiceConnected first sees both a playlist and the service
     * starts track 0 (or nothing) and clears it.
     */
    private boolean autoPlayPending;

    /**
     * Set to true in <code>onRetainCustomNonConfigurationInstance</code> and false in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
     * action is removed; showRefreshing defers its work through startProgressPending while it is
     * null.
     */
    private MenuItem refreshMenuItem;

    /**
     * startProgressPending remembers a refresh animation request made before the menu existed;
     * needRefreshAction decides whether the refresh item stays in the menu. Both are saved in the
     * instance state.
     */
    private boolean startProgressPending;
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the track info dialog is confirmed or cancelled; it gates
     * filling the dialog in onPrepareDialog and saving its scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. It is replaced by the service's own instance when the two
     * match by isSamePlaylist, and by the manager's result when a load or expansion finishes.
     */
    private Playlist currentPlaylist;

    /**
     * audioService is set in onServiceConnected and cleared in onDestroy. serviceBinding marks a
     * bindService call whose connection may not have arrived yet; onStop clears both flags after
     * unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * With these initial values, the row context menu leaves out the ringtone, notification and
     * alarm entries and offers sharing. shareMenuVisible keeps the share action in the options
     * menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Bound in onStart and again from playTrack when not bound; each connection syncs playlists
     * and may consume the pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder)
        {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced. That can give
            // null, which is why the blocks below test audioService again even though serviceBound
            // is already true.
            audioService = (AudioService) ((ServiceBinder) localBinder).serviceRef.get();
            serviceBound = true;

            // Sync the UI with the service state.
            updatePlaybackUi();

            // Synchronize long-running blink animation with the activity.
            if(audioService!=null)
            {
                // A service found paused on this playlist starts the blinking time display here,
                // as a Paused broadcast would, because a broadcast sent before binding was not
                // received.
                if(isPlayingThisPlaylist())
                {
                    if(audioService.getState()==AudioService.PlaybackState.Paused)
                    {
                        if(blinkController!=null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }

            // If the service instance is different from what the activity uses, then sync up.
            if(currentPlaylist!=null && audioService!=null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases. If the service holds a non-empty playlist matching ours, the
                // activity adopts the service's instance so both share one track index and state.
                // If it holds a different non-empty playlist, it is left alone. If it holds none
                // or an empty one, ours is handed over.
                if(servicePlaylist!=null && servicePlaylist.size()!=0)
                {
                    if(currentPlaylist.isSamePlaylist(servicePlaylist))
                    {
                        // The service playlist is the same as the current playlist, so use the service's instance.
                        currentPlaylist = servicePlaylist;
                        // Every hand-off to the service in this class sets playerType to 3 and
                        // turns its cache use off, matching the PLAYER_TYPE extra sent when
                        // binding.
                        audioService.playerType = 3;
                        audioService.setUseCache(false);

                        // Replace the adapter's playlist with the new playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter can still be missing when the playlist is being loaded by
                        // the manager and bindAdapter has not run yet.
                        if(adapter!=null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                }

                // An explicit autoplay index wins over autoPlayPending, which starts track 0. Both
                // are cleared so autoplay happens only once. As in bindAdapter, playback starts
                // only when the service is stopped, or is paused on another playlist.
                boolean servicePlaylistIsCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // Example: an AutoPlayTrack extra of 5 with the service paused on another playlist
                // plays track 5. With the service paused on this playlist nothing starts, but the
                // index still drops to -1 and the pending flag clears.
                if(autoPlayTrackIndex >= 0)
                {
                    // && binds tighter than ||, so the test means stopped, or paused on another
                    // playlist; a service that is already playing is never interrupted.
                    if(audioService.isStopped() || audioService.isPaused() && !servicePlaylistIsCurrentPlaylist)
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else
                {
                    if(autoPlayPending)
                    {
                        if(audioService.isStopped() || audioService.isPaused() && !servicePlaylistIsCurrentPlaylist)
                        {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag drops. audioService keeps its last reference until onDestroy, so
            // checks elsewhere still see a non-null service.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBinding;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder)
        {
            // On each connection the cache file is loaded and a CacheUpdateTask is started. The
            // task reads currentPlaylist and audioCacheService from the activity, so the service
            // reference must be stored before it runs.
            audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoad("Radio264567_cache.dat");
            loadTask = new CacheUpdateTask();
            loadTask.radio = Radio264567.this;
            loadTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            serviceConnectionFlag = null;
        }
    };

    private int toolbarColor;
    /**
     * Each tick toggles the time text. blinkState starts false, so the first run hides the view
     * and sets blinkState to true, the second shows it again, and so on. start runs when the
     * service is paused on this playlist; each stop is followed by forcing the view visible, since
     * the blinking may have stopped in the hidden phase.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(timeCurrentView!=null)
            {
                if(blinkState)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });


    private ActionDialogHelper serviceConnectionFlag;

    private boolean blinkState = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread; callbacks from
     * background tasks go through it to touch dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the default display, read at the end of onCreate; stays -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Position from the "AutoPlayTrack" intent extra; -1 means no explicit track. It takes
     * priority over autoPlayPending and is consumed once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Event category: the audio module type in lower case followed by "_event".
     *
     * @return The event category.
     */
    private static String getEventName()
    {
        // "Radio" lower-cased gives "radio", so the category is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers and before any onStop unregisters
        // them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264567_activity_title);

        // The stub exists only in layouts that reserve room for controls; without it the activity
        // runs with no inflated control bar and every later lookup of a control view may return
        // null.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);

        if(controlsViewStub!=null)
        {
            // Inflate the radio controls, and hide the stub if nothing was inflated.

            controlsViewStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 equals View.NO_ID, so the inflated root keeps the id given in
            // radio_controls instead of taking the stub's.
            controlsViewStub.setInflatedId(-1);

            View controlsView = controlsViewStub.inflate();

            if(controlsView==null)
                    controlsViewStub.setVisibility(View.GONE);
        }

        // Each field is tested first because updateControls may already have looked the button up;
        // every button found sends its taps to onClick.
        if(playButton==null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton!=null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton==null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton!=null)
        {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton==null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if(stopButton!=null)
        {
            stopButton.setOnClickListener(this);
        }

        // Used without a null check, so audio_main must contain R.id.recycler. setHasFixedSize
        // tells the list that item changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 is the unresolved marker set in the field
        // initialiser.
        if(appNameResId==-1)
            appNameResId = AppInfo.getIconResId(this);

        // Restore the saved state if this is not a new instance.
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null)
        {
            // The keys read here must match those written in onSaveInstanceState.
            // restoringTrackInfo also becomes true when a fetch was under way, and either case
            // later forces a fresh playlist load.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem!=null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if(statusText!=null)
            {
                // Puts the last now-playing or error text back on screen at once, before the
                // service reconnects.
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for the "AutoPlay" extra.

        Intent intent = getIntent();

        boolean fromNotification = false;

        if(intent!=null)
        {
            // -1 is the default when the extra is absent, which means no explicit autoplay track.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation after rotation, or a launch from the notification, must not restart playback.
        // Example: a first launch from the launcher gives true; the same activity recreated after
        // rotation gives false.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Load the saved playlist, or build one from the resources.

        if(!Radio264567_PlaylistManager.isLoadingOrExpanding(this))
        {
            // While the manager is idle, expandability is recomputed from the resource arrays. An
            // expandable playlist is requested from the manager and arrives later through
            // PlaylistManagerReceiver; otherwise it is built here synchronously.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264567_track_types, R.array.Radio264567_track_files);

            if(playlistExpandable)
            {
                needRefreshAction = true;

                // Reload right away if the track info dialog was showing or being fetched.

                long maxAge = MILLISECS_PER_DAY;

                // The age limit is MILLISECS_PER_DAY, 86,400,000 ms, in the ordinary case and 0
                // when the track info dialog was showing or being fetched.
                if (!showingTrackInfo && !restoringTrackInfo)
                    maxAge = MILLISECS_PER_DAY;
                else
                    maxAge = 0;

                requestPlaylistLoad(maxAge);
            }
            else
            {
                // The fixed id string also appears in requestPlaylistExpand, so playlists built
                // here and by the manager carry the same id. Repeat is always OFF here.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Radio264567/radio_playlist_1047550_483435_264567";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Radio264567_track_files, R.array.Radio264567_track_titles, R
                        .array.Radio264567_track_descriptions, R.array.Radio264567_track_types);
                playlistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                // In onCreate neither currentPlaylist nor audioService has been set yet, so
                // getShuffleMode yields SEQUENTIAL at this point.
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = getClass().getName();

                currentPlaylist = playlistBuilder.build();

                // The service is not bound yet, so bindAdapter skips its autoplay block and
                // onServiceConnected performs the autoplay later.
                bindAdapter();
            }
        }
        else
        {
            // The manager is already busy, for example after a rotation during a load. A fresh
            // instance still needs expandability for the refresh action; a restored one took it
            // from the saved state. The result arrives through the receiver registered in onStart.
            if(savedInstanceState==null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264567_track_types, R.array.Radio264567_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Radio264567_PlaylistManager.isExpanding(this))
            {
                // Before the menu exists this only sets startProgressPending, so
                // onCreateOptionsMenu starts the animation once the item is found.
                showRefreshing();
            }
        }

        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad, if any.

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display!=null)
            displayRotation = display.getRotation();

        // Color.WHITE is the int -1, which applyControlsColor treats as "take the colour from the
        // toolbar theme".
        applyControlsColor(Color.WHITE);
    }

    /**
     * Tints the player controls.
     *
     * @param color The color to use, or -1 to take it from the toolbar theme.
     */
    private void applyControlsColor(int color)
    {
        // Color.WHITE is 0xFFFFFFFF, i.e. -1 as an int. A white request therefore takes the
        // toolbar theme's text colour, and keeps the previous controlsColor when the theme
        // attribute resolves to 0; any other value is used as given.
        if(color==Color.WHITE)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if(toolbarTheme!=0)
            {
                controlsColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            controlsColor = color;
        }

        // Starts equal to controlsColor and is replaced by the theme's tint when a toolbar theme
        // is present.
        controlsTintColor = controlsColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if(toolbarTheme!=0)
        {
            controlsTintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme), controlsColor);
        }

        // SRC_IN keeps each icon's shape and alpha but paints it entirely in controlsColor,
        // whatever colour the drawable has. The play, pause and stop buttons are filtered; the
        // title and time texts get the same colour as text colour.
        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if(playButtonView!=null)
            playButtonView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if(pauseButtonView!=null)
            pauseButtonView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);

        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if(trackTextView!=null)
            trackTextView.setTextColor(controlsColor);

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if(timeTextView!=null)
            timeTextView.setTextColor(controlsColor);

        ImageView stopButtonView = (ImageView) findViewById(R.id.stop);
        if(stopButtonView!=null)
            stopButtonView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }


    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        // A primaryColor of -1 means no swatch colour, so the background is left unchanged. A
        // white textColor (-1) falls back to the toolbar theme inside applyControlsColor.
        if(primaryColor!=-1)
        {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(controlsLayout!=null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyControlsColor(textColor);
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start so a preference change made elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service.

        if(!serviceBound && !serviceBinding)
        {
            // The flag is set before bindService so that a second onStart before the connection
            // arrives does not bind again; onStop unbinds even when only this flag is set.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev483435.app1047550.audio.action.START", null, this, AudioService.class);

            // The same player type value 3 that every hand-off assigns to audioService.playerType.
            intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Guarded the same way as the audio service; each connection starts a CacheUpdateTask.
        if(!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Initialize local receiver for audio service state changes.

        if(audioServiceReceiver==null)
        {
            // Lists all five actions that AudioServiceReceiver compares against; an action left
            // out of the filter would never be delivered. CATEGORY_DEFAULT must also be on the
            // sent intents for them to match.
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver!=null)
                broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
        }

        // Initialize the reciever for ringtone set notifications.

        if(ringtoneReceiver==null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver!=null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        // Initialize the playlist receiver for events from the playlist manager.

        if(playlistReceiver==null)
        {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev483435.app1047550.Radio264567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev483435.app1047550.Radio264567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.mivorio.dev483435.app1047550.Radio264567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.mivorio.dev483435.app1047550.Radio264567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.mivorio.dev483435.app1047550.Radio264567.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver!=null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // Returns at once when the service is not bound yet; after a restart it refreshes from a
        // service that stayed bound until onStop.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // If the playlist is expandable, expand or reload it as needed.

        if (playlistExpandable)
        {
            AdManager.resume();

            // EXPANDED triggers a fresh expansion and SAVED a load that accepts a copy up to one
            // day old; any other status changes nothing here.
            PlaylistStatus status = Radio264567_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpand();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    requestPlaylistLoad(MILLISECS_PER_DAY);
                }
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

    /**
     * Saves the list position and player state.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving in onPause keeps the list position and player state even if the process is killed
        // while the activity is in the background.
        savePreferences();

        configChanging = false;
    }

    /**
     * Call this after the contents window has been removed, in case new ads need to be loaded and placed.
     */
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

        // Save the playlist if it is expandable and has not been saved.

        if (playlistExpandable && !Radio264567_PlaylistManager.isSavingOrExpanding(this))
        {
            // Skipped while the manager is already saving or expanding; savePlaylist passes
            // currentPlaylist through the manager's static setLastPlaylist.
            savePlaylist();
        }

        if (loadTask != null)
        {
            // The background loop checks isCancelled before each item, and a cancelled AsyncTask
            // reports to onCancelled instead of onPostExecute, so no adapter refresh follows.
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbind the audio service.

        if(serviceBound || serviceBinding)
        {
            // A completed or pending bind is undone. Both flags are reset so the next onStart binds
            // again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Stop listening for audio service state changes.

        if(audioServiceReceiver!=null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver!=null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver!=null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink runnable would otherwise keep toggling a view of a stopped activity.
        if(blinkController!=null)
        {
            blinkController.stop();
        }

        if(timeCurrentView!=null)
        {
            // Forced visible because the blinking may have stopped in its hidden phase.
            // progressUpdater reschedules itself on this view, so its callbacks are removed too.
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // A null trackTitleView makes updatePlaybackUi refresh the title from the service after
        // restart. With seekBar null, progressUpdater uses timeCurrentView until a Stopped
        // broadcast looks the bar up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and drops any pending start request, since the
        // manager's answer may arrive while no receiver is registered.
        hideRefreshing();
    }


    @Override
    protected void onDestroy()
    {
        // A fetch still running is cancelled and its item dropped; audioService is cleared because
        // the binding already ended in onStop.
        if(pendingTask!=null)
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
        // Set only during a configuration change; onPause clears it again.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only when a fetch is under way; otherwise onCreate reads null and does not treat
        // the restore as a track info restore.
        if(pendingItem!=null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is stored only while the dialog is showing; otherwise the key is
        // absent and onCreate's default of 0 applies.
        if(showingTrackInfo)
        {
            if(trackInfoView!=null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if(scrollView!=null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean isNewHtml(String html)
    {
        // True for a non-null URI other than the last failed one. Example: after the request for
        // stream "a" failed, "a" gives false and "b" gives true; null always gives false.
        return html!=null && !html.equals(lastBadHtml);
    }

    /**
     * Ask Playlist Manager to expand the media folder or file into an array of files.
     */
    private void requestPlaylistExpand()
    {
        // The manager gets the resource array ids and builds the tracks itself. It uses the same
        // file name that requestPlaylistLoad and savePlaylist pass, and SAVE_AFTER_EXPANDING is
        // set.
        Intent playlistIntent = new Intent("com.mivorio.dev483435.app1047550.Radio264567.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio264567_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Radio264567/radio_playlist_1047550_483435_264567";

        playlistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();

        // The seed playlist handed over through the static setLastPlaylist carries only the id,
        // the modes and the owner class; it has no tracks.
        Radio264567_PlaylistManager.setLastPlaylist(playlistBuilder.build());

        playlistIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264567_track_files);
        playlistIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264567_track_titles);
        playlistIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264567_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264567_track_types);
        playlistIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME",
                "Radio264567_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // Stopped again by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status from the manager.
        showRefreshing();
    }

    private void bindAdapter()
    {
        // Also called from the playlist receiver, so it creates the adapter on the first call and
        // only swaps the playlist later.
        if(recyclerView==null)
            return;

        // Tell the adapter how to bind the contexts of each row.

        if(recyclerView.getAdapter()==null)
        {
            // The activity is passed three times: as the context, as the item click listener and
            // as the context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_radio264567));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter!=null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Restore the saved list position.

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences!=null)
        {
            // The position comes from the activity-private preferences written by savePreferences;
            // 0 when nothing was saved yet.
            int firstVisibleItem = preferences.getInt("listIndex", 0);

            if(layoutManager!=null)
                layoutManager.scrollToPosition(firstVisibleItem);
        }

        // Start playback if necessary.

        if(currentPlaylist!=null && audioService!=null)
        {
            // Same rule as in onServiceConnected: an explicit index wins, and either kind of
            // autoplay is consumed here once the service is bound.
            if(autoPlayTrackIndex >= 0)
            {
                boolean servicePlaylistIsCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // Only start if the service is stopped, or paused on another playlist.

                if(audioService.isStopped() || audioService.isPaused() && !servicePlaylistIsCurrentPlaylist)
                {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else
            {
                // Returns only from the autoplay part; the adapter and scroll position are already
                // set.
                if (!autoPlayPending)
                    return;

                boolean servicePlaylistIsCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());

                // Only start if the service is stopped, or paused on another playlist.

                if(audioService.isStopped() || audioService.isPaused() && !servicePlaylistIsCurrentPlaylist)
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }

    }


    /**
     * Called when row is tapped.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Change the current selection to the selected track and tell the playback service to start playing it.
     *
     * @param position position in the playlist
     */
    private void playTrack(int position)
    {
        // Set the playlist index to the selected item

        if(currentPlaylist!=null)
            currentPlaylist.setCurrentIndex(position);

        // Make sure the adapter has an item at this position.

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // When the adapter has no item at the position, or the service is not bound, nothing is
        // sent; the playlist index has already moved by then.
        AudioItem playingItem = adapter!=null ? (AudioItem) adapter.getItem(position) : null;

        if(playingItem==null || audioService==null)
            return;

        // Tell the service what it is playing.

        audioService.setPlaylist(currentPlaylist);
        audioService.playerType = 3;
        audioService.setUseCache(false);

        // Start playing immediately.

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Starting the service, not only binding it, lets playback continue after onStop unbinds;
        // the service begins at this position.
        intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", position);
        startService(intent);

        // Cleared so that the next updatePlaybackUi reads the new now-playing text from the
        // service.
        trackTitleView = null;

        // Rebind the service if it isn't currently bound.

        if(!serviceBound)
        {
            // The bind reuses the play intent; once connected, onServiceConnected syncs the
            // playlist and refreshes the UI.
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updatePlaybackUi();
        }
    }


    private SharedPreferences getPreferences()
    {
        // A named preference file separate from the activity-private store used for the list
        // position; the repeat and shuffle modes live here.
        return getSharedPreferences("com.mivorio.dev483435.app1047550.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Update the repeat mode preference and tell the audio service to use it so it will override the playlist
     * setting and store it in the playlist for the current session.
     *
     * @param mode    One of the {@link com.mivorio.dev483435.app1047550.Playlist.RepeatMode} values.
     * @param message A message to show in a toast, or null if no toast should be shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service is told first so the running playback uses the new mode at once; commit
        // writes synchronously before returning.
        if(audioService!=null)
            audioService.setRepeatMode(mode);

        if(currentPlaylist!=null)
            currentPlaylist.repeatMode = mode;

        SharedPreferences preferences = getPreferences();
        if(preferences!=null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor!=null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message!=null && message.length() > 0)
            showToast(message);
    }

    /**
     * Update the shuffle mode preference and store it in the current and the service playlist.
     *
     * @param mode    One of the {@link com.mivorio.dev483435.app1047550.Playlist.ShuffleMode} values.
     * @param message A message to show in a toast, or null if no toast should be shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if(currentPlaylist!=null)
            currentPlaylist.shuffleMode = mode;

        // After the service's playlist has been adopted it may be the same object as
        // currentPlaylist, in which case it is set twice to the same value.
        Playlist servicePlaylist = audioService!=null ? audioService.getPlaylist() : null;

        if(servicePlaylist!=null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences preferences = getPreferences();
        if(preferences!=null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor!=null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message!=null && message.length() > 0)
            showToast(message);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Starts as null, so the playlist and then the service are consulted.
        Playlist.ShuffleMode mode = null;

        // Example: with no playlist but a bound service set to SHUFFLE, the result is SHUFFLE;
        // with neither, it is SEQUENTIAL.
        if(mode==null)
        {
            if(currentPlaylist!=null)
                mode = currentPlaylist.shuffleMode;
            else if(audioService!=null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Save the list position and the player state to the activity preferences.
     */
    private void savePreferences()
    {
        if(layoutManager==null)
            return;

        // Example: if row 4 is cut off at the top and row 5 is the first fully shown, 5 is stored.
        // NO_POSITION (-1) when no row is fully visible is stored as 0.
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

        if(firstVisibleItem==RecyclerView.NO_POSITION)
            firstVisibleItem = 0;

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences!=null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor!=null)
            {
                editor.putInt("listIndex", firstVisibleItem);

                if(currentPlaylist!=null)
                {
                    // The enum name and current index are stored beside the list position so they
                    // are written in the same commit.
                    editor.putString("playerState", currentPlaylist.playerState.name());
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar with its own icon when visible, and removed
        // from the menu otherwise.
        if(shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem!=null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem!=null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set; a request made before this
        // point starts the animation now.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If the start progress call was made before the refresh menu item was initialized,
            // then start the animation now.

            if(startProgressPending)
                showRefreshing();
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
        // Anything left false falls through to the superclass. That includes the two shuffle
        // items, which do not set result, and the repeat items when there is no playlist.
        boolean result = false;

        switch(item.getItemId())
        {
            case R.id.refresh:
                // The list position is saved first, and then the playlist is expanded again from
                // its sources.
                savePreferences();

                // Expand the playlist again.

                requestPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.stop:
                if(audioService!=null)
                {
                    // Only the service is told; the controls change when its STATE_CHANGED
                    // broadcast arrives.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.share:

            	// If a track is playing, then share it.

	            String shareMessage = "";

	            // While the service is active, the now-playing text is used unless it is the "no
	            // track" string. A URL item's URI is appended after a space, giving the
	            // listening_to text followed by " " and the stream URI.
	            if(audioService!=null && audioService.isActive())
	            {
		            String nowPlaying = audioService.getNowPlayingText();
		            if(nowPlaying!=null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
		            {
			            shareMessage = getString(R.string.listening_to, nowPlaying);
		            }

					AudioItem playingItem = audioService.getCurrentItem();

					if(playingItem!=null && playingItem.isUrl())
					{
						if(shareMessage.length()>0)
							shareMessage += " ";

						shareMessage += playingItem.uri;
					}
	            }
	            else
	            {
		            // Not playing, so share the selected track if there is one.

		            if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
		            {
			            // Not playing: the selected track, described by describeItem including its
			            // URI for URL items.
			            shareMessage = describeItem(currentPlaylist.getCurrentItem());
		            }
	            }

	            // Share a default message if there is nothing else to share.

	            if (shareMessage.length() == 0)
	            {
		            // Fallback when nothing else could be described: the listening_to text with
		            // the app's name.
		            shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
	            }

                // Show the share app chooser for any app that will accept text.

	            Intent sendIntent = new Intent(Intent.ACTION_SEND);
	            sendIntent.setType("text/plain");
	            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(sendIntent);

                result = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist to store the mode in; without one the item is
                // passed on.
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    result = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // Shuffle changes are applied even without a playlist, as they are also kept in
                // the preferences.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
        }

        // If the item was not handled here, pass it on.

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is bound, a playlist exists and the two match by
        // isSamePlaylist; most UI updates depend on it.
        return audioService!=null && currentPlaylist!=null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Group ids encode the action and item ids the row position: group 6 is track info, 1
     * ringtone, 2 notification sound, 3 alarm sound and 4 share. onContextItemSelected decodes
     * them back.
     */
    @Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        AudioItem item = null;

        if(currentPlaylist==null)
        {
            return;
        }

        if(currentPlaylist.isValidIndex(position))
        {
            item = currentPlaylist.getItem(position);
            if(item!=null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone is only offered on a device with a phone radio, as reported by
            // hasPhoneService.
            if(ringtoneAllowed && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if(notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if(alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if(shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

        }
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
    {
		// The item id is the playlist position set by onCreateContextMenu; -1 goes to the
		// superclass.
		int itemIndex = item.getItemId();

        if(itemIndex==-1)
            return super.onContextItemSelected(item);

	    // Groups 11 to 19 cover download and play, queue download, cancel download, play (14 and
	    // 15), pause, stop, restart and delete cache, each on the row given by the item id.
	    switch(item.getGroupId())
        {
            case 6:

                // Track info: fetch the information and show it in a dialog.

                if(currentPlaylist!=null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                    if(audioItem!=null)
                    {
                        audioItem.type.isLiveStream();
                        // The row is stored before showDialog(3), because onPrepareDialog starts
                        // the fetch for pendingItem.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            case 1:

                // Ringtone

                if (ringtoneAllowed)
                {
                    // If settings can already be written, the flow goes straight to the storage
                    // permission step. Otherwise the write-settings screen comes first and
                    // onActivityResult(50) resumes with the storage step. The request code equals
                    // the group id.
                    if(canWriteSettings())
                    {
                        requestStoragePermission(1, itemIndex);
                    }
                    else
                    {
                        requestWriteSettings(1, itemIndex);
                    }
                }

                break;

            case 2:

                // Notification sound

                if (notificationAllowed)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(2, itemIndex);
                    }
                    else
                    {
                        requestWriteSettings(2, itemIndex);
                    }
                }

                break;

            case 3:

                // Alarm sound

                if (alarmAllowed)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(3, itemIndex);
                    }
                    else
                    {
                        requestWriteSettings(3, itemIndex);
                    }
                }

                break;

            case 4:

                // Share: send the track description as plain text.

                if (shareAllowed)
                {
                    Intent sendIntent = null;

                    if(currentPlaylist!=null)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                        if(audioItem!=null)
                        {
                            // The description is already wrapped in the listening_to text.
                            String shareMessage = describeItem(audioItem);

                            if (shareMessage.length() == 0)
                            {
                                shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if(sendIntent!=null)
                        startActivity(sendIntent);
                }

                break;

            case 11:

                // Download the track and play it when the download is done.

                if (currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Distinct request codes keep each PendingIntent separate, since
                        // PendingIntents with equal intents and the same code would be reused and
                        // extras are not part of that match.
                        int requestId = IdGenerator.nextId();

                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;

                        Intent startIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.PLAY", null,
                                this, AudioService.class);

                        startIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", itemIndex);
                        startIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);

                        if (playlist != null)
                        {
                            startIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        startIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264567_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            startIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TITLE", title);
                        }

                        // The load intent is wrapped in its own PendingIntent, so the service that
                        // runs it later can reload the playlist file when the activity is gone.
                        Intent loadIntent = Radio264567_PlaylistManager.createLoadIntent(this,
                                "Radio264567_playlist.json");

                        startIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.nextId(),
                                        loadIntent, 0));

                        // Flags of 0 create or reuse the PendingIntent for this request code; the
                        // cache service fires it to start playback when the download finishes.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId,
                                startIntent, 0);

                        if (autoPlayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent whose extras carry the URI, the
                            // autoplay flag and the PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true,
                                        autoPlayIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast
                                    .LENGTH_LONG)
                                    .show();
                        }
                    }
                }

                break;

            case 12:

                // Queue the track for download.

                if(currentPlaylist!=null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                    // Only downloadable items that are not live streams can be queued; live
                    // streams have no end to download.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;

            case 13:

                // Remove the item from the cache service request queue

                if (currentPlaylist != null && audioCacheService != null)
                {
                    // Cancelling needs the bound cache service; without it the request is ignored.
                    AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                    if(audioItem!=null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            // Both groups play the row, as a row tap does.
            case 14:
            case 15:

                playTrack(itemIndex);

                getEventName();
                getActivityTitleForAnalytics();

                break;

            // Pause (16) and stop (17) act only when the service is playing this playlist and the
            // row is its current track.
            case 16:

                // Pause if this playlist is playing this track.

                if(audioService!=null && currentPlaylist!=null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(itemIndex))
                {
                    audioService.playerType = 3;
                    audioService.setUseCache(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;

            case 17:

                // Stop if this playlist is playing this track.

                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(itemIndex))
                {
                    audioService.playerType = 3;
                    audioService.setUseCache(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            case 18:

                // Restart the track from the beginning.

	            boolean didStart = false;

	            // On the current track of the service's playlist the service seeks to 0 and the
	            // saved progress is reset. On any other row only the saved progress is reset, and
	            // only with a bound cache service. The list is redrawn only when one of these ran.
	            if(audioService!=null && currentPlaylist!=null)
	            {
		            if(currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex))
		            {
			            audioService.playerType = 3;
			            audioService.setUseCache(false);

                        audioService.seekTo(0);

			            if (audioCacheService != null)
			            {
			            	audioCacheService.setProgress2(currentPlaylist.getUri(itemIndex), 0);
			            }

			            didStart = true;
		            }
                    else if(audioCacheService!=null)
                    {
                        audioCacheService.setProgress2(currentPlaylist.getUri(itemIndex), 0);

                        didStart = true;
                    }

		            if(didStart)
		            {
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if(adapter!=null)
                        {
                            adapter.notifyDataSetChanged();
                        }
		            }
	            }

	            break;

            case 19:

                // Delete the downloaded file.

                if(currentPlaylist!=null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carries the URI.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                break;

            default:
                // Unhandled groups return the superclass result; every handled group returns true
                // even when its guards skipped the action.
                return super.onContextItemSelected(item);
        }

        return true;
	}

    /**
     * Records the request first, because the rationale dialog and the system prompt answer later.
     * A granted WRITE_EXTERNAL_STORAGE acts at once; otherwise a rationale may come first; the
     * result returns to onRequestPermissionsResult under the same code.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager
                .PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE))
            {
                // Show dialog to explain why we need permission. If user says it is ok to ask again, then
                // proceed below

                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // The field is read instead of the parameter because the
                                        // listener runs later and the field holds the code the
                                        // result handler expects.
                                        ActivityCompat.requestPermissions(Radio264567.this, new String[]{Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);

                                        break;

                                    default:

                                        // Negative answer: the pending request is dropped so a
                                        // later onActivityResult or permission result does not act
                                        // on it.
                                        pendingPermissionRequest = -1;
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
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else
            {
                // The request code passed on is the group id, which onRequestPermissionsResult
                // maps back to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                                .WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Request codes map to setAsSound types: 1 to 1 (ringtone), 2 to 2 (notification) and
            // 3 to 4 (alarm).
            switch (requestCode)
            {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;

                case 2:
                    setAsSound(trackIndex, 2);
                    break;

                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }

            // The request is complete, so later results find nothing pending.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, told apart by which; dismissing with back or outside
        // touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionList, int[] grantResults)
    {
        // Empty grantResults, as when the prompt is interrupted, counts as not granted. The
        // pending fields are reset after every code, including codes passed to the superclass.
        switch (requestCode)
        {
            case 1:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, 1);
                }

                break;

            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, 2);
                }

                break;

            case 3:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, 4);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissionList, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        // Stored before the dialog so onActivityResult can resume with the same code and track.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackIndex;

        // Show dialog to explain why we need permission.

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                // The package URI opens the system's write-settings page for this
                                // app rather than the general list.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev483435.app1047550"));
                                // Request code 50 is the one onActivityResult checks to continue
                                // the flow.
                                startActivityForResult(intent, 50);

                                break;

                            default:

                                pendingPermissionRequest = -1;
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
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        // Before API 23 there is no separate permission to check, so the result stays true.
        if(Build.VERSION.SDK_INT >= 23)
        {
            // On Android 6+ writing system settings needs a separate permission.

            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata)
    {
        // The pending fields are cleared immediately, which may be on the callback's thread, so
        // that a cancel or a rotation does not act on a finished fetch; all UI work is posted to
        // the main thread.
        pendingTask =null;
        pendingItem =null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Closes and discards the progress dialog, so the next showDialog(3) creates a
                    // fresh one.
                    removeDialog(3);

                    // Example: station "Jazz" with song "Blue" gives "Jazz", two line separators,
                    // then "Blue"; an empty song title leaves just "Jazz".
                    if(metadata!=null && metadata!=ShoutcastInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        if(metadata.getSongTitle().length()>0)
                        {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator
                                    + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // Five lines: online or offline (status nonzero means online), current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(metadata.status!=0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                 + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                 + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared on this path, so onPrepareDialog hides
                    // those sections; the dialog opens scrolled to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // Shown after the fields are set, because onPrepareDialog reads them.
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }


    @Override
    protected Dialog onCreateDialog(int dialogTag)
    {
    	Dialog dialog = null;

        // Managed dialog ids: 2 is the track info dialog and 3 the progress dialog shown while
        // info is fetched.
        switch (dialogTag)
        {
	        case 2:

		        // Track info dialog.

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

		        dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so the offset is no longer
                                // saved and the dialog is not refilled after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

		        break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

		        progressDialog.setMessage(getString(R.string.getting_track_info));
		        progressDialog.setIndeterminate(true);
		        // Cancelling the progress dialog cancels the running fetch; when no task is
		        // pending the dialog simply closes.
		        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(pendingTask!=null)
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
                dialog = super.onCreateDialog(dialogTag);
                break;
        }


        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        // onPrepareDialog runs on every showDialog of a managed dialog. Dialog 2 is therefore
        // refilled from the fields each time, and dialog 3 starts a new fetch each time.
        if(dialogId==2)
        {
            if(showingTrackInfo && trackInfoView!=null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if(titleTextView!=null)
                {
                    // An empty or null title shows the "no title" string instead of a blank line.
                    if(trackInfoTitle!=null && trackInfoTitle.length()>0)
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section (artist, album, year, stream status, description) has a heading, a
                // divider line and a text, all shown together when its text is non-empty and all
                // removed from layout otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if(trackInfoArtist!=null && trackInfoArtist.length()>0)
                {
                    if(heading!=null)
                        heading.setVisibility(View.VISIBLE);

                    if(divider!=null)
                        divider.setVisibility(View.VISIBLE);

                    if(textView!=null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading!=null)
                        heading.setVisibility(View.GONE);

                    if(divider!=null)
                        divider.setVisibility(View.GONE);

                    if(textView!=null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if(trackInfoAlbum!=null && trackInfoAlbum.length()>0)
                {
                    if(heading!=null)
                        heading.setVisibility(View.VISIBLE);

                    if(divider!=null)
                        divider.setVisibility(View.VISIBLE);

                    if(textView!=null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading!=null)
                        heading.setVisibility(View.GONE);

                    if(divider!=null)
                        divider.setVisibility(View.GONE);

                    if(textView!=null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear!=null && trackInfoYear.length()>0)
                {
                    if(heading!=null)
                        heading.setVisibility(View.VISIBLE);

                    if(divider!=null)
                        divider.setVisibility(View.VISIBLE);

                    if(textView!=null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading!=null)
                        heading.setVisibility(View.GONE);

                    if(divider!=null)
                        divider.setVisibility(View.GONE);

                    if(textView!=null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackInfoShoutcast!=null && trackInfoShoutcast.length()>0)
                {
                    if(heading!=null)
                        heading.setVisibility(View.VISIBLE);

                    if(divider!=null)
                        divider.setVisibility(View.VISIBLE);

                    if(textView!=null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(heading!=null)
                        heading.setVisibility(View.GONE);

                    if(divider!=null)
                        divider.setVisibility(View.GONE);

                    if(textView!=null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if(trackInfoDescription!=null && trackInfoDescription.length()>0)
                {
                    if(heading!=null)
                        heading.setVisibility(View.VISIBLE);

                    if(divider!=null)
                        divider.setVisibility(View.VISIBLE);

                    if(textView!=null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scroll!=null)
                        {
                            // Posted so the scroll runs after layout; before layout the content
                            // has no height and the offset would be lost.
                            scroll.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(heading!=null)
                        heading.setVisibility(View.GONE);

                    if(divider!=null)
                        divider.setVisibility(View.GONE);

                    if(textView!=null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if(dialogId==3)
        {
            // Captured as final so the background callbacks refer to this item even if pendingItem
            // changes meanwhile.
            final AudioItem item = pendingItem;

	        if(item!=null)
            {
                if (item.type.isLiveStream())
                {
                    // Live stream: fetch the stream's status information.

                    if(isNewHtml(item.uri))
                    {
                        // Live streams whose URI last failed skip the request and show the dialog
                        // with the title and description only.
                        pendingItem = item;

				        StreamInfoTask.PlayerListener backgroundResultHandler = new StreamInfoTask.PlayerListener()
                        {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo result)
                            {
                                showTrackInfo(item, result);
                            }


                            @Override
                            public void onError(String url, int code)
                            {
                                // Recording the failing URI makes isNewHtml return false for it
                                // next time, so repeated track info requests for a dead stream do
                                // not refetch.
                                lastBadHtml = item.uri;
                                pendingTask = null;
                                pendingItem = null;
                                if(mainHandler!=null)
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
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(backgroundResultHandler);
                        // Stored before execute so the progress dialog's cancel listener can stop
                        // it.
                        pendingTask = streamInfoTask;
				        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // ShoutcastInfo.empty() takes the branch in showTrackInfo that leaves the
                        // stream status section empty.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;

			        // Non-live items read their tags from the file. Success and failure both clear
			        // the pending fields before the dialogs change.
			        TrackInfoCallback backgroundResultHandler = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo result)
                        {
                            pendingTask = null;
                            pendingItem = null;
                            trackInfoScrollY = 0;
                            // The result is handed to Radio264567TrackInfoCallback with the
                            // captured item, which takes over showing it.
                            new Radio264567TrackInfoCallback(Radio264567.this, item).onTrackInfo(result);
                        }


                        public void handleDownloadError(Object context, int errorCode)
                        {
                            pendingTask = null;
                            pendingItem = null;
                            if(mainHandler!=null)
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
                    };

			        // Assets are opened through an AssetFileDescriptor; any other item is read by
			        // URI in a StreamMetadataTask.
			        if(item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(backgroundResultHandler);
                        pendingTask = assetTask;
                        try
                        {
                            String uri = item.uri;
                            // Asset paths are relative to the playlist folder: folder "audio" and
                            // uri "clip.mp3" give "audio/clip.mp3"; a null or empty folder leaves
                            // the uri as it is.
                            String audioRootFolder = currentPlaylist!=null ? currentPlaylist.folder : null;
                            if(audioRootFolder!=null && !"".equals(audioRootFolder))
                            {
                                uri = audioRootFolder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();

                            // An asset that cannot be opened ends the fetch: the fields are
                            // cleared and the progress dialog is closed on the main thread.
                            pendingTask = null;
                            pendingItem = null;

                            if(mainHandler!=null)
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
                    else
                    {
                        StreamMetadataTask streamTask = new StreamMetadataTask(backgroundResultHandler);
                        pendingTask = streamTask;

				        streamTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no item, for example when dialog 3 is shown without a stored item, the
                // progress dialog is closed on the next turn of the main loop.
                if(mainHandler!=null)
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


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: with the permission now given, the stored request
        // goes on to the storage step; otherwise it is dropped.
        if(requestCode==50)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionRequest!=-1 && pendingPermissionTrack!=-1)
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // True when no telephony manager is available or the phone type is anything other than
        // PHONE_TYPE_NONE.
        return manager==null || manager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets a track as a system sound.
     *
     * @param trackIndex The track's position in the playlist.
     * @param type       1 for a ringtone, 2 for a notification sound, 4 for an alarm sound.
     */
    private void setAsSound(int trackIndex, int type)
    {
        AudioItem item = null;

        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and a phone radio for ringtones. Each failure shows a toast and stops.
        String status = Environment.getExternalStorageState();

        if(Environment.MEDIA_MOUNTED.equals(status))
        {
            if (currentPlaylist != null)
            {
                if (currentPlaylist.isValidIndex(trackIndex))
                    item = currentPlaylist.getItem(trackIndex);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    else
                    {
                        // Type 1 is the ringtone; notification and alarm sounds are allowed
                        // without a phone radio.
                        if(!hasPhoneService() && type==1)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }

                        // Start the intent service.

                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

                        // The service gets the item, the playlist folder its file lives in, and
                        // the sound type (1, 2 or 4); its answer comes as a broadcast to
                        // SetRingtoneReceiver.
                        ringtoneIntent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }

        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private String getTypeName(int type)
    {
        String name;

        // Only types 1, 2 and 4 are accepted; any other value throws IllegalArgumentException.
        switch(type)
        {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private String describeItem(AudioItem item)
    {
        int length;
        String message = "";

        // Example: title "Song" with album "A", empty artist and year "1999" gives "Song (A,
        // 1999)"; a URL item then gets a space and its URI. An item without a title yields just
        // its URI, and the result is always wrapped in the listening_to text.
        if(item!=null)
        {
            String title = item.title;
            if(title!=null && title.length() > 0)
            {
                // Fill in the comma-separated personnel list.

                String composer = item.album;
                String performer = item.artist;
                String producer = item.year;

                boolean hasComposer = composer!=null && composer.length()>0;
                boolean hasPerformer = performer!=null && performer.length()>0;
                boolean hasProducer = producer!=null && producer.length()>0;

                // Non-empty parts are joined with ", " inside one pair of parentheses, in the
                // order album, artist, year.
                if(hasComposer || hasPerformer || hasProducer)
                {
                    title += " (";

                    if(hasComposer)
                    {
                        title += composer;

                        if(hasPerformer)
                            title += ", " + performer;

                        if(hasProducer)
                            title += ", " + producer;
                    }
                    else
                    {
                        if(hasPerformer)
                        {
                            title += performer;

                            if(hasProducer)
                                title += ", " + producer;
                        }
                        else
                        {
                            if(hasProducer)
                                title += producer;
                        }
                    }

                    title += ")";
                }

                length = title.length();

                // Non-empty title and URL item: the URI follows after a space.
                if(item.isUrl())
                {
                    message += title;
                    if(length > 0)
                        message += " ";

                    message += item.uri;
                }
                else
                {
                    message += title;
                }
            }
            else
            {
                // No title: only a non-empty URI is used, otherwise the message stays empty.
                String uri = item.uri;

                if(uri!=null && uri.length() > 0)
                {
                    message += item.uri;
                }
            }
        }

        // Always formatted, even for a null item or an empty message.
        String msgTemplate = getString(R.string.listening_to, message);

        return msgTemplate;
    }

    /**
     * Handles taps on the player controls.
     *
     * @param view View
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        // Clicks on views without a case here are ignored.
        switch (view.getId())
        {
            case R.id.play:
                if(audioService!=null)
                {
                    // The current playlist goes to the service first, then playback starts at its
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);

                    intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

                break;

            case R.id.pause:
                if(audioService!=null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;

            case R.id.stop:
                if(audioService!=null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;

            case R.id.prev:

                // When the service is playing this playlist it moves the track itself; otherwise
                // only the local selection moves and the list is redrawn to show it.
                if(isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if(currentPlaylist!=null)
                    {
                        // Moves only the list's selection; nothing is sent to the service.
                        currentPlaylist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter!=null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }

                break;

            case R.id.next:
                if(isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if(currentPlaylist!=null)
                    {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter!=null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }

                break;

            case R.id.indicator_shuffle:

                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getShuffleMode
                // reports, and shows a toast with the new state.
                if(getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;

            case R.id.indicator_repeat:

                // Each tap advances the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF;
                // without a playlist it starts from OFF.
                switch(currentPlaylist!=null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));

                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));

                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));

                        break;

                    default:
                        break;
                }

                break;
        }
    }

    private void showRefreshing()
    {
        // Expanding the refresh item's action view shows its progress; the pending flag is cleared
        // because the request has been served.
        if(refreshMenuItem != null)
        {
            // Show the refresh progress on the menu item.

            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
        {
            // If this is the first refresh, then the menu item might not be ready. So save the request so
            // onCreateOptionsMenu can start the progress animation when the action item is ready.

            startProgressPending = true;
        }
    }

    private void hideRefreshing()
    {
        if(refreshMenuItem != null)
        {
            // Restore the refresh menu item.

            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared in both cases so a later onCreateOptionsMenu does not restart the animation.
        startProgressPending = false;
    }

    /**
     * Updates the track title, the time and the play/pause buttons from the service, if it is playing this playlist.
     */
    private void updatePlaybackUi()
    {
        // Nothing is updated while the service is playing another playlist, so this list's
        // controls do not show that playback.
        if(audioService==null || !isPlayingThisPlaylist())
            return;

        if(audioService.isActive())
        {
            // The title is read from the service only when the view reference was cleared, as
            // onStop and playTrack do.
            if(trackTitleView==null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getPosition();

            // A position of -1 means unknown and is shown as "0:00".
            if(currentPosition != -1)
            {
                setTimeText(formatTime(currentPosition));
            }
            else
            {
                setTimeText("0:00");
            }

            if(audioService.isPlaying() && timeCurrentView != null)
            {
                // Existing callbacks are removed first so that repeated calls keep a single
                // once-a-second update chain.
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            setTimeText("0:00");
        }

        // The play and pause buttons are updated even when the service is not active.
        updateControls(audioService.isPlaying());
    }

    /**
     * Ask Playlist Manager to load the saved playlist.
     *
     * @param maxAgeMillis Maximum age of the saved playlist in milliseconds.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
        // receiver request an expansion.
        Intent playlistIntent = new Intent("com.mivorio.dev483435.app1047550.Radio264567.PlaylistManager.action.LOAD",
                null, this, Radio264567_PlaylistManager.class);

        playlistIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME",
                "Radio264567_playlist.json");
        // The max age is sent in milliseconds as a long; MILLISECS_PER_DAY widens from int.
        playlistIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("com.mivorio.dev483435.app1047550.Radio264567.PlaylistManager.action.SAVE",
                null, this, Radio264567_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME",
                "Radio264567_playlist.json");

        // The playlist is handed over through the manager's static field before the service
        // starts, because only the file name travels in the intent.
        Radio264567_PlaylistManager.setLastPlaylist(currentPlaylist);

        startService(playlistIntent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track selected when the
     * service is playing the same playlist.
     *
     * @param loadedPlaylist The playlist that was loaded or expanded.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // With no service playlist the loaded one is handed over directly. Otherwise its track
        // index is aligned with the service first, and a service playing some other playlist is
        // left unchanged.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();

                // Example: the service is on index 3 but its item there no longer matches the
                // service's current item. The current item is then searched in the loaded
                // playlist, first as an item and then by URI, and the index found (say 5) is
                // selected.
                if (!servicePlaylist.isEqualTo((Object) currentPlaylist))
                {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;

                    // Select the track the service is playing in the loaded playlist.

                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item still matches what the
                    // service reports as current.
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            serviceIndex = loadedPlaylist.indexOf(serviceItem);

                            // If the item was not found, try to find it by its URI.

                            if (serviceIndex == -1)
                                serviceIndex = loadedPlaylist.indexOfUri(serviceItem.uri);
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }

                    // An index of -1, or one out of range in the loaded playlist, leaves its
                    // selection unchanged.
                    if (loadedPlaylist.isValidIndex(serviceIndex))
                        loadedPlaylist.setCurrentIndex(serviceIndex);
                }

                // The loaded playlist takes the service's playback state so the rows show the same
                // state.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * 24*60*60*1000 = 86,400,000, well below the int limit of about 2.1 billion.
     */
    private static final int MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    private void updateControls(boolean isPlaying)
    {
        // Shows pause only when the service plays this playlist; playback of another playlist
        // shows play here.
        if(isPlaying && isPlayingThisPlaylist())
            isPlaying = true;
        else
            isPlaying = false;

        // Looked up lazily so the method works before onCreate has stored the button fields.
        if(playButton==null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton!=null)
        {
            if(isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton==null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton!=null)
        {
            if(isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message)
    {
        if(message!=null && message.length()>0)
        {
            // One toast is reused, so quick successive messages replace its text rather than queue
            // behind each other.
            if(toast==null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast!=null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static String formatTime(int position)
    {
        // Converts a service position into display text such as "0:00".
        return TimeFormatter.format(position);
    }

    /**
     * Looked up only when a Stopped broadcast arrives and cleared in onStop, so it is often null;
     * the updates then use timeCurrentView.
     */
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView timeCurrentView;

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
	        // With no service the chain stops, because nothing reposts it.
	        if(audioService==null)
		        return;

            // The runnable reposts itself on whichever view exists, once a second, only while the
            // service reports playing; pause or stop ends the chain.
            if(seekBar!=null)
            {
                int currentPosition = audioService.getPosition();

                if(currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setTimeText(formatTime(currentPosition));
                }
                else
                {
                    seekBar.setProgress(currentPosition);
                    setTimeText("0:00");
                }

                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(Radio264567.this.progressUpdater, 1000);
                }
            }
            else
            {
                int currentPosition = audioService.getPosition();

                if(currentPosition != -1)
                {
                    setTimeText(formatTime(currentPosition));
                }
                else
                {
                    setTimeText("0:00");
                }

                if(audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(Radio264567.this.progressUpdater, 1000);
                }
            }
        }
    };

    private void setTimeText(String timeStampText)
    {
        // Looked up lazily because it is needed before and after the controls stub is inflated.
        if(timeCurrentView==null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if(timeCurrentView!=null)
        {
            timeCurrentView.setText(timeStampText);
        }
    }

    private String statusText;
	private TextView trackTitleView;

    private void setTrackTitle(String titleText)
    {
        // The text is kept even when the view cannot be found, so onSaveInstanceState saves it and
        // onCreate restores it.
        statusText = titleText;

        // A cleared reference forces a fresh lookup and also tells updatePlaybackUi to refresh the
        // title from the service.
        if(trackTitleView==null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if(trackTitleView!=null)
        {
            trackTitleView.setText(titleText);
        }
    }

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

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
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}


    /**
     * Receives broadcasts from the {@link AudioCacheService}; nothing is done with them here.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Updates the player controls on state changes from the {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored while the service is playing a different playlist.
            if (!isPlayingThisPlaylist())
            {
                return;
            }


            if ("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action))
            {
                String stateAsString = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");

                intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold an exact constant name; a missing extra or
                // an unknown name throws, ending this receiver call.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf
                        (stateAsString);

                switch (state)
                {
                    // Preparing shows the new title and the pause button, stops any blinking and
                    // resets the time to "0:00" before playback begins.
                    case Preparing:

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);

                        // The time view is forced visible because the blinking may have stopped
                        // while it was hidden.
                        if (blinkController != null && timeCurrentView != null)
                        {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        break;

                    // Playing refreshes the full UI, which also restarts the once-a-second
                    // progress updates.
                    case Playing:

                        updatePlaybackUi();
                        updateControls(true);

                        if (blinkController != null && timeCurrentView != null)
                        {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows play and starts the blinking time display; the Playing,
                    // Preparing and Stopped branches stop it again.
                    case Paused:
                        updateControls(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;

                    case Stopped:

                        // The seek bar is looked up here, after the service stops, and reset to 0.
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

                        if (blinkController != null && timeCurrentView != null)
                        {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared after a stop unless it already shows the "no track"
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so the rows show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position defaults to 0 when the extra is missing, and is shown both on the
                // seek bar and as text.
                if (seekBar != null)
                {
                    // Update the seekbar progresss.

                    int seekPosition = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    // Update the time text.

                    setTimeText(formatTime(seekPosition));
                }
                else
                {
                    // Update the time text.

                    int seekPosition = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);

                    setTimeText(formatTime(seekPosition));
                }
            }
            else if ("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows "no track". A non-empty text arriving while the
                // service is stopped is blanked, unless the title already shows "no track".
                if (message == null || message.length() == 0)
                {
                    message = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getState();

                        if (state == AudioService.PlaybackState.Stopped && statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            message = "";
                        }
                    }
                }

                setTrackTitle(message);
            }
            else if ("com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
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
     * Receives messages from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // PLAYLIST_LOADED adopts the manager's playlist, syncs it with the service, rebinds
            // the list, saves it and refreshes the controls.
            if ("com.mivorio.dev483435.app1047550.Radio264567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Update the service too if it has no playlist or is using the current one.

                boolean updateService = audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist()
                        .isSamePlaylist(currentPlaylist));

                // Repeat is forced to OFF. The shuffle mode is read while the old playlist is
                // still current, so the loaded playlist inherits the old mode, the service's mode,
                // or SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio264567_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Order matters: the service's index and state are copied into the loaded
                    // playlist before bindAdapter may start autoplay and before savePlaylist
                    // writes it.
                    syncServicePlaylist(currentPlaylist);

                    bindAdapter();

                    savePlaylist();

                    // updateService was computed before currentPlaylist was replaced: the service
                    // had no playlist or matched the old one.
                    if (updateService)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if(audioService!=null)
                    {
                        if(isPlayingThisPlaylist())
                        {
                            if(audioService.getState()==AudioService.PlaybackState.Paused)
                            {
                                if(blinkController!=null)
                                {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev483435.app1047550.Radio264567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved copy the playlist is rebuilt from its sources; the
                // expansion answers with PLAYLIST_EXPANDED or an ERROR status.
                requestPlaylistExpand();
            }
            else if ("com.mivorio.dev483435.app1047550.Radio264567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, except that no save is requested here, because the
                // expansion was asked to save, and the refresh animation is stopped at the end.
                boolean updateService = audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist()
                        .isSamePlaylist(currentPlaylist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio264567_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    bindAdapter();

                    if (updateService)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }

                // Stopped even when no playlist came back, so the animation cannot run forever.
                hideRefreshing();
            }
            else if ("com.mivorio.dev483435.app1047550.Radio264567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev483435.app1047550.Radio264567.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws when the status name is not a PlaylistStatus constant; a
                    // missing status is ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        // Only expansion errors need a visible change, because only expansion
                        // shows the refresh animation.
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items up to date with the cached files and the service.
     */
    final class CacheUpdateTask extends AsyncTask
    {

        /**
         * Set by cacheConnection, but the work below reads the outer activity's fields directly,
         * on the background thread.
         */
        Radio264567 radio;

        @Override
        protected Object doInBackground(Object... params)
        {
            // Becomes true when any item's flag or state is written, so the list is redrawn only
            // when something changed.
            boolean changed = false;

	        if (currentPlaylist != null && audioCacheService != null)
            {
                // Read once per run, so a settings change during the loop is seen on the next run.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                AudioService service = audioService;
                if (service != null)
                {
                    boolean isServicePlaylist = currentPlaylist.isSamePlaylist(service.getPlaylist());

                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem servicePlaylistItem = (isServicePlaylist) ? service.getCurrentItem()
                            : AudioItem.empty();

                    int itemCount = currentPlaylist.size();

                    for (int i = 0; i < itemCount; i++)
                    {
                        // Checked before each item so a cancel from onStop ends the loop quickly.
                        if(isCancelled())
                            break;

                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null)
                        {
                            String audioItemUri = audioItem.uri;
                            // Computed for every item, because the service state is applied even
                            // to items without a complete cache entry.
                            boolean isServiceItem = audioItem.isSameAs(servicePlaylistItem);

                            // Only items with a complete cache entry have their flags and states
                            // reconciled with the files.
                            if (audioCacheService.isComplete(audioItemUri))
                            {
                                boolean audioItemIsCur = isServiceItem;

                                CacheItem cacheItem = audioCacheService.getItem(audioItemUri);

                                if (cacheItem.cached)
                                {
                                    boolean fileOk = true;

                                    // The file counts as missing when caching is disabled, the
                                    // entry has no file name, or the file does not exist; with
                                    // caching disabled every cached flag is therefore cleared.
                                    if(!cachingEnabled || audioCacheService==null || cacheItem.fileName==null ||
                                            cacheItem.fileName.length()<=0 || !new File(audioCacheService.getFilePath(cacheItem
                                            .fileName)).exists())
                                    {
                                        fileOk = false;
                                    }

                                    if(!fileOk)
                                    {
                                        // The cached file is gone, so drop the reference.

                                        audioCacheService.setFlag(audioItemUri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // A finished download: mark it available if the file exists, else reset it.

                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileOk = true;

                                        if(!cachingEnabled || audioCacheService==null || cacheItem.fileName==null ||
                                                cacheItem.fileName.length()<=0 || !new File(audioCacheService.getFilePath(cacheItem
                                                .fileName)).exists())
                                        {
                                            fileOk = false;
                                        }

                                        if (fileOk)
                                        {
                                            audioCacheService.setFlag(audioItemUri, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setStatus(audioItemUri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // Resume queued downloads, and stop items marked as playing that are not playing.

                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // Queued downloads resume only with auto-download on, and only for
                                // downloadable items that are not live streams.
                                if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if (cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING)
                                {
                                    // Any row marked as playing or streaming that is not the
                                    // service's current item is set to STOPPED.
                                    if (!isServicePlaylist || !audioItemIsCur)
                                    {
                                        audioCacheService.setStatus(audioItemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update the state of the playing track based on the current service state.

                            if (isServicePlaylist && isServiceItem)
                            {
                                // The service's current item gets STREAMING or PLAYING while it
                                // plays and PAUSED while paused; a stopped service leaves its
                                // state as it is.
                                if (service.isPlaying())
                                {
                                    if (service.isStreaming())
                                        audioCacheService.setStatus(audioItemUri, CacheItem.CacheState.STREAMING);
                                    else
                                        audioCacheService.setStatus(audioItemUri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (service.isPaused())
                                {
                                    audioCacheService.setStatus(audioItemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service: only check the cached files.

                    int itemCount = currentPlaylist.size();

                    // Without a bound audio service only the cached files are checked; no playback
                    // states are changed.
                    for (int i = 0; i < itemCount; i++)
                    {
                        if(isCancelled())
                            break;

                        AudioItem audioItem = currentPlaylist.getItem(i);

                        if (audioItem != null)
                        {
                            String audioItemUri = audioItem.uri;

                            // The same file checks as above, item by item, skipping entries that
                            // are not complete.
                            if (audioCacheService.isComplete(audioItemUri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(audioItemUri);

                                if (cacheItem.cached)
                                {
                                    boolean fileOk = true;

                                    if(!cachingEnabled || audioCacheService==null || cacheItem.fileName==null ||
                                            cacheItem.fileName.length()<=0 || !new File(audioCacheService.getFilePath(cacheItem
                                            .fileName)).exists())
                                    {
                                        fileOk = false;
                                    }

                                    if (!fileOk)
                                    {
                                        // The cached file is gone, so drop the reference.

                                        audioCacheService.setFlag(audioItemUri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // A finished download: mark it available if the file exists, else reset it.

                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileOk = true;

                                        if(!cachingEnabled || audioCacheService==null || cacheItem.fileName==null ||
                                                cacheItem.fileName.length()<=0 || !new File(audioCacheService.getFilePath(cacheItem
                                                .fileName)).exists())
                                        {
                                            fileOk = false;
                                        }

                                        if (fileOk)
                                        {
                                            audioCacheService.setFlag(audioItemUri, true);
                                        }
                                        else
                                        {
                                            audioCacheService.setStatus(audioItemUri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (currentPlaylist != null)
            {

            }

            // The flag is boxed because this raw AsyncTask passes Object to onPostExecute.
            return new Boolean(changed);
        }


        @Override
        protected void onCancelled()
        {
        }


        @Override
        protected void onPostExecute(Object changed)
        {
            // The adapter is refreshed on the main thread, and only when something changed and the
            // task was not cancelled.
            if(!isCancelled() && (Boolean) changed)
            {
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
