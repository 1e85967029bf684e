package com.mivorio.dev483435.app1047550;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.annotation.NonNull;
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
 * Activity that acts as its own click listener for the control-bar buttons and as the row click
 * and context-menu listener passed to PlaylistAdapter in updateAdapter. The two static fields hold
 * no playback state; everything else is per instance.
 */
public class Radio264573 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing this activity and the key "material".
     */
    private static MivorioActivity.ParentReachabilityChecker helper = new MivorioActivity.ParentReachabilityChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Resource id passed to AppInfo.getAppName when share text falls back to the app name; -1
     * means not looked up yet, and onCreate fills it from AppInfo.getIconResId only in that case.
     */
    int appNameResId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index of a sound request that is
     * waiting on the write-settings screen or the storage permission prompt. Both are -1 when
     * nothing is pending and are reset once each path finishes, so a late answer cannot apply to
     * an old track. The type also serves as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private int toolbarColor;
    /**
     * Colors for the control-bar icons and texts until applyToolbarColors replaces them.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTextColor = -536870913;
    private String statusText;

    /**
     * Playlist shown in the list; null until onCreate builds it or the playlist manager delivers
     * one, and it may be swapped for the service's own instance in audioConnection when both
     * describe the same playlist.
     */
    private Playlist playlist;
    private PlayerType playerMode = PlayerType.STREAM;
    private ActionDialogHelper playlistHolder;

    /**
     * Set from the binder in audioConnection and cleared only in onDestroy, so after onStop
     * unbinds it can still hold the previous service object.
     */
    private AudioService audioService;
    /**
     * audioServiceBound turns true only once the connection is delivered, while audioBindRequested
     * is set before bindService is called. onStart checks both so it does not bind again, and
     * onStop unbinds when either is set, which also covers a bind still waiting for its
     * connection.
     */
    private boolean audioServiceBound = false;
    private boolean audioBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Same bind bookkeeping as the audio service fields, for the cache service connection.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;

    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Switches for the context-menu sound and share entries. onContextItemSelected checks them
     * again, so an entry cannot act while its switch is off. As initialized, only sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * True when the track arrays need the playlist manager service to load or expand the playlist
     * instead of building it inline; saved in instance state and read by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * needRefreshAction keeps the refresh item in the options menu. refreshPending records that
     * the refresh action view should be expanded once that menu item exists, because
     * showRefreshAction can run before onCreateOptionsMenu.
     */
    private boolean needRefreshAction;
    private boolean refreshPending;
    private MenuItem refreshMenuItem;
    /**
     * Set when a non-configuration instance is retained and cleared again in the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True only for a fresh launch that did not come from the notification; cleared once an
     * automatic start has been attempted in updateAdapter or audioConnection.
     */
    private boolean autoPlayOnStart;

    private boolean shareMenuVisible = true;

    private TextView trackTitleView;
    private TextView currentTimeView;

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Background reconciliation of cache records with files and player state; a new one starts on
     * each cache service connection and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track whose info is being fetched for the track info dialog. It survives recreation under
     * the "GettingTrackInfo" key and is cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata or stream info task, kept so that cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    BackgroundTask pendingTask;
    /**
     * True while the track info dialog (id 2) is meant to be on screen. The trackInfo fields below
     * are its content, and all of them are saved in instance state so the dialog can be refilled
     * after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream whose info query came back null or empty; hasChangedHtml
     * compares against it so the same stream is not queried again. Declared volatile because it is
     * written inside the StreamInfoTask listener.
     */
    volatile String lastHtml;
    private View trackInfoView;

    private Toast toast = null;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * task callbacks run where dialogs can be removed and shown.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264573_activity_title);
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
     * A color of -1 means no swatch: toolbarColor and the control-bar background keep their
     * current values. The title color is still applied, and applyToolbarColors treats -1 as a
     * request to derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor)
    {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    /**
     * Colors the play, pause and stop icons and the track title and time texts with
     * toolbarIconColor; toolbarTextColor is derived and stored alongside. Views missing from the
     * inflated controls are skipped by the null checks.
     */
    private void applyToolbarColors(int titleColor)
    {
        // -1 means: derive the icon color from the toolbar theme
        if (titleColor == -1) {
            // A theme id of 0 means the toolbar_theme attribute is not set, and the icon color
            // then keeps its previous value.
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            toolbarIconColor = titleColor;
        }

        // The text color starts equal to the icon color and is replaced by the theme's tint color,
        // computed from that icon color, when the toolbar theme resolves.
        toolbarTextColor = toolbarIconColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, theme), toolbarIconColor);
        }

        // SRC_IN paints the icon's opaque pixels in the given color and leaves its transparent
        // areas transparent.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the analytics event name from the activity type: "Radio" lowercased gives
     * "radio_event".
     */
    private static String eventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Runs in this order: base setup, views, restored state, launch intent, choice of playlist
     * source, then ads and colors. applyToolbarColors comes last so it can reach the controls
     * inflated from the stub.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264573_activity_title);

        // The controls placeholder is replaced by the radio_controls layout. An inflated id of -1
        // (View.NO_ID) lets the inflated root keep the id from its own layout. If inflation yields
        // nothing, the stub is hidden instead.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not set yet, and updatePlayControls repeats the lookup
        // lazily; a button missing from the layout is left without a listener instead of failing.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain the recycler, which, unlike the controls, is used without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingOrGettingTrackInfo = false;
        boolean likelyFromNotification = false;
        if (appNameResId == -1) {
            appNameResId = AppInfo.getIconResId(this);
        }

        // Restores the fields that onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null)
        {
            showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingOrGettingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as showing track info, so the playlist load
            // below passes 0 instead of the one-day age limit.
            if (pendingItem != null)
                showingOrGettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is pushed back into the title view, which also sets statusText
            // again.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack names a track index to start once the playlist and the service are both
        // ready; -1 means none. The fromNotification flag suppresses the ordinary start-on-launch
        // computed below.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            likelyFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true; a rotation (saved state present)
        // or an opening from the notification gives false, so no automatic start is attempted.
        autoPlayOnStart = (savedInstanceState == null) && !likelyFromNotification;

        // When the playlist manager is already loading or expanding, its result will arrive later
        // through PlaylistManagerReceiver, so no new request is sent here and only the flags are
        // set.
        if (!Radio264573_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264573_track_types,
                    R.array.Radio264573_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Asks the manager to load the saved playlist file with 86400000 ms (24 hours) as
                // the maximum age, or 0 while the track info dialog is showing or being fetched.
                // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and NOT_LOADED
                // leads to expandPlaylist.
                loadPlaylist(((!showingTrackInfo) && (!showingOrGettingTrackInfo))? 86400000L : 0L);
            }
            else
            {
                // Inline path: the playlist is built straight from the four parallel resource
                // arrays under a fixed id, and the fields are set on the builder that addTracks
                // returns. On any creation playlist and audioService are still null here, so
                // getShuffleMode yields SEQUENTIAL.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio264573/radio_playlist_1047550_483435_264573";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Radio264573_track_files,
                        R.array.Radio264573_track_titles,
                        R.array.Radio264573_track_descriptions,
                        R.array.Radio264573_track_types);
                resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();

                playlist = resourceBuilder.build();
                // The service is not bound yet at this point, so updateAdapter only fills the
                // list; any automatic start happens later in audioConnection.
                updateAdapter();
            }
        }
        else
        {
            // On a fresh creation the expandable and refresh flags are recomputed; after
            // recreation the values restored from saved state are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264573_track_types,
                        R.array.Radio264573_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh action now; showRefreshAction defers it
            // through refreshPending if the menu does not exist yet.
            if (Radio264573_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the icon color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Binds both services unless a bind is already done or requested, and registers each local
     * receiver only when its field is null. onStop nulls those fields, so each start and stop
     * cycle registers each receiver once. The bind intent for AudioService carries the START
     * action and player type 3.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player mode is read again from PodcastPreferences on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev483435.app1047550.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBindRequested)
        {
            audioCacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, seek position, track change and error.
        // AudioServiceReceiver drops all of them unless the service is playing this playlist.
        if (audioServiceReceiver == null)
        {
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
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev483435.app1047550.Radio264573.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264573.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264573.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // audioService is nulled only in onDestroy, so after a restart this call uses the previous
        // service object until the new connection arrives; on a first start the field is null and
        // refreshPlaybackUi does nothing.
        refreshPlaybackUi();
    }

    /**
     * Coming back after a stop, an expandable playlist is refreshed according to the manager's
     * status: EXPANDED reruns the expansion, SAVED reloads the file with the 24-hour age limit,
     * and any other status leaves it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Radio264573_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }  else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

        // Saves the list scroll position and the playlist's player state and current index, so
        // updateAdapter can scroll back later.
        savePlayerState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Order matters here: the playlist file is saved while the playlist is still set, the cache
     * task is cancelled before its service is unbound, and receivers are unregistered and nulled
     * so the next onStart registers them again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding, so a second save is not started during
        // one already running.
        if (playlistExpandable && !Radio264573_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only a bind was requested covers a connection not delivered yet; both
        // flags are reset so onStart binds again.
        if (audioServiceBound || audioBindRequested)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
        if (audioCacheBound || audioCacheBindRequested)
        {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again later. A null trackTitleView also
        // makes refreshPlaybackUi rewrite the title, and a null seekBar makes the position
        // broadcasts update only the time text.
        trackTitleView = null;
        seekBar = null;

        // Ends the pause blink, removes the queued one-second progress update and collapses the
        // refresh action view.
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels a track info fetch that is still running and drops the item and service
        // references before the base class finishes destruction.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the keys that onCreate reads back. The track info scroll offset is read from the
        // live dialog view only while that dialog is showing; otherwise no TrackInfoScrollY is
        // written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All saved state is restored in onCreate; nothing more is read here.
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Publishes a playlist with no tracks added, carrying this screen's id and modes, through the
     * manager's static setter, then starts the EXPAND action with the resource array ids, the
     * playlist file name and a save-after-expanding flag. The refresh action stays expanded until
     * the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent intent =
                new Intent("com.mivorio.dev483435.app1047550.Radio264573.PlaylistManager.action.EXPAND", null,
                        this.getApplicationContext(), Radio264573_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio264573/radio_playlist_1047550_483435_264573";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio264573_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264573_track_files);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264573_track_titles);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264573_track_descriptions);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264573_track_types);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264573_playlist.json");
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, scrolls back
     * to the saved row and, once both the playlist and the service exist, makes the single
     * automatic start.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio264573));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePlayerState; 0 scrolls to the top when nothing was
            // saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Example: autoPlayTrack 2 with the service stopped plays track 2; with the service paused
        // on this same playlist nothing plays, but autoPlayTrack and autoPlayOnStart are still
        // cleared. With no requested track and autoPlayOnStart false the method returns without
        // changing anything.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist, so a paused session of this playlist is left for the user to resume.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (!autoPlayOnStart)
            {
                return;
            }
            else
            {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) return;

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Receives AudioService's local broadcasts while the activity is started. Every action is
     * dropped unless the service is playing this activity's playlist, so playback of another
     * playlist does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");
                intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state name it does not know and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing: the title comes from the service, the pause control shows,
                    // blinking stops and the time resets to 0:00 until positions arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped: progress resets and the play control shows; the title is blanked
                    // unless it already holds the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null && !(statusText.equals(
                                getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: refreshPlaybackUi restarts the one-second progress updates and the
                    // pause control shows.
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    // Paused: the play control shows and the time display blinks until a later
                    // state stops it.
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // After any state change all rows are redrawn so per-track indicators follow the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action))
            {
                // seekBar is set only after resetProgress has looked it up, and onStop drops it
                // again; without it only the time text follows the position.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                }
                else {
                    isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            }
            else if ("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track string. Non-empty text that arrives while the
                // service is stopped blanks the title, unless the title currently shows no_track,
                // in which case the incoming text is shown. Example: stopped service, title "Song
                // A", incoming "Song B" gives an empty title.
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");
                if (text == null || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText != null &&
                                !(statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title; a missing message leaves the title as
                // it is.
                String text = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAudioCacheSupported();
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED replace the shown playlist with
     * the manager's current one, NOT_LOADED falls back to an expansion, and among the error
     * statuses only ERROR_EXPANDING changes the screen, by hiding the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev483435.app1047550.Radio264573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the extra handover below happens only
                // when the service has no playlist or holds the same playlist as the old one, so
                // the service's playlist of another screen is not replaced.
                boolean updateAudioService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist)));
                // The repeat mode resets to OFF, since getRepeatMode returns OFF, while the
                // shuffle mode is read from the old playlist before it is replaced and carried
                // over.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio264573_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and state into the new playlist before
                    // the list is redrawn.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    // A loaded playlist is written back to the file right away; the expanded
                    // branch below skips this because expansions are started with
                    // SAVE_AFTER_EXPANDING.
                    savePlaylistFile();

                    if (updateAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();

                    // A paused session of this playlist restarts the time blink, which onStop had
                    // ended.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    isAudioCacheSupported();
                }
            }
            else if ("com.mivorio.dev483435.app1047550.Radio264573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file: the playlist is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev483435.app1047550.Radio264573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateAudioService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio264573_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (updateAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudioCacheSupported();
                }
                // The refresh action is hidden whether or not the manager returned a playlist.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev483435.app1047550.Radio264573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev483435.app1047550.Radio264573.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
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

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a device
     * without a phone radio; a missing manager counts as having phone service. It gates the
     * ringtone context entry and the ringtone case of setAsSound.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return (manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Reconciles the cache service's record for every playlist track with the files on disk and,
     * when the service is playing this playlist, with the player's state. doInBackground runs off
     * the main thread and returns whether anything changed; onPostExecute then redraws the list
     * unless the task was cancelled. The radio field must be set before execute, as
     * audioCacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio264573 radio;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean adapterNeedsNotifyDataSetChanged = false;
            // Needs both the playlist and a bound cache service; otherwise it reports no change.
            if (radio.playlist != null && radio.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean resumeOnLaunch = CacheSettings.isAutoDownloadEnabled();
                // The service reference is read once so the whole pass works against one object
                // even if the field changes meanwhile.
                final AudioService service = radio.audioService;
                if (service != null) {
                    boolean playingThisPlaylist = radio.playlist.isSamePlaylist(
                            service.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, and playingThisPlaylist alone already skips the state
                    // mirroring further down.
                    AudioItem currentItem = playingThisPlaylist?
                            service.getCurrentItem() : AudioItem.empty();
                    int itemCount = radio.playlist.size();
                    // isCancelled is checked before every track so a cancel from onStop ends the
                    // pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isPlaylistItemCurrentTrack = item.isSameAs(currentItem);
                        // Only records that the cache service reports as complete are reconciled.
                        if (radio.audioCacheService.isComplete(uri))
                        {
                            CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                            // A flagged entry keeps its flag only when caching is enabled and its
                            // file still exists; otherwise the flag is cleared.
                            if (cacheItem.cached)
                            {
                                if (!(cacheEnabled && radio.cacheFileExists(cacheItem.fileName)))
                                {
                                    radio.audioCacheService.setFlag(uri, false);
                                    adapterNeedsNotifyDataSetChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded entry without the flag gets it when caching is
                                // enabled and the file exists, and falls back to NONE otherwise.
                                // Example: with caching disabled, DOWNLOADED turns into NONE.
                                if (cacheEnabled && radio.cacheFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                                adapterNeedsNotifyDataSetChanged = true;
                            }

                            // Re-queue items left queued by an earlier run, or stop items
                            // marked as playing that are no longer playing here.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (resumeOnLaunch && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                // Only downloadable items that are not live streams are queued for
                                // download again.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.download(item.uri);
                                }
                            }
                            else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!playingThisPlaylist || !isPlaylistItemCurrentTrack))
                            {
                                // Example: an item left as STREAMING while the service now plays
                                // another track becomes STOPPED.
                                radio.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.STOPPED);
                                adapterNeedsNotifyDataSetChanged = true;
                            }
                        }

                        // Mirror the player state of the current track into the cache status.
                        if (!playingThisPlaylist || !isPlaylistItemCurrentTrack)
                            continue;

                        // Playing sets STREAMING or PLAYING depending on isStreaming, paused sets
                        // PAUSED, and any other player state leaves both the record and the change
                        // flag untouched.
                        if (service.isPlaying())
                        {
                            if (service.isStreaming())
                            {
                                radio.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                radio.audioCacheService.setStatus(uri,
                                        CacheItem.CacheState.PLAYING);
                            }
                        }
                        else
                        {
                            if (!service.isPaused())
                                continue;
                            radio.audioCacheService.setStatus(uri,
                                    CacheItem.CacheState.PAUSED);
                        }
                        adapterNeedsNotifyDataSetChanged = true;
                    }
                }
                else
                {
                    // Without a bound audio service only the flag and file reconciliation runs;
                    // player states are not touched.
                    int itemCount = radio.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (radio.audioCacheService.isComplete(uri))
                        {
                            CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                            if (cacheItem.cached)
                            {
                                if (cacheEnabled && radio.cacheFileExists(cacheItem.fileName))
                                    continue;
                                radio.audioCacheService.setFlag(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cacheEnabled && radio.cacheFileExists(cacheItem.fileName)) {
                                    radio.audioCacheService.setFlag(uri, true);
                                } else {
                                    radio.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            adapterNeedsNotifyDataSetChanged = true;
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService cacheService = radio.audioCacheService;
            }

            return new Boolean(adapterNeedsNotifyDataSetChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object returnValue)
        {
            Boolean refreshAdapter = (Boolean)returnValue;
            // The list is redrawn only when something changed, the task was not cancelled and the
            // recycler still exists.
            if (!isCancelled() && refreshAdapter && (radio.recyclerView != null))
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Adds entries only for a valid index. The group id picks the action in onContextItemSelected
     * and the item id carries the track position; groups 1 to 4 and 6 are added here, each behind
     * its switch, and the ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                // With an item, its title heads the menu and the track info entry is offered.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @SuppressLint({"NewApi", "InlinedApi"})
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 is not a track position and goes to the base class; otherwise the id is
        // the track index set by onCreateContextMenu.
        if (item.getItemId() == -1)
            return super.onContextItemSelected(item);

        boolean handled = true;
        int trackIndex = item.getItemId();

        switch (item.getGroupId()) {
            // Sound groups 1 to 3 share one path: with write-settings access the storage
            // permission step runs directly, otherwise the write-settings screen is requested
            // first and onActivityResult resumes with the same type and track.
            case 1:   // ringtone
                if (!ringtoneAllowed)
                    return true;
                if (canWriteSettings()) {
                    requestSoundPermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:   // notification sound
                if (!notificationAllowed)
                    return true;
                if (canWriteSettings()) {
                    requestSoundPermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:   // alarm sound
                if (!alarmAllowed)
                    return true;
                if (canWriteSettings()) {
                    requestSoundPermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            case 4:   // share
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // The app name fallback is used only when describeItem returns an
                            // empty string.
                            String text = describeItem(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6:   // track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The progress dialog (id 3) is shown first; its onPrepareDialog starts
                        // the fetch for pendingItem and replaces itself with the info dialog (id
                        // 2) when done.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:  // play from cache
                if ((playlist != null))
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Cache playback applies only to downloadable items that are not live
                        // streams; other items are ignored here.
                        boolean adHocUrl = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                        if (adHocUrl) {
                            // A fresh request code from IdGenerator keeps each PendingIntent
                            // distinct, since PendingIntents that differ only in extras would
                            // match an existing one and reuse it.
                            int cacheAction = IdGenerator.nextId();
                            Playlist contextPlaylist = playlist;
                            String title = audioItem.title;
                            Intent startIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.PLAY", null,
                                    this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);

                            if (contextPlaylist != null) {
                                startIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID",
                                        contextPlaylist.id);
                            }

                            startIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio264573_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                startIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TITLE", title);

                            // A load intent for the playlist manager is attached as a second
                            // PendingIntent with its own request code, together with the playlist
                            // id, the manager's action prefix and the title when present.
                            Intent loadIntent = Radio264573_PlaylistManager.createLoadIntent(this,
                                    "Radio264573_playlist.json");
                            startIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent startServiceIntent = PendingIntent.getService(this,
                                    cacheAction, startIntent, 0);
                            // The download starts with the play intent attached, either through
                            // the bound cache service or, when unbound, by sending a DOWNLOAD
                            // intent with AUTOPLAY set to the cache service class.
                            if (startServiceIntent != null)
                            {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true,
                                            startServiceIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT",
                                            startServiceIntent);
                                    startService(intent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                break;

            case 12:  // download to cache
                if ((playlist != null))
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        boolean adHocUrl = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                        if (adHocUrl) {
                            // Download only: through the bound service, or a DOWNLOAD intent with
                            // AUTOPLAY false when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }

                break;

            case 13:  // cancel download
                // Cancelling needs a bound cache service; without one this does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            case 14:  // play
            {
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 15:  // play
            {
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16:  // pause
            {
                // Pause and stop act only when this track is the current index of the playlist the
                // service is playing; other tracks are ignored. Both turn off cache use and send
                // the service's own action.
                if (audioService != null) {
                    boolean isCurrent = ((playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex));
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17:  // stop
            {
                if (audioService != null) {
                    boolean isCurrent = ((playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex));
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18:  // restart from the beginning
            {
                // Restarting the current track seeks the player to 0 and clears its stored cache
                // progress; for any other track only the stored progress is cleared, which needs
                // the cache service. Rows are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    boolean resumed = false;
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        resumed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        resumed = true;
                    }

                    if (resumed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:  // delete from cache
                if ((playlist != null))
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }   // switch

        if (handled) {
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * A sound can be set only with WRITE_EXTERNAL_STORAGE. Without it, either a rationale dialog
     * asks first or the permission is requested right away, with soundType as request code so
     * onRequestPermissionsResult can map the answer back. With it, the sound is set now and the
     * pending pair cleared.
     */
    private void requestSoundPermission(int soundType, int track)
    {
        pendingPermissionType = soundType;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    // Requests with the stored type as request code; the pending
                                    // pair stays set until onRequestPermissionsResult reads it.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio264573.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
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
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else
        {
            // Sound types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
            // types; any other value sets nothing.
            switch (soundType) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; backing out
     * of the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request codes 1 to 3 are the sound types passed by requestSoundPermission, and the track
     * comes from pendingPermissionTrack. An empty grantResults, as when the request is
     * interrupted, counts as a denial. The pending pair is cleared after every code, including
     * codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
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
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has phone service; each
     * failure shows a toast and stops. Otherwise SetRingtoneService is started with the item, the
     * playlist folder and the RingtoneManager type, and SetRingtoneReceiver is registered for its
     * RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int selectedItem, int type)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(selectedItem)) {
            audioItem = playlist.getItem(selectedItem);
        }

        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Label for the failure toasts of setAsSound; callers pass only the three RingtoneManager
     * types, and any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the share text: the title followed by the non-empty artist, album and year in
     * parentheses, joined by commas, plus the uri for URL items; with no title only the uri is
     * used. Example: title "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)".
     * The result is always passed through the listening_to string, even when empty.
     */
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String sub0 = item.artist;
                String sub1 = item.album;
                String sub2 = item.year;

                boolean hasSub0 = (sub0 != null) && (sub0.length() > 0);
                boolean hasSub1 = (sub1 != null) && (sub1.length() > 0);
                boolean hasSub2 = (sub2 != null) && (sub2.length() > 0);

                if (hasSub0 || hasSub1 || hasSub2)
                {
                    title = title + " (";
                    if (hasSub0)
                    {
                        title = title + sub0;
                        if (hasSub1)
                        {
                            title = title + ", " + sub1;
                            if (hasSub2)
                            {
                                title = title + ", " + sub2;
                            }
                        }
                        else
                        {
                            if (hasSub2)
                            {
                                title = title + ", " + sub2;
                            }
                        }
                    }
                    else
                    {
                        if (hasSub1)
                        {
                            title = title + sub1;
                            if (hasSub2)
                            {
                                title = title + ", " + sub2;
                            }
                        }
                        else
                        {
                            if (hasSub2)
                            {
                                title = title + sub2;
                            }
                        }
                    }
                    title = title + ")";
                }

                // URL items also share their address, separated from the title by a space.
                if (item.isUrl())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                text = title;
            }
            else
            {
                String fileName = item.uri;
                if ((fileName != null) && (fileName.length() > 0))
                {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * The share item is shown as an action with a share icon when shareMenuVisible is true and
     * removed otherwise. The refresh item is kept and remembered only when needRefreshAction is
     * set, and a refresh requested before the menu existed is shown now through refreshPending.
     */
    @SuppressWarnings({"ConstantConditions", "PointlessBooleanExpression"})
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareAction = menu.findItem(R.id.share);
        if (shareMenuVisible)
        {
            if (shareAction != null)
            {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareAction != null)
                {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Returns true only for items handled here. The shuffle items set handled to false, so the
     * base class also receives them after the mode has changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;

                break;

            case R.id.refresh:
            {
                // The scroll position and player state are saved before the playlist is expanded
                // again from the resource arrays.
                savePlayerState();

                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;
            }
            break;

            case R.id.goto_current_track:
            {
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;

            case R.id.share:
            {
                // Share text comes from the service's now-playing text while it is active, plus
                // the uri for URL items; otherwise from describeItem on the playlist's current
                // item; and when still empty, from the app name.
                String text = "";
                if (audioService != null && audioService.isActive())
                {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 &&
                            !trackText.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;

                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 the write-settings permission is granted at install, so only newer
        // versions ask the system.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int CHANGE_WRITE_SETTINGS_CODE = 50;

    /**
     * Stores the pending sound type and track, then asks whether to open the system screen that
     * lets this package modify system settings; declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int track)
    {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev483435.app1047550"));
                                startActivityForResult(settingsIntent, CHANGE_WRITE_SETTINGS_CODE);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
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
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Decides by checking canWriteSettings again rather than by resultCode. Access granted with a
     * complete pending pair continues to the storage permission step for the same type and track;
     * no access clears the pair.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case CHANGE_WRITE_SETTINGS_CODE:
                if (canWriteSettings())
                {
                    if ((pendingPermissionType != -1) &&
                            (pendingPermissionTrack != -1))
                    {
                        requestSoundPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * True only when a service is set, a playlist exists and the service's playlist counts as the
     * same playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Preference file in which the shuffle and repeat modes are stored as enum names.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev483435.app1047550.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, which may be the same
     * object, then stores the mode name with a synchronous commit. A null or empty message shows
     * no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Takes the shuffle mode from the playlist, else from the service, else SEQUENTIAL; for
     * example, in onCreate before any binding and with no playlist yet it returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else {
                if (audioService != null)
                    result = audioService.getShuffleMode();
                else
                    result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same pattern as setShuffleMode, except that the service gets the mode through its own
     * setRepeatMode call rather than through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Hand this activity's playlist to the audio service before playing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 without a playlist, after handing
                    // that playlist to the service.
                    int trackIndex = (playlist!= null)? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }   // play
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }   // pause
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }   // stop
            else if (viewId == R.id.prev) {
                // Previous and next go through the service when it plays this playlist; otherwise
                // only the playlist's cursor moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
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
            }   // prev
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }   // next
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }   // shuffle
            else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF;
                // without a playlist it starts from OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }   // repeat
        }
    }

    /**
     * Visibility that the next blink tick gives the time view; flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Managed dialogs: 2 shows track info from the trackInfo fields and 3 is the progress dialog
     * shown while that info is fetched. The inflated info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it, and closing it by OK or cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:     // track info
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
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

            case 3:     // track info progress
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Cancelling aborts the running fetch and removes the dialog, so the
                            // next showDialog(3) builds a new one and starts a new fetch; with no
                            // task running, the cancel only closes the dialog.
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;

        }   // switch

        return dialog;
    }

    /**
     * Runs before each showing. For dialog 2 it fills the sections from the trackInfo fields; for
     * dialog 3 it starts the fetch whose result later removes dialog 3 and shows dialog 2.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:     // track info
                // Every section follows one rule: a non-empty value shows its heading, divider
                // line and text, while a null or empty value hides all three.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the description is laid out,
                            // restoring the saved offset; it happens only when a description
                            // exists.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:     // track info progress
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams query stream info only when the uri differs from lastHtml; a
                    // stream that returned nothing before, or a null uri, skips the query and
                    // shows empty stream info.
                    if (item.type.isLiveStream()) {
                        if (hasChangedHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.PlayerListener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                    // Remember a stream that gave no info so it isn't queried again
                                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                                        lastHtml = item.uri;
                                    }
                                    fetchTrackInfo(item, shoutcastInfo);
                                }
                                public void onError(String url, int code) { }
                            });
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            fetchTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoCallback host = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                // A null info yields null artist, album and year, and the title
                                // then falls back to the item's own title below.
                                final String title = info != null ? info.title : null, artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
                                pendingTask = null;
                                pendingItem = null;
                                // Results are posted to uiHandler so the dialogs change on the
                                // main thread.
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = ((title != null) && (title.length() > 0)) ?
                                                    title : item.title;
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
                        };

                        // Asset tracks are read from the app's assets, under the playlist folder
                        // when it is set. Example: folder "radio" and uri "a.mp3" open
                        // "radio/a.mp3"; a null or empty folder opens "a.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(host);
                            pendingTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                String sourceName = ((folder != null) && !("".equals(folder))) ?
                                        folder + "/" + fileName : fileName;
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(sourceName) });
                            } catch (IOException ioe) {
                                // An asset that cannot be opened still gets its dialog, filled
                                // from the item alone.
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            setTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other tracks are read by uri through StreamMetadataTask.
                            StreamMetadataTask task = new StreamMetadataTask(host);
                            pendingTask = task;
                            task.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    // Nothing to fetch: the progress dialog is removed, posted so that this does
                    // not happen while the dialog is still being prepared.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }   // switch
    }

    /**
     * Common end of a stream info fetch: clears the pending fetch, then on the main thread
     * replaces the progress dialog with the track info dialog, filled by setTrackInfo and scrolled
     * to the top.
     */
    void fetchTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * With stream info, compared by reference against ShoutcastInfo.empty(), the title becomes the
     * item title plus two line breaks and the current song title when one exists, and the status
     * block lists online state (status not 0), current and unique listeners, peak, maximum and
     * bitrate on separate lines. Without it only the item title is used. Artist, album and year
     * are always cleared and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
            String newline = System.getProperty("line.separator");

            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title
                        + newline
                        + newline
                        + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast =
                    getString((shoutcastInfo.status != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                            + newline
                            + getString(R.string.metadata_current_listeners,
                            shoutcastInfo.currentListeners,
                            shoutcastInfo.uniqueListeners)
                            + newline
                            + getString(R.string.metadata_peak_listeners,
                            shoutcastInfo.peakListeners)
                            + newline
                            + getString(R.string.metadata_max_listeners,
                            shoutcastInfo.maxListeners)
                            + newline
                            + getString(R.string.metadata_bitrate,
                            shoutcastInfo.bitrate);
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
     * True for a non-null uri that differs from lastHtml. Example: with lastHtml holding uri A, A
     * gives false and B gives true; null always gives false.
     */
    private boolean hasChangedHtml(String html)
    {
        return (html != null) && !html.equals(lastHtml);
    }

    /**
     * With the menu item present its action view expands now; otherwise refreshPending asks
     * onCreateOptionsMenu to do it later.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Also clears refreshPending, so a refresh that ends before the menu exists is not shown
     * afterwards.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Acts only while the service plays this playlist. An active service sets the title when the
     * title view is not cached, sets the time from the position (-1 shows 0:00) and, while
     * playing, schedules progressUpdater one second out after removing any queued copy, so only
     * one update chain runs.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    setTimeText(TimeFormatter.format(currentTime));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Starts the manager's LOAD action for this screen's playlist file with the given maximum age
     * in milliseconds; PlaylistManagerReceiver handles the reply.
     */
    private void loadPlaylist(long millisecondsOlderThanBeforeResynchronize)
    {
        Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264573.PlaylistManager.action.LOAD",
                null,
                this, Radio264573_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME",
                "Radio264573_playlist.json");
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS",
                millisecondsOlderThanBeforeResynchronize);
        startService(intent);
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264573.PlaylistManager.action.SAVE",
                null,
                this, Radio264573_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME",
                "Radio264573_playlist.json");
        // The playlist is published through the manager's static setter before the SAVE intent is
        // sent.
        Radio264573_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The first fully visible row, or 0 when none is fully visible (-1), is saved as listIndex for
     * updateAdapter; with a playlist, its player state name and current index are saved too.
     * commit writes synchronously.
     */
    private void savePlayerState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = (index != -1)? index : 0;

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlayControls(boolean isPlaying) {
        // The pause button shows only while the service is playing this playlist; in every other
        // case the play button shows.
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so quick toggles replace the text on screen instead of queueing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and the
        // stopped-state checks in AudioServiceReceiver still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise checks
        // the file at the path the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void stopBlinking() {
        // The view is forced visible because the timer may have stopped on an invisible tick.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is looked up only here; other code uses it only when it is already set.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // Every loaded or expanded playlist therefore starts with repeat OFF.
        return Playlist.RepeatMode.OFF;
    }

    // Carries the service's current track and player state over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs a service and a new playlist. If the service holds a playlist that differs from
        // the shown one and is not the same playlist as the new one, the method returns without
        // touching the service. When the service's playlist equals the shown one, only the
        // playback state is copied before the handover.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item matches the service's current
                    // item; otherwise the current item is searched in the new playlist by item,
                    // then by uri. Example: index 4 holds another item than the current track X,
                    // and X sits at 2 in the new playlist, so index 2 is set.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The service's playback state is copied so the rows show the right state for the
                // new playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Fixed feature switches of this radio screen.
    private static boolean isSeekBarEnabled() {
        // These switches set the radio screen's behavior: no seek bar, a time display, now-playing
        // text and no audio cache, so the setUseCache calls that use them pass false.
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isAudioCacheSupported() {
        return false;
    }

    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Takes the service from the binder, selects the shared cache file, starts loading
            // this screen's cache file and launches a new CacheSyncTask with a back-reference to
            // this activity.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoad("Radio264573_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio264573.this;
            cacheSyncTask.execute();
            isAudioCacheSupported();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared and playlistHolder dropped; audioCacheService keeps
            // its last reference.
            audioCacheBound = false;
            playlistHolder = null;
            isAudioCacheSupported();
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // Takes the service from the binder, refreshes the controls, restarts the blink if
            // this playlist is paused, then settles which playlist object both sides use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            isTimeDisplayEnabled();
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist oldPlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it: this screen adopts that object
                // when it is the same playlist and otherwise leaves the service alone. A missing
                // or empty service playlist is replaced by this screen's playlist.
                if (oldPlaylist != null && oldPlaylist.size() != 0)
                {
                    // Adopt the playlist the service is already playing if it is this one.
                    if (playlist.isSamePlaylist(oldPlaylist))
                    {
                        playlist = oldPlaylist;
                        audioService.playerType = 3;
                        audioService.setUseCache(isAudioCacheSupported());
                        isAudioCacheSupported();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setUseCache(isAudioCacheSupported());
                }
                isAudioCacheSupported();

                // An explicit AutoPlayTrack from the launching intent takes precedence over
                // autoPlayOnStart. Both are cleared so the automatic start happens at most once
                // per launch. As in updateAdapter, playback starts only when the service is
                // stopped, or paused on a different playlist.
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch))
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioBindRequested stays set, so onStart does not bind again and onStop still
            // unbinds.
            audioServiceBound = false;
        }
    };

    /**
     * Updates the time, and the seek bar when set, once a second while the service is playing,
     * posting itself again on whichever view it used; it stops rescheduling once playback stops. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setTimeText(formatTime(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    isTimeDisplayEnabled();
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setTimeText(formatTime(currentTime));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Blinks the time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // blinkVisible starts false, so the first tick hides the time and the next one
                // shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Track index from the launching intent; -1 means none. updateAdapter or audioConnection
     * consumes it, whichever first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Moves the playlist's cursor, then looks the item up through the adapter; without an adapter,
     * item or service nothing is sent.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            // Hand this activity's playlist to the audio service before playing.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Hands over the playlist, turns off cache use and sends PLAY with the index; dropping
            // trackTitleView makes refreshPlaybackUi write the new title.
            audioService.setUseCache(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound, the same intent is used to bind, and the connection
            // callback updates the UI instead.
            if (!audioServiceBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

}
