/*
 * Drives a radio-style playlist screen: it builds or loads a playlist, shows it in a RecyclerView,
 * and sends play, pause, stop, seek and mode changes to a bound AudioService, while a bound
 * AudioCacheService tracks downloaded copies. The audioService and audioCacheService fields are
 * filled only when their ServiceConnection callbacks run after onStart binds, so nearly every
 * method null-checks them. Expandable playlists are loaded, expanded and saved by the playlist
 * manager service, and its local broadcasts swap in the new playlist and move playback state onto
 * it. Context-menu sound actions pass through a system-settings permission step and then a storage
 * permission before a ringtone service is started. Track info is fetched by background tasks
 * behind a progress dialog, and the dialog state is kept in the saved Bundle so it survives
 * recreation.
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
 * Serves as click listener for the control buttons and as both the adapter's item-click and
 * context-menu listener, which is why refreshAdapter passes this activity to the PlaylistAdapter
 * constructor three times.
 */
public class Radio264562 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Shared by every instance because it is static; isParentReachable asks it with the key
     * "material" and the activity itself supplies the parent class names through
     * getParentClassNamesArray.
     */
    private static MivorioActivity.ParentReachabilityChecker activityHelper = new MivorioActivity.ParentReachabilityChecker();

    private LocalBroadcastManager localBroadcast;
    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * localBroadcast: onStart creates and registers it only when the field is null, and onStop
     * unregisters it and sets the field back to null, so a stop/start cycle never registers the
     * same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheService audioCacheService;
    /**
     * Holds the boolean that bindService returned, not whether the connection callback has run
     * yet, so onStop still unbinds a bind that was accepted but has not connected.
     */
    private boolean cacheBound;

    /**
     * Set only from onToolbarSwatchReady and only when the swatch is not Color.WHITE; it becomes
     * the background of the music controls bar.
     */
    private int swatchColor;

    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView timeCurrentView;
    private TextView trackTitleView;

    private SeekBar seekBar;

    private Toast toast = null;

    // Cached colors
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Both colors start as partly transparent white and are replaced in applyToolbarColors; the
     * controls use toolbarColor, while toolbarTextColor holds the tint the toolbar theme derives
     * from it.
     */
    private int toolbarTextColor = toolbarColor;

    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * serviceBound turns true only in onServiceConnected; bindRequested is set before each
     * bindService call so onStart does not bind a second time while a bind is pending, and onStop
     * unbinds if either flag is set.
     */
    private boolean bindRequested = false;

    private boolean ringtoneAllowed = false;
    /**
     * These flags decide which entries onCreateContextMenu adds and whether onContextItemSelected
     * acts on them; with the initial values only the share entry (group 4) appears, next to track
     * info.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Flipped by the blinkHelper runnable on each tick to alternate the elapsed-time label between
     * visible and invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity object is constructed, so its Runnables run on the main thread;
     * background task callbacks post through it before touching dialogs or the fields the dialogs
     * read.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * Set in onCreate from AppInfo and reused as the icon argument when the share fallback text
     * asks AppInfo for the app name.
     */
    int iconResId = -1;

    private int pendingGroupId = -1;
    /**
     * Keep the ringtone, notification or alarm request alive across the permission dialog, the
     * system settings screen and the permission callback; -1 means nothing is pending. The group
     * id doubles as the permission request code, so 1, 2 and 3 come back in
     * onRequestPermissionsResult.
     */
    private int pendingItemId = -1;

    private int autoPlayTrackIndex = -1;
    /**
     * autoPlayTrackIndex comes from the launch intent (-1 when absent) and autoPlayPending is true
     * only for a fresh start not coming from a notification; both are consumed once, by
     * refreshAdapter or onServiceConnected, whichever first has both a playlist and a bound
     * service.
     */
    private boolean autoPlayPending;

    /**
     * Reconciles cache records in the background; it is started by cacheConnection and cancelled
     * and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Mirrors whatever setTrackTitle last wrote, so the title text can be saved in the Bundle and
     * compared against the "no track" string by the receivers.
     */
    private String statusText;

    // State for track info dialog that needs to be retained across orientation changes.
    int trackInfoScrollY;
    /**
     * True while the track info dialog (id 2) is open; onSaveInstanceState stores it, and the
     * dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is running; it is saved as a Parcelable so a recreated
     * activity knows a lookup was in progress, and showTrackInfo or the metadata callback clears
     * it when the lookup finishes.
     */
    AudioItem pendingAudioItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    BackgroundTask pendingTask;
    /**
     * Holds the URI of the last live stream whose info request reported an error; isNewHtml
     * compares against it so a failed stream is not queried again and shows empty info instead.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    private boolean retainingConfig;

    private boolean playlistExpandable;
    /**
     * needRefreshAction keeps the refresh menu item in the options menu; startProgressWhenReady
     * records that a refresh progress view was asked for before the menu, and so refreshMenuItem,
     * existed.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent activity is delegated to the shared static helper with the
        // fixed key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than being
        // hard-coded here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264562_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views, restores saved dialog and refresh state, reads the autoplay extras and then
     * either builds a fixed playlist straight from resource arrays or asks the playlist manager
     * service to load one. The service bind and receiver registration happen later in onStart, so
     * on this first pass audioService is still null and the autoplay logic in refreshAdapter does
     * nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264562_activity_title);

        // Inflates the radio control bar into the stub; setInflatedId(NO_ID) leaves the inflated
        // root with the id from its own layout instead of one assigned by the stub, and if
        // inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(stub.NO_ID);
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are looked up and null-checked one by one because the control layout may
        // omit any of them; updatePlayButtons looks them up again later if they were missing.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The RecyclerView is used without a null check here and in several later methods, so the
        // audio_main layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        iconResId = AppInfo.getIconResId(this);

        boolean restartTrackInfo = false;

        // Restores what onSaveInstanceState wrote, using the same keys; a saved pendingAudioItem
        // means a lookup was interrupted, which sets restartTrackInfo and changes the max age
        // passed to loadPlaylist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingAudioItem != null){
                restartTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null){
                // setTrackTitle stores statusText again and looks up the title view, so the
                // restored text appears before the service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is wanted only on a fresh launch: a recreated activity (non-null Bundle) or a
        // launch with fromNotification=true leaves it false, so a rotation or a tap on the
        // notification does not restart track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Load playlist
        if(!Radio264562_PlaylistManager.isLoadingOrExpanding(this)){
            // Only checked when the manager is idle; the answer decides between loading a saved
            // playlist through the manager service and building a fixed one right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264562_track_types, R.array.Radio264562_track_files);

            if(playlistExpandable){
                needRefreshAction = true;

                // 86400000 ms is 24 hours; when a track info dialog or lookup is being restored
                // the code passes 0 instead, for example showingTrackInfo=true gives
                // loadPlaylist(0).
                loadPlaylist(!showingTrackInfo && !restartTrackInfo ? 86400000L : 0L);

            }else{

                // The id string must stay identical to the one used in expandPlaylist, since both
                // playlists are compared with isSamePlaylist against the service's playlist.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Radio264562/radio_playlist_1047550_483435_264562";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, R.array.Radio264562_track_files, R.array.Radio264562_track_titles,
                        R.array.Radio264562_track_descriptions, R.array.Radio264562_track_types);
                trackBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                // On a fresh onCreate playlist is still null and audioService is not yet bound, so
                // getPlaylistMode falls through to SEQUENTIAL here.
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }

        }else{
            // While the manager is busy the flags are recomputed only on a fresh start; after
            // recreation the values restored from the Bundle are kept.
            if(savedInstanceState == null){
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264562_track_types, R.array.Radio264562_track_files);
            }

            if(Radio264562_PlaylistManager.isExpanding(this)){
                // refreshMenuItem is still null at this point, so showRefreshAction only sets
                // startProgressWhenReady and onCreateOptionsMenu expands the item once the menu is
                // built.
                showRefreshAction();
            }
        }

        // Let the user manage volume for MEDIA streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        // Records the display rotation at creation in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing Color.WHITE makes applyToolbarColors take the color from the toolbar theme
        // rather than using a literal white.
        applyToolbarColors(Color.WHITE);

    }

    // Color.WHITE (-1) means the color is taken from the toolbar theme.
    private void applyToolbarColors(int color) {
        // Derives toolbarColor from the toolbar theme's text color when WHITE is passed, otherwise
        // uses the given color; toolbarTextColor is then the theme's tint of that color. If the
        // theme attribute resolves to 0, a WHITE request leaves toolbarColor unchanged, which on
        // the first call is the partly transparent white default.
        if (color == Color.WHITE){
            int toolbar_theme_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbar_theme_id != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbar_theme_id));
            }
        } else {
            toolbarColor = color;
        }

        toolbarTextColor = toolbarColor;
        int toolbar_theme_id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbar_theme_id != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbar_theme_id), toolbarColor);
        }

        // Apply icon colors
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        // The play, pause and stop icons are tinted with SRC_IN, which replaces their pixels with
        // toolbarColor while keeping each icon's shape; the two labels get the same color as text.
        if (playBtn != null) {
            playBtn.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackLabel = (TextView) findViewById(R.id.track_title);
        if (trackLabel != null) {
            trackLabel.setTextColor(toolbarColor);
        }
        TextView timeLabel = (TextView) findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(toolbarColor);
        }
        ImageView stopBtn = (ImageView) findViewById(R.id.stop);
        if (stopBtn != null) {
            stopBtn.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * A white swatch is ignored for the background, so the controls keep their previous color;
     * bestText is always forwarded, and a white bestText again means the theme color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int bestText) {
        if (swatch != Color.WHITE) {
            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null){
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(bestText);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebinds both services, registers the three local receivers and refreshes the controls on
     * every start, undoing what onStop tears down. updatePlaybackUi does nothing until
     * audioService is set, so the first real refresh usually happens in onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before binding so a second onStart, or playTrackAt, does not issue
        // another bind while this one is pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev483435.app1047550.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind result is stored directly, so a bind that the system refuses leaves
        // cacheBound false and the next onStart tries again.
        if (!cacheBound) cacheBound = bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // Listens for the service's state, now-playing text, position, track and error
            // broadcasts; AudioServiceReceiver ignores all of them unless the service is playing
            // this screen's playlist.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Listens for the manager's load, not-loaded, save, expand and error results; a
            // PLAYLIST_NOT_LOADED broadcast starts an expansion.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev483435.app1047550.Radio264562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264562.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Runs only when returning from a stopped state; for expandable playlists the manager status
     * chooses the action: EXPANDED starts a new expansion, SAVED reloads the saved file with a
     * 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable){
            AdManager.resume();
            PlaylistStatus status = Radio264562_PlaylistManager.getStatus(this);

            if(status == PlaylistStatus.EXPANDED){
                expandPlaylist();
            }else if(status == PlaylistStatus.SAVED){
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
     * Stores the list position and current track every time the activity leaves the foreground, so
     * refreshAdapter can scroll back there.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * Tears down in order: save the playlist unless the manager is already saving or expanding,
     * cancel the cache task, unbind both services, unregister the receivers, drop cached views and
     * stop the blink so the time label is left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio264562_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when either flag is set because bindService was called in both cases, including
        // a bind that has not connected yet.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }


        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView makes the next updatePlaybackUi rewrite the title, since it sets
        // the title only while this reference is null; the seek bar is looked up again when
        // needed.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels a running track info lookup before the activity goes away and drops the pending item
     * and service reference.
     */
    @Override
    protected void onDestroy() {

        // Terminate worker threads
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Reset references
        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();

    }

    /**
     * retainingConfig marks a configuration-change restart; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, refresh and title state that onCreate reads back, under the same keys;
     * the scroll offset is taken from the live dialog view only while the track info dialog is
     * showing, otherwise the last stored trackInfoScrollY is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
     * Seeds the manager with an empty playlist that carries only the id and modes, then asks the
     * manager service to expand it from the four resource arrays and save the result to the JSON
     * file. The finished playlist arrives later through the PLAYLIST_EXPANDED broadcast, and the
     * refresh progress is shown until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev483435.app1047550.Radio264562.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio264562_PlaylistManager.class);

        // Set up playlist
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Radio264562/radio_playlist_1047550_483435_264562";
        playlistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio264562_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264562_track_files);
        expandIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264562_track_titles);
        expandIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264562_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264562_track_types);
        expandIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264562_playlist.json");
        expandIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards just swaps its playlist, then scrolls to the
     * position savePlaybackState stored. It then runs the one-time autoplay: play only if the
     * service is stopped, or paused on a different playlist. For example, a service paused on this
     * same playlist plays nothing, yet both autoplay flags are still cleared so the request is not
     * retried.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264562));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // getPreferences is the activity's own preference file, separate from the file returned by
        // getPrefs; the "listIndex" key must match savePlaybackState.
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Play a specific track if one was requested
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }


    /**
     * Negative positions are ignored; a tap on any other row starts that track through
     * playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the index as current, hands the whole playlist to the service and starts its play
     * action with that index. Nothing happens unless the adapter has an item at the index and the
     * service is bound. trackTitleView is cleared so updatePlaybackUi writes the new title, and if
     * the connection was lost the play intent is also used to bind again.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setUseCache(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", index);
                startService(playIntent);
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Named preference file that holds the repeat and shuffle modes, separate from the activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev483435.app1047550.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, persists its enum name with a
     * synchronous commit, and shows the toast only for a non-empty message, so the menu paths that
     * pass null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The local variable named playlist hides the field: the first block updates this screen's
     * playlist, the second the service's, which can be the same object after onServiceConnected
     * adopted it. The mode is stored by enum name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Picks the shuffle mode by priority: the local playlist first, then the bound service, else
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Takes the first fully visible row and uses 0 when none is fully visible (-1), so a partly
     * scrolled list restores to its top item; it also stores the playlist's player state name and
     * current index.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;

        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == -1) {
            pos = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The share item is forced into the action bar when shown; the refresh item is kept only when
     * needRefreshAction is set. If a refresh was requested before the menu existed,
     * startProgressWhenReady makes showRefreshAction run now that refreshMenuItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater minf = getMenuInflater();
        minf.inflate(R.menu.radio_list_options_menu, menu);


        if(shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }else{
            menu.removeItem(R.id.share);
        }


        if(needRefreshAction){
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady){
                showRefreshAction();
            }
        }else{
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(minf, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat items count as handled only when a playlist exists; the shuffle items change the mode
     * but leave handled false, so the superclass also gets them. The method returns true when
     * handled and otherwise the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share: {
                String message = "";
                // The share text prefers what the service is playing: the now-playing title,
                // unless it is the "no track" string, and then the item's URI when that item is a
                // URL. For title "Song" and a URL item the text is the listening_to string with
                // "Song", a space and the URI.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isUrl()){
                        if(message.length() > 0){
                            message += " ";
                        }
                        message +=  trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                // With nothing to describe, the text falls back to the listening_to string filled
                // with the app name.
                if (message.length() == 0) {
                    String signature = AppInfo.getAppName(this, iconResId);
                    message = getString(R.string.listening_to, signature);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }


            case R.id.refresh:{
                // The list position is saved before expanding, so the list can be scrolled back
                // after the new playlist replaces the adapter contents.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both sides exist and the service's playlist is the same playlist as this
     * screen's, by isSamePlaylist rather than by object identity.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry's group id encodes the action and its item id carries the row position, and
     * onContextItemSelected decodes both. Invalid positions add nothing; the track info entry
     * (group 6) needs a non-null item; the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int pos) {
        if (playlist == null || !playlist.isValidIndex(pos)) return;
        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id; -1 as item id and unknown groups go to the superclass, every
     * known group returns true. Groups 1 to 3 go straight to the storage permission step when
     * system settings can be written, otherwise to the settings screen first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, pos);
                        } else {
                            requestSettingsPermission(1, pos);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, pos);
                        } else {
                            requestSettingsPermission(2, pos);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, pos);
                        } else {
                            requestSettingsPermission(3, pos);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selection = playlist.getItem(pos);
                            if (selection != null) {
                                String message = describeItem(selection);
                                if (message.length() == 0) {
                                    String signature = AppInfo.getAppName(this, iconResId);
                                    message = getString(R.string.listening_to, signature);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: {
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(pos);
                        if (selection != null) {
                            // The track info lookup starts indirectly: showDialog(3) shows the
                            // progress dialog, and onPrepareDialog reads pendingAudioItem and
                            // launches the fitting task.
                            selection.type.isLiveStream();
                            pendingAudioItem = selection;
                            showDialog(3);
                        }
                    }
                }
                break;
                // Caching
                case 11: // Download and Play
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(pos);

                        // Download-and-play applies only to downloadable, non-live items. The PLAY
                        // intent carries index, playlist id, manager prefix, title and a
                        // PendingIntent that reloads the saved playlist file, so the service can
                        // play once the download completes.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String filename = item1.title;

                            Intent intent = new Intent("com.mivorio.dev483435.app1047550.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", pos);
                            intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX", Radio264562_PlaylistManager.getActionPrefix());
                            if (filename != null && !filename.isEmpty()) {
                                intent.putExtra("com.mivorio.dev483435.app1047550.extra.TITLE", filename);
                            }

                            Intent loadIntent = Radio264562_PlaylistManager.createLoadIntent(this, "Radio264562_playlist.json");
                            intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));


                            // The two PendingIntents get separate ids from IdGenerator; with equal
                            // intents and flag 0 a shared request code would make the system
                            // return the existing PendingIntent instead of a new one.
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (playIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent with AUTOPLAY true and the
                                // PendingIntent as the autoplay target.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item1.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", item1.uri);
                                    downloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(pos);

                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel
                    // Cancelling needs a bound cache service; without one this entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(pos);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(pos);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(pos);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause (16), stop (17) and rewind (18) act on the service only when the
                        // row is the current track of the service's playlist; otherwise they do
                        // nothing, except that rewind still resets the cached saved position.
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (playingThis) {
                            audioService.playerType = 3;
                            audioService.setUseCache(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (playingThis) {
                            audioService.playerType = 3;
                            audioService.setUseCache(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        boolean update = false;
                        if (playingThis) {
                            // Rewind the current track to the start
                            audioService.playerType = 3;
                            audioService.setUseCache(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(pos), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            // Reset the saved position of the track
                            audioCacheService.setProgress2(playlist.getUri(pos), 0);
                            update = true;
                        }
                        // The whole list is redrawn so the row shows its reset progress.
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 19: // Delete cached file
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(pos);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item1.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the request and then asks for WRITE_EXTERNAL_STORAGE if needed, using the group id
     * as request code; with the permission already granted it sets the sound at once and clears
     * the pending state. The rationale dialog's Cancel, negative button or dismissal also clear
     * it, so a later callback finds nothing pending.
     */
    private void requestRingtonePermission(int groupId, int pos) {
        pendingGroupId = groupId;
        pendingItemId = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Runs later from the dialog, so it reads the request code
                                        // from pendingGroupId instead of the groupId parameter.
                                        ActivityCompat.requestPermissions(Radio264562.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingGroupId);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingGroupId = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGroupId = -1;
                                pendingItemId = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);

            }
        } else {
            // Permission has already been granted
            switch (groupId) {
                case 1:
                    // Maps the context-menu group to the RingtoneManager type: 1 ringtone, 2
                    // notification, 3 alarm.
                    setAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingGroupId = -1;
            pendingItemId = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel; it tells them apart by the which argument, and the
     * separate cancel listener covers back-press or outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Request codes 1 to 3 are the context-menu group ids from requestRingtonePermission; an empty
     * result array means the request was cancelled and nothing is set. The pending state is
     * cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }


    /**
     * Records the request and explains why the system settings permission is needed; OK opens the
     * ACTION_MANAGE_WRITE_SETTINGS screen for this package with request code 50, and
     * onActivityResult re-enters requestRingtonePermission if the permission is now granted.
     */
    private void requestSettingsPermission(int groupId, int pos) {
        pendingGroupId = groupId;
        pendingItemId = pos;
        // If we reach this point, it means the write settings permission was not already granted.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:{
                                // The result is handled in onActivityResult
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev483435.app1047550"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Before API level 23 (M) writing system settings needs no runtime grant, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Fills in the track info from the given stream info and shows the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the lookup markers immediately; the dialog work is posted to the handler because
        // this is called from task callbacks as well as from onPrepareDialog.
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Turn off the progress dialog
                    removeDialog(3);

                    // Only a non-null info that is not the ShoutcastInfo.empty() instance
                    // (compared by reference) fills the stream block. A non-empty song title is
                    // joined after two line separators, e.g. "Jazz Radio", then a blank line, then
                    // "Track A"; the block lists status, listeners, peak, max and bitrate, one per
                    // line.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String cr = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + cr + cr + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        cr + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        cr + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        cr + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        cr + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so those sections are blanked and
                    // onPrepareDialog hides them; the scroll offset is reset for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI and for the URI whose last info request failed, so only other streams
     * are queried again.
     */
    private boolean isNewHtml(String fileUri) {
        return fileUri != null && !fileUri.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: id 2 inflates a fresh trackInfoView on each creation and keeps it for
     * onPrepareDialog and onSaveInstanceState; id 3 is the progress dialog, and cancelling it
     * cancels the running task and removes the dialog so it is built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2 each section's heading, divider and text are shown only when that text is
     * non-empty. For id 3 preparing the dialog starts the lookup: live streams use StreamInfoTask,
     * asset files AssetMetadataTask, any other item StreamMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view1 = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view1 != null){
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null){
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view1 != null){
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null){
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                view1 = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view1 != null){
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null){
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null){
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view1 != null){
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null){
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                view1 = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view1 != null){
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null){
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view1 != null){
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null){
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view1 != null){
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null){
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view1 != null){
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null){
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                view1 = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view1 != null){
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null){
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text; scrolling earlier could be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view1 != null){
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null){
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            final AudioItem item = pendingAudioItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose info request failed before skips the network and shows the
                    // dialog with empty stream info straight away.
                    if (isNewHtml(item.uri)) {
                        pendingAudioItem = item;
                        StreamInfoTask.PlayerListener callback = new StreamInfoTask.PlayerListener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                lastBadHtml = item.uri;
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        ShoutcastInfo info = ShoutcastInfo.empty();
                        showTrackInfo(item, info);
                    }
                } else {
                    pendingAudioItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null info gives null title, album and artist, and the title then
                            // falls back to the playlist item's title.
                            final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Turn off the progress dialog
                                        removeDialog(3);

                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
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
                    };

                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        pendingTask = task;
                        try {
                            String streamUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String filePath = streamUri;
                            // Assets are opened relative to the playlist folder when it is set,
                            // e.g. folder "audio" and URI "a.mp3" open "audio/a.mp3"; an empty or
                            // null folder uses the URI alone.
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + streamUri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Turn off the progress dialog
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed; the removal is posted since the dialog is still being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Turn off the progress dialog
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestSettingsPermission; the
        // pending request resumes only when both pending values are still set.
        if (requestCode == 50) {
            // Returning from the write settings screen
            if (canWriteSettings()) {
                if (pendingGroupId != -1 && pendingItemId != -1) {
                    requestRingtonePermission(pendingGroupId, pendingItemId);
                }
            } else {
                // The user denied permission and the task needs to be canceled
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns whether or not this device supports telephony.
     */
    private boolean hasTelephony() {
        // Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
        // manager counts as telephony.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for the ringtone type also telephony; only then does it start SetRingtoneService with
     * the item, folder and type. Every failed check shows a toast, and results arrive as
     * broadcasts for SetRingtoneReceiver.
     */
    private void setAsSound(int pos, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // Get selected playlist item
            AudioItem selection = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    selection = playlist.getItem(pos);
                }
                if (selection != null) {
                    // Live streams cannot be set as a sound
                    if (selection.type.isLiveStream()) {
                        String sndType = soundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, sndType);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        int msg = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM", selection);
                        intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String sndType = soundTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, sndType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The accepted values are RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
     * TYPE_ALARM (4); any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int sndType) {
        switch (sndType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + sndType);
        }
    }

    /**
     * Builds "title (artist, album, year)" listing only non-empty parts and appends the URI for
     * URL items; e.g. title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     * Without a title the URI, or an empty string, is used, and the result is always wrapped in
     * the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Play hands the playlist to the service and starts at the current index, or 0 without a
     * playlist. Previous and next go through the service only when it plays this playlist,
     * otherwise they move the local current index and redraw the list. Repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int msg = R.string.error_no_playlist;
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    int msg = R.string.error_no_playlist;
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    int msg = R.string.audio_shuffle_is_on;
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(msg));
                } else {
                    int msg = R.string.audio_shuffle_is_off;
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(msg));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it leaves
     * startProgressWhenReady set so onCreateOptionsMenu can expand it later.
     */
    private void showRefreshAction(){
        if(refreshMenuItem != null){
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }else{
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag even when no menu item exists, so a later onCreateOptionsMenu does
     * not show a finished refresh.
     */
    private void hideRefreshAction(){
        if(refreshMenuItem != null){
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is bound and playing this playlist. The title is written
     * only while trackTitleView is null, so callers clear that field to force a refresh; a
     * position of -1 shows "0:00". Removing progressUpdater before posting keeps only one
     * one-second update chain queued.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            // Song title
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                boolean playing = audioService.isPlaying();
                if (playing && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev483435.app1047550.Radio264562.PlaylistManager.action.LOAD", null, this, Radio264562_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264562_playlist.json");
        loadIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist reaches the manager through the static setCurrentPlaylist rather than through
     * the intent, so it must be set before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev483435.app1047550.Radio264562.PlaylistManager.action.SAVE", null, this, Radio264562_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264562_playlist.json");
        Radio264562_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Playing counts only for this screen's playlist, so the play and pause buttons always show
     * opposite states; a missing button reference is looked up again on each call.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Moves the current track state of the service's playlist over to the new playlist.
    private void transferPlaybackState(Playlist newPlaylist) {
        // Moves the service's position onto a newly loaded playlist. If the service's playlist
        // neither equals the field playlist nor is the same playlist as newPlaylist, it returns
        // without touching the service. The current item is located by its old index, else by
        // indexOf and then indexOfUri, and is kept only when that index is valid in the new list;
        // the player state is copied and the service gets the new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.checkState();
                if (!playingPlaylist.isEqualTo(playlist)) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int oldTrackIndex = playingPlaylist.getCurrentIndex();
                    if (oldTrackIndex == -1 ||
                            !AudioItem.areSame(playingPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem()))
                    {
                        // Get corresponding index in new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            oldTrackIndex = newPlaylist.indexOf(currentItem);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }

                // Use playback state from audio playlist
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast object is reused, so quick repeated mode changes replace the visible text instead
     * of queueing several toasts; empty messages are ignored.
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
     * Reschedules itself every 1000 ms while the service reports playing and stops on its own
     * after pause or stop; it updates the seek bar when one is present and the time label in both
     * cases.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The label is looked up lazily and cached, so calls made before the controls exist are
     * silently skipped.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * The title is always stored in statusText, even when no view is found, so it still reaches
     * the saved Bundle and the receivers' comparisons.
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * the service's playback state, off the UI thread. The activity field must be set before
     * execute, as cacheConnection does, and the task returns a Boolean telling onPostExecute
     * whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio264562 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService audioCacheService = activity.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // When isCacheEnabled is false, hasCachedCopy stays false below, so a cached flag
                // is cleared and a DOWNLOADED record falls back to NONE.
                boolean autoclean = CacheSettings.isCacheEnabled();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against an empty
                    // placeholder item instead of the service's current one.
                    AudioItem currentItem = playingCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int len = playlist.size();
                    for (int pos = 0; pos < len; pos++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            String filepath = item.uri;
                            boolean itemIsCurrentTrack = item.isSameAs(currentItem);

                            // File reconciliation runs only for items the cache service reports
                            // complete; a DOWNLOADED record becomes cached when its file exists
                            // and NONE otherwise, and counts as a change either way.
                            if (audioCacheService.isComplete(filepath)) {

                                // Update track status and cached file name if necessary
                                CacheItem cacheItem = audioCacheService.getItem(filepath);
                                if (cacheItem.cached) {
                                    boolean hasCachedCopy = false;
                                    if (autoclean) {
                                        if (audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                                hasCachedCopy = file.exists();
                                            }
                                        }
                                    }
                                    if (!hasCachedCopy) {
                                        audioCacheService.setFlag(filepath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCachedCopy = false;
                                    if (autoclean) {
                                        if (audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                                hasCachedCopy = file.exists();
                                            }
                                        }
                                    }
                                    if (hasCachedCopy) {
                                        audioCacheService.setFlag(filepath, true);
                                    } else {
                                        audioCacheService.setStatus(filepath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cstatus = cacheItem.state;
                                // QUEUED items start downloading when auto-download is on; a
                                // PLAYING or STREAMING record that is not the service's current
                                // track is reset to STOPPED.
                                if (autodownload && cstatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri);
                                    }
                                } else if (cstatus == CacheItem.CacheState.PLAYING || cstatus == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrent || !itemIsCurrentTrack) {
                                        audioCacheService.setStatus(filepath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and it is left unchanged when
                            // stopped.
                            if (playingCurrent) {
                                if (itemIsCurrentTrack) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setStatus(filepath, CacheItem.CacheState.STREAMING);
                                        } else {
                                            audioCacheService.setStatus(filepath, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setStatus(filepath, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file reconciliation runs; play-state
                    // records are left as they are.
                    int len = playlist.size();
                    for (int pos = 0; pos < len; pos++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            String filepath = item.uri;
                            if (audioCacheService.isComplete(filepath)) {

                                // Update track status and cached file name if necessary
                                CacheItem cacheItem = audioCacheService.getItem(filepath);
                                if (cacheItem.cached) {
                                    boolean hasCachedCopy = false;
                                    if (autoclean) {
                                        if (audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                                hasCachedCopy = file.exists();
                                            }
                                        }
                                    }
                                    if (!hasCachedCopy) {
                                        audioCacheService.setFlag(filepath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCachedCopy = false;
                                    if (autoclean) {
                                        if (audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(audioCacheService.getFilePath(cacheItem.fileName));
                                                hasCachedCopy = file.exists();
                                            }
                                        }
                                    }
                                    if (hasCachedCopy) {
                                        audioCacheService.setFlag(filepath, true);
                                    } else {
                                        audioCacheService.setStatus(filepath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                if (audioCacheService != null) {

                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Updates the controls from the service's local broadcasts; every broadcast is ignored unless
     * the service is bound and playing this playlist. The STATE extra must be a PlaybackState
     * constant name, since valueOf is applied to it, and after any state change the whole list is
     * redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");
                intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Display song name
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // A stop resets the seek bar, time and buttons and blanks the title,
                        // unless the title already shows the "no track" string.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))){
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" string; while the service is stopped a
                // non-empty text is replaced by "" unless the title already shows "no track". For
                // example, text "Song" arriving after a stop with status "Song" gives an empty
                // title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null  && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded playlists replace the field, get
     * repeat OFF and the previous shuffle mode, receive the service's position via
     * transferPlaybackState and refill the adapter; only a loaded playlist is saved again, since
     * expansion already asked the manager to save.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev483435.app1047550.Radio264562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get the UI into the playing state if it is playing the
                // current playlist.
                boolean playing = false;
                // Computed before the playlist is swapped: a service with no playlist, or with the
                // same playlist as the old one, is given the new playlist after the swap.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the shuffle mode comes from the old playlist, or from
                // the service or SEQUENTIAL when there was none.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio264562_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferPlaybackState(playlist);

                    refreshAdapter();

                    savePlaylist();


                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev483435.app1047550.Radio264562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev483435.app1047550.Radio264562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio264562_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferPlaybackState(playlist);

                    refreshAdapter();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                hideRefreshAction();
            } else if ("com.mivorio.dev483435.app1047550.Radio264562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev483435.app1047550.Radio264562.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; only an expansion
                    // error changes the UI, by stopping the refresh progress.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_LOADING:
                            // Cache file could not be loaded
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            // Cache file could not be saved
                            break;
                        default:
                            break;

                    }
                }
            }
        }
    }

    /**
     * Receives the AudioService from the binder's serviceRef, marks the bind complete and
     * refreshes the controls, starting the blink when paused. An empty service is given this
     * screen's playlist; when both hold the same playlist this screen adopts the service's object
     * so both share one current index. The one-time autoplay then runs with the same rule as
     * refreshAdapter.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // See if we can do anything with the playlist that is playing
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                if (serviceList == null || serviceList.size() == 0) {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // If playlists are the same, use the service's playlist.
                    playlist = serviceList;

                    audioService.playerType = 3;
                    audioService.setUseCache(false);

                    // Update adapter with the new, restored playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Play a specific track if one was requested
                if (autoPlayTrackIndex >= 0) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound it is pointed at its data files and a fresh CacheSyncTask is
     * started, so each bind triggers one reconciliation pass; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.startLoad("Radio264562_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio264562.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheServiceRef = null;
        }
    };

    /**
     * Toggles the elapsed-time label between visible and invisible on each timer tick; it is
     * started on pause, and every path that stops it also sets the label visible so it is never
     * left hidden.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ActionDialogHelper cacheServiceRef;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
