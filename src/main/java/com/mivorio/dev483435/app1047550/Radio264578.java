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

public class Radio264578 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * True while the track-info dialog (id 2) is meant to be up: set when a fetch result is shown,
     * cleared by its OK button or by cancel. It is saved with the instance state, and onCreate
     * then reloads an expandable playlist with a max age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated by onCreateDialog(2); onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset from its scrollview. Null until that dialog has
     * been created.
     */
    private View trackInfoView;
    /**
     * Texts shown by the track-info dialog, written by setShoutcastTrackInfo for live streams or
     * by the TrackInfoCallback for other tracks, and carried across recreation through the
     * instance state. A null or empty value hides the matching heading, rule line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scrollview; reset to 0 whenever new info is shown and
     * reapplied by onPrepareDialog, so a recreated dialog returns to the saved offset.
     */
    int trackInfoScrollY;
    /**
     * Uri of the last live stream whose info fetch came back null or empty; isNewTrackHtml
     * compares against it so such a stream is not fetched again. Declared volatile so a write from
     * the fetch callback is seen by whichever thread reads it next.
     */
    volatile String lastHtml;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getIconResId, and it is then passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    private static boolean initialFlag = true;
    /**
     * Static, so every instance of this activity asks the same checker; isParentReachable queries
     * it with the key "material".
     */
    private static ParentReachabilityChecker sharedMenuState = new ParentReachabilityChecker();
    /**
     * Built during construction on the main thread, so the runnables that the metadata callbacks
     * post to it run on the UI thread, where dialogs are shown and removed.
     */
    private final Handler handler = new Handler();
    private String statusText;
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarColorAlt = 0xDFFFFFFF;
    private int swatchColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
     * onServiceConnected and updatePlaylistView first has both playlist and service consumes it
     * and sets it back to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * True only for a fresh launch (no saved state) that did not come from the notification; track
     * 0 is then started once if the service is idle, after which the flag is cleared.
     */
    private boolean autoPlayOnStart;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * serviceBinding is true from bindService until onStop, and playTrackAt also sets it when it
     * rebinds. Either flag being set makes onStop unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Same pairing as the audio-service flags, for the cache-service binding made in onStart.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Task started on each cache-service connection to reconcile cache states with files and
     * playback; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Feature switches: each gates both the context-menu entry in onCreateContextMenu and its
     * handling in onContextItemSelected. The ringtone entry additionally needs hasPhone().
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareMenuEnabled decides in onCreateOptionsMenu whether the toolbar share item is pinned
     * with an icon or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the playlist is built by Radio264578_PlaylistManager (load, expand, save) instead of
     * straight from resources; saved in the instance state and consulted in onCreate, onRestart
     * and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Item whose info the progress dialog (id 3) is waiting for. The context menu sets it before
     * showDialog(3), onPrepareDialog starts the fetch from it, and results or cancel clear it.
     * Saved as "GettingTrackInfo" so onCreate can tell a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch task; the progress dialog's cancel listener and onDestroy cancel
     * it, and each result path sets it back to null.
     */
    BackgroundTask currentTask;
    private Toast toast = null;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean configChanging;

    /**
     * Refresh item of the options menu, or null while the menu is not built or when refresh was
     * removed because needRefresh was false.
     */
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was asked for while refreshItem was still null, so
     * onCreateOptionsMenu starts it once the item exists; also saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Blink phase: the blinker shows the time view when true and hides it when false, flipping the
     * value on every tick.
     */
    private boolean timeVisible = false;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * Carries a pending sound request across the permission dialogs, the system write-settings
     * screen and the permission result: the code is the context-menu group (1 ringtone, 2
     * notification, 3 alarm) and the argument is the track index. -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingArgument = -1;

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return sharedMenuState.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264578_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, saved state
     * is read before the playlist decision because showingTrackInfo and pendingItem change the max
     * age, and the intent extras are read before autoPlayOnStart is computed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are registered and unregistered through this instance in onStart and
        // onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264578_activity_title);

        // Replaces the music_controls stub with the radio control bar; if the stub is missing, the
        // layout is left as it is.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so ViewStub.inflate does not assign a new id and the inflated
            // bar keeps the id from its own layout.
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            // Hides the stub if inflation yielded no view.
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only while still null and all route clicks to onClick;
        // updatePlayPauseButtons repeats the same lazy lookup.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still at its -1 default.
        if (accentColor == -1) {
            accentColor = AppInfo.getIconResId(this);
        }

        boolean gettingInfo = false;
        // Restores what onSaveInstanceState wrote; the keys must match that method exactly, and
        // missing keys give false, null or the stated default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means an info fetch was interrupted; gettingInfo then forces a
            // fresh playlist load below.
            if (pendingItem != null) gettingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle both shows the text and stores it back in statusText.
            if (statusText != null) setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // Example: an AutoPlayTrack extra of 2 makes track 2 start once service and playlist
            // are ready; fromNotification suppresses the launch autoplay.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true; a relaunch from the notification,
        // or any recreation with saved state, gives false, so playback is not restarted.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // The playlist is decided here only while the manager service is neither loading nor
        // expanding; otherwise its pending result arrives later through PlaylistManagerReceiver.
        if (!Radio264578_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264578_track_types,
                    R.array.Radio264578_track_files);

            // Expandable playlists keep the refresh menu item and are loaded by the manager from
            // the saved JSON file; its broadcast then sets playlist.
            if (playlistExpandable) {
                needRefresh = true;
                // reload at once while track info is shown or pending, else accept a playlist up to a day old
                loadPlaylist(showingTrackInfo || gettingInfo ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with repeat off and the current shuffle mode, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same id string, so both ways of building produce the
                // same playlist id.
                builder.id = "Radio264578/radio_playlist_1047550_483435_264578";
                builder = builder.addTracks(this,
                        R.array.Radio264578_track_files,
                        R.array.Radio264578_track_titles,
                        R.array.Radio264578_track_descriptions,
                        R.array.Radio264578_track_types);
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                // playlist is still null here and the service is not bound yet, so getShuffleMode
                // yields SEQUENTIAL.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updatePlaylistView();
            }
        } else {
            // Manager already busy: a fresh launch recomputes expandability, a recreated activity
            // keeps the value restored from the bundle. playlist stays null until a manager
            // broadcast sets it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264578_track_types,
                        R.array.Radio264578_track_files);
                needRefresh = playlistExpandable;
            }
            // The menu does not exist yet, so this only sets refreshPending and
            // onCreateOptionsMenu starts the progress later.
            if (Radio264578_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyControlColors for the toolbar theme's text color.
        applyControlColors(-1);
    }

    // pickColor == -1 takes the color from the toolbar theme
    private void applyControlColors(int pickColor) {
        // Picks the control color from pickColor or from the toolbar theme's text color, derives
        // toolbarColorAlt from the theme's tint, then tints the play, pause and stop icons and
        // colors the title and time texts. With pickColor -1 and no toolbar theme (id 0), the
        // previous toolbarColor is kept.
        if (pickColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            toolbarColor = pickColor;
        }
        // toolbarColorAlt falls back to toolbarColor when there is no toolbar theme.
        toolbarColorAlt = toolbarColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarColorAlt = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarThemeId), toolbarColor);
        }
        // Each view is optional and skipped when the layout lacks it. SRC_IN keeps each icon's
        // shape and replaces its color.
        ImageView playDrawableView = (ImageView) findViewById(R.id.play);
        if (playDrawableView != null) {
            playDrawableView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseDrawableView = (ImageView) findViewById(R.id.pause);
        if (pauseDrawableView != null) {
            pauseDrawableView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(toolbarColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(toolbarColor);
        }
        ImageView stopDrawableView = (ImageView) findViewById(R.id.stop);
        if (stopDrawableView != null) {
            stopDrawableView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 leaves the controls background alone; the text color still goes to
     * applyControlColors, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(this.swatchColor);
        }
        applyControlColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventCategory() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Pairs with onStop: each bind and registration here is undone there, and the null checks on
     * the receivers keep a repeated onStart from registering duplicates.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start, so a preference changed elsewhere applies on return.
        sourceType = PodcastPreferences.getPlayerType(this);

        // serviceBinding keeps onStart from calling bindService again while a bind is pending.
        // onStop unbinds and clears both flags, also while a bind is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.START", null, this, AudioService.class);
            // The player-type extra 3 matches the value assigned to audioService.playerType
            // throughout this class.
            serviceIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding follows the same flag rule as the audio-service binding above.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receives state, now-playing text, position, track-change and error broadcasts from the
        // audio service; AudioServiceReceiver acts on them only while the service plays this
        // playlist.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev483435.app1047550.Radio264578.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev483435.app1047550.Radio264578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev483435.app1047550.Radio264578.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev483435.app1047550.Radio264578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev483435.app1047550.Radio264578.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Before the first connection audioService is null and this does nothing; on later starts
        // it refreshes the bar from the service reference kept since the last connection.
        updatePlayerState();
    }

    /**
     * Only expandable playlists react: an EXPANDED status starts a new expansion and SAVED a load
     * accepting a file up to 24 hours old (24*60*60*1000 = 86,400,000 ms); other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio264578_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    private int rotation = -1;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Persists the list scroll position and player state each time the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        configChanging = false;
    }

    /**
     * Loads the delayed ad into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saving is skipped while the manager is already saving or expanding.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Radio264578_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interruption lets CacheSyncTask's loops end early through isCancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService also drops a bind that has not connected yet, so both flags are cleared
        // together and the next onStart binds afresh.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        // Receivers are nulled after unregistering so onStart's null checks register them again.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the title view makes the next updatePlayerState look it up and write the
        // now-playing text again.
        trackTitleView = null;
        // With seekBar null, progressUpdater uses its time-view branch.
        seekBar = null;
        stopBlinking();
        if (currentTimeView != null) {
            // Ends a pending progress loop posted on the time view.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Collapses any refresh progress and clears refreshPending.
        hideRefreshProgress();
    }

    /**
     * Cancels an unfinished info fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; the base class's
     * retained object is returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here must match the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch runs, so its presence on restore signals an interrupted
        // fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog view only while it shows; otherwise no scroll
        // key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * On connect: takes the service, syncs the control bar, reconciles the two playlists, then
     * performs at most one pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder carries a reference to the service, read through serviceRef.
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            hasTimeDisplay();
            updatePlayerState();

            // A paused service on this playlist makes the time view blink.
            if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciliation needs both a local playlist and the service. If the service holds a
            // non-empty playlist for which isSamePlaylist holds, its copy is adopted so its
            // current index and state win; if it holds none or an empty one, ours is handed over;
            // a different non-empty playlist is left playing.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setUseCache(usesAudioCache());
                        usesAudioCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setUseCache(usesAudioCache());
                }
                usesAudioCache();

                // Autoplay starts only when the service is stopped, or paused on another playlist.
                // Example: autoPlayIndex 3 while the service is paused on this playlist plays
                // nothing, yet the index and autoPlayOnStart are still cleared, so a later
                // reconnect cannot replay it.
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // Without an explicit index, a fresh launch starts track 0 under the same
                // stopped-or-paused rule.
                if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at its cache file, starts loading this activity's
     * cache list and launches a new CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoad("Radio264578_cache.dat");
            // Each connection replaces cacheTask with a new run; onStop cancels only the latest.
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio264578.this;
            cacheTask.execute();
            usesAudioCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
            usesAudioCache();
        }
    };

    /**
     * Each tick flips the time view between visible and invisible; stopBlinking stops the timer
     * and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Shows the elapsed time (and the seek bar position if one was found) from the service, then
     * reposts itself every 1000 ms while the service plays, so the loop ends by itself after pause
     * or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPosition = audioService.getPosition();
                    // A position of -1 from the service is shown as "0:00".
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        setTimeText(formatTime(curPosition));
                    } else {
                        seekBar.setProgress(curPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // While seekBar is null the time view shows the text and also carries the
                    // repost; updatePlayerState and onStop post and remove the runnable on this
                    // same view.
                    hasTimeDisplay();
                    int curPosition = audioService.getPosition();
                    if (curPosition != -1) {
                        setTimeText(formatTime(curPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it as
     * Radio264578_playlist.json, then shows refresh progress. PlaylistManagerReceiver hides the
     * progress again on PLAYLIST_EXPANDED or on an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev483435.app1047550.Radio264578.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264578_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio264578/radio_playlist_1047550_483435_264578";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The manager receives an empty playlist carrying id, modes and owner class through its
        // static setter before the intent is started.
        Radio264578_PlaylistManager.setCurrentPlaylist(builder.build());
        loadIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264578_track_files);
        loadIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264578_track_titles);
        loadIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264578_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264578_track_types);
        loadIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264578_playlist.json");
        loadIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefreshProgress();
    }

    private void updatePlaylistView() {
        if (recyclerView == null) return;
        // The adapter is created once with this activity as click and context-menu listener; later
        // calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264578));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the listIndex written by saveListState, 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        // Same autoplay rule as onServiceConnected; it runs in whichever of the two first has both
        // playlist and service. With nothing to autoplay it returns early and leaves the flags as
        // they are.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }
            }
            // Reached after either autoplay branch, so both triggers are spent.
            autoPlayOnStart = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrackAt(position);
        getEventCategory();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current in the local playlist, then asks the service to play it. Nothing is
     * sent unless the adapter yields an item at that position and a service reference exists.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem startItem = null;
        if (adapter != null) {
            startItem = (AudioItem)adapter.getItem(position);
        }

        if (startItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Playback started from the list does not use the cache.
            audioService.setUseCache(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio264578.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes updatePlayerState write the new now-playing text.
            trackTitleView = null;
            // If the service had disconnected, the same play intent is used to bind again;
            // updatePlayerState then runs from onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerState();
        }
    }

    /**
     * Mode settings live in a named preferences file, separate from the activity-private one
     * holding the list position.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev483435.app1047550.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, persists its name under REPEAT_MODE
     * with a synchronous commit, and toasts only a non-empty message; the menu passes null for a
     * silent change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, then persists its name under PLAYLIST_MODE. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;

        Playlist currentAudioPlaylist = null;
        if (audioService != null) currentAudioPlaylist = audioService.getPlaylist();

        if (currentAudioPlaylist != null) {
            currentAudioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Precedence: the local playlist's mode, else the service's, else SEQUENTIAL. Example: in
     * onCreate, before binding and loading, both are null and SEQUENTIAL is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row as listIndex, plus the playlist's player state and current
     * index, in the activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible such as in an empty list, is stored as 0.
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", first);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Builds the menu: share pinned or removed per shareMenuEnabled, refresh kept only when
     * needRefresh, and progress requested earlier started now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The final result comes from the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true; everything else, including the shuffle items, also reaches the
     * base class through the final or.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        switch (item.getItemId()) {
            // This screen answers the go-to-current-track item with the no-current-track toast in
            // every case.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // Saves the list position before the rebuild so updatePlaylistView can scroll back to
            // it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventCategory();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            // Repeat items act only when a playlist exists; otherwise they fall through to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            // Share text comes from the service's now-playing text when it is active (the no-track
            // placeholder is skipped), plus the item's uri for URL items; otherwise from the local
            // current item via buildShareText; otherwise from the app name. Example: now-playing
            // "Song" on a URL item gives the listening_to text for "Song", a space, then the uri.
            case R.id.share:
                String trackTitle = "";
                if (audioService != null && audioService.isActive()) {
                    String actualTitle = audioService.getNowPlayingText();
                    if (actualTitle != null && actualTitle.length() > 0 && !actualTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, actualTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (trackTitle.length() > 0) trackTitle += " ";
                        trackTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackTitle = buildShareText(playlist.getCurrentItem());
                }
                String shareText = trackTitle.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : trackTitle;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                processed = true;
                break;
            // Shuffle items change the mode silently and still pass the item on to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            // Stop is sent only when a service reference exists.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio264578.this, audioService.getClass()));
                }
                processed = true;
                break;
            default:
                processed = false;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and isSamePlaylist holds for the service's playlist; most UI
     * updates depend on it.
     */
    private boolean isServicePlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu with the track position as every item's id, so
     * onContextItemSelected reads the track index back from getItemId; the group id picks the
     * action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share). An invalid position leaves
     * the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone
            if (ringtoneEnabled && hasPhone()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            // Notification sound
            if (notificationEnabled) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            // Alarm sound
            if (alarmEnabled) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            // Share
            if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the track index. An item id of -1 and
     * unknown groups go to the base class; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // group 6 shows the track info
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean before_rebuild = false;
                switch (groupId) {
                    // Sound groups 1 to 3: with write-settings access the storage check follows at
                    // once; without it the user is first sent to grant it, and the request resumes
                    // in onActivityResult.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(1, itemId);
                                break;
                            }
                            requestWriteSettings(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(2, itemId);
                                break;
                            }
                            requestWriteSettings(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                checkStoragePermission(3, itemId);
                                break;
                            }
                            requestWriteSettings(3, itemId);
                        }
                        break;
                    // Sharing needs both a playlist and the item; either missing shows an error
                    // toast instead.
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String shareText = buildShareText(audioItem);
                                    String text = shareText.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : shareText;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Download then play: builds a play intent for the track with playlist id,
                    // manager prefix, title and a pending reload of the saved playlist, wraps it
                    // in a PendingIntent and gives it to the cache service directly or through a
                    // DOWNLOAD intent with autoplay on. Only downloadable items that are not live
                    // streams qualify.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Fresh ids give each PendingIntent its own request code, since
                                // PendingIntents whose intents differ only in extras are otherwise
                                // matched as the same one.
                                int requestCode = IdGenerator.nextId();
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.PLAY", null,
                                        Radio264578.this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio264578_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio264578_PlaylistManager.createLoadIntent(Radio264578.this,
                                        "Radio264578_playlist.json");
                                playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(Radio264578.this, IdGenerator.nextId(),
                                                loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(
                                        Radio264578.this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null,
                                                Radio264578.this.getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheIntent);
                                    }
                                    getEventCategory();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Download only: same eligibility as above; without the bound cache service it
                    // goes through a DOWNLOAD intent with autoplay off.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the chosen track.
                    case 14:
                        playTrackAt(itemId);
                        getEventCategory();
                        getActivityTitleForAnalytics();
                        break;
                    case 15:
                        playTrackAt(itemId);
                        getEventCategory();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop apply only when the chosen item is the current track of the
                    // playlist the service is playing.
                    case 16:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setUseCache(false);
                            startService(new Intent(audioService.getPauseAction(), null, Radio264578.this, audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setUseCache(false);
                            startService(new Intent(audioService.getStopAction(), null, Radio264578.this, audioService.getClass()));
                        }
                        break;
                    // Rewind: the service's current track seeks to 0 and its stored cache progress
                    // resets; for any other track only the cache progress is reset, which needs
                    // the cache service. The list is redrawn only when one of these ran.
                    case 18:
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setUseCache(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                }
                                before_rebuild = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                before_rebuild = true;
                            }
                            if (before_rebuild) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when it is not bound.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCache(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Group 6: stores the item and shows the progress dialog; onPrepareDialog starts
                // the actual fetch.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then applies it at once if storage permission is held; otherwise asks
     * for it, after a rationale dialog when the system suggests one, and the answer arrives in
     * onRequestPermissionsResult under the same code. Declining or cancelling the rationale clears
     * the pending request.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingArgument = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingArgument = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode (1 to 3) as the permission
                                        // request code so onRequestPermissionsResult can map it
                                        // back to a sound type.
                                        ActivityCompat.requestPermissions(Radio264578.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingArgument = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingArgument = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission already held: the sound is applied now and the pending request cleared.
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
        pendingRequestCode = -1;
        pendingArgument = -1;
    }

    /**
     * One listener serves both buttons; its which argument tells positive from negative.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Codes 1 to 3 are the sound requests, and only the first grant result is checked. Example:
     * code 2 granted sets track pendingArgument as the notification sound. The pending fields are
     * cleared afterwards in every case, including denials and codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingArgument, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingArgument, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingArgument, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingArgument = -1;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50 and keeps
     * the pending request, which onActivityResult continues; cancel or back clear it.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingArgument = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingArgument = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev483435.app1047550"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingArgument = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingArgument = -1;
                    }
                });
    }

    /**
     * Before API 23 write-settings access needs no runtime grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private ActionDialogHelper pendingLoader;

    /**
     * True for a non-null uri other than lastHtml. Example: with lastHtml null, uri U gives true;
     * after a fetch for U returned nothing, lastHtml is U and the next check for U gives false.
     */
    private boolean isNewTrackHtml(String checkHtml) {
        return checkHtml != null && !checkHtml.equals(lastHtml);
    }

    /**
     * Called from fetch callbacks; it clears the task state at once and posts the dialog switch to
     * the UI thread: progress dialog removed, info texts filled, scroll reset, info dialog shown.
     */
    void showShoutcastInfo(final AudioItem pendingItem, final ShoutcastInfo shoutcastInfo) {
        currentTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismiss, so dialog 3 is rebuilt and prepared afresh
                    // on its next showDialog.
                    removeDialog(3);
                    setShoutcastTrackInfo(pendingItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Creates the managed dialogs: 2 is the info dialog around trackInfoView, 3 the indeterminate
     * progress dialog shown while info is fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up its
                // child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(
                            DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item;
                        // with no task running it only closes.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown; for dialog 3 the fetch
     * for pendingItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows heading, rule line and text together when its value
                // is non-empty, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text is laid out; it is
                            // restored only when a description is present.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams use a stream-info fetch, assets a metadata read from the packaged file,
            // everything else a metadata fetch by uri; each path ends in dialog 2 being shown or
            // dialog 3 being removed.
            final AudioItem metadataItem = pendingItem;
            if (metadataItem != null) {
                if (metadataItem.type.isLiveStream()) {
                    // stream info is only fetched again when the last fetch for this url did not fail
                    if (isNewTrackHtml(metadataItem.uri)) {
                        this.pendingItem = metadataItem;
                        // Its result goes through showShoutcastInfo, which switches dialogs on the
                        // UI thread.
                        StreamInfoTask.PlayerListener listener = new StreamInfoTask.PlayerListener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                // A missing or empty reply records the uri in lastHtml, so this
                                // stream is not queried again.
                                if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                                    lastHtml = metadataItem.uri;
                                }
                                showShoutcastInfo(metadataItem, shoutcastInfo);
                            }

                            @Override
                            public void onError(String url, int code) {
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[] {metadataItem.uri});
                        return;
                    }
                    // A stream whose last fetch failed gets the dialog straight away with only the
                    // item's title and description.
                    showShoutcastInfo(metadataItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = metadataItem;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info gives null for every field.
                        final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        currentTask = null;
                        pendingItem = null;
                        // A missing or empty title falls back to the item's title; null artist,
                        // album or year hide their sections, and the stream section is emptied.
                        trackInfoTitle = title != null && title.length() > 0 ? title : metadataItem.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = metadataItem.description;
                        // The dialog switch is posted to the UI thread, as in showShoutcastInfo.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (metadataItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    currentTask = task;
                    try {
                        String assetUrl = metadataItem.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetUrl : assetUrl;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showShoutcastInfo(metadataItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamMetadataTask task = new StreamMetadataTask(listener);
                currentTask = task;
                task.execute(new String[] {metadataItem.uri});
                return;
            }
            // No pending item: the progress dialog is removed without fetching.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettings. If access is
     * now granted and a request is pending, it moves on to the storage check; if access is still
     * missing, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingArgument != -1) {
                    checkStoragePermission(pendingRequestCode, pendingArgument);
                }
            } else {
                pendingRequestCode = -1;
                pendingArgument = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no phone; a null TelephonyManager is treated as having
     * one.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and a phone for ringtones; each failure shows its own toast. On success SetRingtoneService
     * gets the item, the playlist folder and the ringtone type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {

                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, and setAsSound passes only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, appends the uri for URL items,
     * and wraps the result in the listening_to text. Example: title "Song", artist "Band", no
     * album and year "1999" give "Song (Band, 1999)". Without a title the uri alone is used.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                shareText = trackTitle;
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean haveYear = trackYear != null && trackYear.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    shareText = shareText + " (";
                    if (haveArtist) {
                        shareText = shareText + trackArtist;
                        if (haveAlbum) shareText = shareText + ", " + trackAlbum;
                        if (haveYear) shareText = shareText + ", " + trackYear;
                    } else if (haveAlbum) {
                        shareText = shareText + trackAlbum;
                        if (haveYear) shareText = shareText + ", " + trackYear;
                    } else if (haveYear) {
                        shareText = shareText + trackYear;
                    }
                    shareText = shareText + ")";
                }
                if (audioItem.isUrl()) {
                    if (shareText.length() > 0) shareText += " ";
                    shareText = shareText + audioItem.uri;
                }
            } else {
                String itemUrl = audioItem.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Play, pause and stop use the service whenever a reference exists; prev and next go through
     * the service only while it plays this playlist, otherwise they move the local current index
     * and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio264578.this, audioService.getClass());
                    // Plays from the playlist's current index, or from index 0 when there is no
                    // playlist.
                    intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventCategory();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio264578.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio264578.this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio264578.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio264578.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio264578.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio264578.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes and announces the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting
                // from OFF when there is no playlist.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
     * Expands the refresh item's action view when the menu exists; otherwise refreshPending lets
     * onCreateOptionsMenu do it later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            // the menu is not created yet; start the progress once it is
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh action view if present and clears refreshPending in both cases.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Syncs the control bar with the service, but only while it plays this playlist. The title is
     * written only when trackTitleView is null, so callers clear that field to force a refresh.
     */
    private void updatePlayerState() {
        if (audioService != null && isServicePlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int curPosition = audioService.getPosition();
                if (curPosition != -1) {
                    setTimeText(TimeFormatter.format(curPosition));
                } else {
                    setTimeText("0:00");
                }
                // Removing any queued run first leaves a single progress loop on the time view.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Pause shows while playing, play otherwise.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load Radio264578_playlist.json if it is not older than the given age;
     * PlaylistManagerReceiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long expireAfterMilliseconds) {
        Intent testIntent = new Intent("com.mivorio.dev483435.app1047550.Radio264578.PlaylistManager.action.LOAD", null,
                this, Radio264578_PlaylistManager.class);
        testIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264578_playlist.json");
        testIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", expireAfterMilliseconds);
        startService(testIntent);
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent,
     * which carries only the file name.
     */
    private void savePlaylist() {
        Intent testIntent = new Intent("com.mivorio.dev483435.app1047550.Radio264578.PlaylistManager.action.SAVE", null,
                this, Radio264578_PlaylistManager.class);
        testIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264578_playlist.json");
        Radio264578_PlaylistManager.setCurrentPlaylist(playlist);
        startService(testIntent);
    }

    /**
     * Exactly one of play and pause ends up visible; pause only when playing and the service plays
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isServicePlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one already showing.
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

    /**
     * Looks up the time view on first use; without one in the layout the text is dropped.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Also records the text in statusText, which is saved and restored with the instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * True only with the cache service bound, a non-empty name and an existing file at the
     * service's path for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * With real stream info, the title gets the current song after two line breaks and the stream
     * section lists status, listeners, peak, maximum and bitrate, one per line; with null or empty
     * info only the item title is used. Artist, album and year are cleared in both cases and the
     * description comes from the item.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline, any other value as online.
            String status = shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Stops the blinker and makes the time view visible, so it is not left hidden in the middle of
     * a blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, zeros it and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) blinker.start();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Loaded or expanded playlists start with repeat off.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // keeps the current track of the service when its playlist is replaced by a reloaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping its current track. If the service's
        // playlist is neither isEqualTo ours nor isSamePlaylist with the new one, nothing changes.
        // Otherwise the index comes from the service's list, or, when that is -1 or no longer
        // matches the service's current item, is looked up in the new list by item and then by
        // uri; it is applied only if valid, and the service's state is copied over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // Example: the service's list says index 4 but the service plays the item now
                    // at 6 in the new list; indexOf finds 6 and that becomes current.
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist; the new one is then set without index
            // or state changes.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // fixed features of the radio player
    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    private static boolean usesAudioCache() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies results of the manager service: a loaded or expanded playlist replaces the local
     * one, is synced into the service and shown; a missing saved playlist triggers expansion; an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev483435.app1047550.Radio264578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the local playlist is replaced: the service is given the new list
                // only if it had none or was playing the old local one.
                boolean shouldSetCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // Read from the old playlist before the swap, so the user's shuffle choice
                // survives a reload while repeat is reset to off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio264578_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio264578.this.playlist = playlist;
                    Radio264578.this.playlist.repeatMode = repeatMode;
                    Radio264578.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio264578.this.playlist);
                    updatePlaylistView();
                    // The loaded list, now carrying these modes, is written back through SAVE.
                    savePlaylist();
                    if (shouldSetCurrentPlaylist) {
                        audioService.setPlaylist(Radio264578.this.playlist);
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeDisplay();
                    updatePlayerState();
                    // Paused playback of this playlist resumes the blinking time.
                    if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    usesAudioCache();
                }
            } else if ("com.mivorio.dev483435.app1047550.Radio264578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild it from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev483435.app1047550.Radio264578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean shouldSetCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Radio264578_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio264578.this.playlist = playlist;
                    Radio264578.this.playlist.repeatMode = repeatMode;
                    Radio264578.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio264578.this.playlist);
                    updatePlaylistView();
                    // No save here; expandPlaylist already asked the manager to save after
                    // expanding.
                    if (shouldSetCurrentPlaylist) {
                        audioService.setPlaylist(Radio264578.this.playlist);
                        audioService.playerType = 3;
                    }
                    usesAudioCache();
                }
                // Expansion has ended either way, so the progress is hidden even when no playlist
                // came back.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev483435.app1047550.Radio264578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev483435.app1047550.Radio264578.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name the enum
                    // lacks.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Load and save errors end quietly; only an expansion error collapses the
                        // refresh progress.
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService, which
     * setAsSound starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Keeps the control bar in step with service broadcasts, ignoring all of them unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // only broadcasts about this activity's playlist are handled
            if (!isServicePlaylist()) return;

            if ("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");
                intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets the time; Stopped resets progress
                // and blanks a real title; Playing refreshes the bar and stops blinking; Paused
                // shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no-track placeholder is kept; any other title is blanked on stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        updatePlayerState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they can reflect it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action)) {
                // The new time comes from the SEEK_POSITION extra, 0 when missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                } else {
                    hasTimeDisplay();
                    int seekPosition = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPosition));
                }
            } else if ("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
                String newStatus = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. Example: text "Song" arriving while
                // the service is stopped and the bar shows another real title blanks the bar
                // instead.
                if (newStatus == null || newStatus.length() == 0) {
                    newStatus = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newStatus = "";
                    }
                }
                setTrackTitle(newStatus);
            } else if (!"com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                String message = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesAudioCache();
        }
    }

    // brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; the worker thread reads the activity's playlist and services through
         * it.
         */
        Radio264578 radio;

        /**
         * Runs on a worker thread and reports whether any cache state changed, so onPostExecute
         * can redraw the list. It needs both a playlist and the bound cache service; with the
         * audio service bound it also syncs playback states, without it only flags and files.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            Playlist playlist = radio.playlist;
            boolean listContentShouldChange = false;
            if (playlist != null && radio.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean isPlaylist = playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with an empty
                    // item, so none counts as current.
                    AudioItem currentAudioItem = isPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int limit = playlist.size();
                    listContentShouldChange = false;
                    // isCancelled is checked on every iteration, so cancel(true) from onStop ends
                    // the pass early.
                    for (int pos = 0; pos < limit && !isCancelled(); pos++) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentAudioItem);
                            // Only items the cache service reports as complete are reconciled
                            // here.
                            if (radio.audioCacheService.isComplete(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                // A cached flag is kept only while caching is enabled and the file
                                // exists; a DOWNLOADED item without the flag gets it when the file
                                // exists, otherwise its state returns to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && radio.isCachedFileAvailable(cacheItem.fileName))) {
                                        radio.audioCacheService.setFlag(url, false);
                                        listContentShouldChange = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.audioCacheService.setFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    listContentShouldChange = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are downloaded; a PLAYING or STREAMING state on
                                // anything but the service's current item becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylist || !isCurrent)) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    listContentShouldChange = true;
                                }
                            }
                            // The current item mirrors the service: playing gives STREAMING or
                            // PLAYING, paused gives PAUSED, any other state leaves it unchanged
                            // without marking a change.
                            if (isPlaylist && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                listContentShouldChange = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the flag and file checks run; items that need
                    // no change skip the change flag via continue.
                    int limit = playlist.size();
                    listContentShouldChange = false;
                    for (int pos = 0; pos < limit && !isCancelled(); pos++) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (radio.audioCacheService.isComplete(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.audioCacheService.setFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                listContentShouldChange = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // Boxed so the untyped AsyncTask can return it to onPostExecute.
            return new Boolean(listContentShouldChange);
        }

        /**
         * Runs on the UI thread; redraws only when the task was not cancelled and something
         * changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean listContentShouldChange = (Boolean)result;
            if (!isCancelled() && listContentShouldChange && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
