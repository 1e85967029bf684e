/*
 * Runs a radio-style playlist screen: a RecyclerView of tracks, transport buttons and a time
 * label, with playback handled by a bound AudioService and per-track cache records kept by a bound
 * AudioCacheService. The playlist is either built in onCreate from resource arrays or, when
 * expandable, loaded, expanded and saved by Radio264588_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into a new list for the adapter and service. onStart binds both
 * services and registers three local receivers, and onStop releases each of them, so the two must
 * stay paired. Ringtone-style actions pass through a write-settings and storage-permission chain
 * kept in two pending fields.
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
 * Serves as its own click listener for the play, pause and stop buttons, and as the item-click and
 * context-menu listener that refreshAdapter passes to PlaylistAdapter when it creates the adapter.
 */
public class Radio264588 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the fixed key "material".
     */
    private static MivorioActivity.ParentReachabilityChecker helper = new MivorioActivity.ParentReachabilityChecker();

    /**
     * -1 means unset; onCreate replaces it with AppInfo.getIconResId, and the value is later
     * passed to AppInfo.getAppName to build the fallback share text when no track text is
     * available.
     */
    int stationId = -1;

    // Pending ringtone action and track while a permission request is outstanding
    private int pendingRequestAction = -1;
    /**
     * Both stay -1 while nothing is pending. Every path that completes, declines or cancels the
     * request resets both, and onActivityResult resumes the chain only when both differ from -1.
     */
    private int pendingRequestTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field, so repeated
     * start/stop cycles never register the same receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private Playlist playlist;
    private ActionDialogHelper cacheTracker;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBound turns true only inside onServiceConnected, while bindRequested marks that
     * bindService has been called. onStop unbinds when either is set, so a binding still waiting
     * for its connection is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These switches decide which entries onCreateContextMenu adds and which ones
     * onContextItemSelected acts on; as initialised, only the share entry is enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Toggled by the blink runnable on every tick, so it holds the visibility the next tick will
     * apply.
     */
    private boolean progressVisible = false;

    /**
     * True when the track resources describe a playlist that Radio264588_PlaylistManager must load
     * or expand. onRestart and onStop only involve the manager when it is set, and it is kept
     * across rotation through the saved state.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for expandable
     * playlists and survives rotation through the saved state.
     */
    private boolean needRefresh;
    /**
     * Records a refresh indicator requested before the options menu existed; onCreateOptionsMenu
     * shows the indicator once it has found refreshMenuItem and this flag is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Set in onCreate and cleared by whichever auto-play path runs first, refreshAdapter or the
     * service connection, so the first track is started at most once per launch.
     */
    private boolean startupAutoPlay;
    /**
     * Track index requested through the "AutoPlayTrack" intent extra, or -1 for none; both
     * auto-play paths reset it to -1 after use so a rotation does not restart the track.
     */
    private int autoPlayTrack = -1;
    /**
     * Null whenever the refresh item was removed from the menu; showRefreshing and hideRefreshing
     * then only adjust startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created with the activity, so it runs posted work on the thread that built the activity;
     * showTrackInfo and the metadata error path post dialog changes through it from task
     * callbacks.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused
    private BlinkTimer progressAnimator = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing happens until setTimeText has looked up currentTimeView. Each tick applies
            // progressVisible and then flips it, so successive ticks alternate between visible and
            // invisible.
            if (currentTimeView != null) {
                if (progressVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Holds the boolean that bindService returned for the cache service and is set again on
     * connection; onStop unbinds the cache connection only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * The status scan started when the cache service connects; onStop cancels it with interruption
     * and drops the reference so onPostExecute skips the redraw.
     */
    private CacheStatusTask cacheTask;

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264588_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Always returns "radio_event": the literal is lowercased to "radio" and the suffix appended.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
     * Empty override, so whatever the superclass does on a user-leave hint is not run for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before onStart, which registers all three receivers through this manager, and
        // onStop must use the same instance to unregister them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264588_activity_title);

        // Inflate radio-specific controls row
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // Replaces the stub's layout with the radio controls row before inflating it, so the
            // stub declared in audio_main always becomes the radio controls on this screen.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With -1 the inflated root keeps the id from the radio_controls layout instead of
            // taking an id assigned to the stub.
            musicControlsStub.setInflatedId(-1);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                // Hide view stub if nothing was inflated
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The three transport buttons are looked up once and cached in fields with this activity
        // as their click listener; onClick tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the default -1 is replaced, so a value already set on this instance is kept.
        if (stationId == -1) {
            stationId = AppInfo.getIconResId(this);
        }

        // Restore instance variables
        boolean restoringTrackInfo = false;
        // These keys mirror onSaveInstanceState one for one; renaming a key on one side without
        // the other silently drops that value on rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Track info counts as being restored when the dialog was showing or, below, when a
            // metadata lookup was still in progress for a saved item.
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last status line back into the title label, which the new view
                // hierarchy would otherwise show empty.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification =  intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is wanted only on a fresh launch that did not come from the
        // notification; a rotation, which brings saved state, or a notification tap leaves
        // playback untouched.
        startupAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager does not report a load in progress, the playlist is either loaded
        // through the manager or built right here; otherwise no new request is started and only
        // the refresh indicator is restored.
        if (!Radio264588_PlaylistManager.isLoading(this)) {
            // Expandability is judged from the track types and track files arrays together.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264588_track_types,
                    R.array.Radio264588_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // Accept a playlist up to one day old unless track info is being restored
                long duration = !showingTrackInfo && !restoringTrackInfo ?
                        86400000L : 0L;

                // A fresh open passes 86400000 ms as the accepted age; when the dialog was showing
                // or a lookup was pending, 0 is passed instead.
                loadPlaylist(duration);
            } else {
                // Playlist is not expandable
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id string must match the one in expandPlaylist, so a built-in list and an
                // expanded list are the same playlist.
                builder.id = "Radio264588/radio_playlist_1047550_483435_264588";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Radio264588_track_files,
                        R.array.Radio264588_track_titles,
                        R.array.Radio264588_track_descriptions,
                        R.array.Radio264588_track_types);
                // At this point both playlist and audioService are still null on a new instance,
                // so getShuffleMode returns SEQUENTIAL here.
                trackBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                // The local playlist becomes the built-in list; the service only receives it
                // later, from playTrack, the play button or the service connection.
                playlist = trackBuilder.build();

                // Attaches the adapter now so the list shows at once; the auto-play step inside
                // returns early because the service is not bound yet.
                refreshAdapter();
            }
        } else {
            // PlaylistManager has a playlist in memory
            if (savedInstanceState == null) {
                // Only on a fresh start: both flags take the same expandability result, while
                // after a rotation they keep their restored values.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio264588_track_types,
                        R.array.Radio264588_track_files);
            }

            // If the manager is still expanding, the refresh indicator is shown again, or deferred
            // until the menu exists.
            if (Radio264588_PlaylistManager.isExpanding(this)) {
                // Restore progress indicator
                showRefreshing();
            }
        }

        // Make sure volume controls control music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is read once per creation and stored in the rotation field.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text colour, because no palette colour is known yet.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextRedColor) {
        // -1 for either argument means no value: a swatch of -1 leaves the controls' background as
        // it is, and a text colour of -1 makes applyToolbarColors fall back to the theme's text
        // colour.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextRedColor);
    }

    private void applyToolbarColors(int titleTextRedColor) {
        // The theme lookup runs only when no explicit colour was given; if the theme attribute is
        // missing too, toolbarTextColor keeps its previous value.
        if (titleTextRedColor == -1) {
            int toolbarThemeId = com.mivorio.dev483435.app1047550.ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarThemeResId = com.mivorio.dev483435.app1047550.ThemeUtils.createThemedContext(this, toolbarThemeId);
                toolbarTextColor = com.mivorio.dev483435.app1047550.ThemeUtils.getTextColor(toolbarThemeResId);
            }
        } else {
            toolbarTextColor = titleTextRedColor;
        }

        // The swatch colour starts equal to the text colour and is replaced by the theme's tint
        // for that text colour when a toolbar theme exists.
        toolbarSwatchColor = toolbarTextColor;

        // The theme is resolved a second time here because the first lookup only ran in the -1
        // branch.
        int toolbarThemeId = com.mivorio.dev483435.app1047550.ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarThemeResId = com.mivorio.dev483435.app1047550.ThemeUtils.createThemedContext(this, toolbarThemeId);
            // Get highlight color
            toolbarSwatchColor = com.mivorio.dev483435.app1047550.ThemeUtils.getTintColor(toolbarThemeResId, toolbarTextColor);
        }

        // Apply title text color to custom buttons and indicators
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colour, so the button is drawn
            // entirely in the text colour.
            v.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarTextColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarTextColor);
        }

        v = (ImageView) findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a player-type preference changed while the screen was stopped is
        // picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // The guard prevents a second bind when playTrack already requested one that has not
        // connected yet.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; playerConnection then
            // receives the service and sets serviceBound.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is attempted only while not bound, and its return value becomes
        // cacheBound, so a failed bind is retried at the next start.
        if (!cacheBound) cacheBound = bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            // Create an intent filter for receiving local broadcasts from the AudioService
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Create an intent filter for receiving local broadcasts from SetRingtoneService
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Create an intent filter for receiving local broadcasts from PlaylistManager
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.Radio264588.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev483435.app1047550.Radio264588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev483435.app1047550.Radio264588.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev483435.app1047550.Radio264588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev483435.app1047550.Radio264588.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Has no visible effect until the service connection has supplied audioService.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The manager status is only consulted for expandable playlists, since only they are saved
        // to and loaded from the playlist file.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio264588_PlaylistManager.getStatus(this);
            // Are we returning after expanding a bundled playlist?
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // A saved list is reloaded, accepting a file up to one day old as onCreate does on
                // a fresh open.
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

    @Override
    protected void onPause() {
        super.onPause();
        // Writes the scroll position, player state and current track while the activity is still
        // intact, before the system may end the process.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skips the save when the manager is already saving or expanding, so this stop does not
        // start a second request while one is running.
        if (playlistExpandable && !Radio264588_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // Cancelling here also makes onPostExecute skip the adapter redraw, since it checks
            // isCancelled.
            cacheTask.cancel(true);     // Interrupt thread
            cacheTask = null;
        }

        // Unbind from the playback service
        if (serviceBound || bindRequested) {
            // Unbinding releases this activity's binding; audioService keeps its last reference
            // here until onDestroy clears it.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clean up views that we don't rebuild from the list when we're restarted
        trackTitleView = null;
        // Nulling the cached views forces setTrackTitle and resetProgress to look them up again
        // after a restart.
        seekBar = null;
        // Stops the blink and forces the time label visible, so the label is never left hidden
        // while stopped.
        stopBlinking();

        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        // A metadata lookup still running is interrupted so its callback does not try to show
        // dialogs for a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Stored only while a lookup is running, so onCreate can tell from its presence that the
        // lookup must be restored.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // These instance variables are restored in onCreate()
    }

    /**
     * Asks Radio264588_PlaylistManager to rebuild the playlist from the four resource arrays and
     * save it afterwards, then shows the refresh indicator until PLAYLIST_EXPANDED or an expanding
     * error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264588.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264588_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Must match the id used in onCreate, so both lists are the same playlist.
        builder.id = "Radio264588/radio_playlist_1047550_483435_264588";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // The playlist handed to the manager carries only id, modes and owner; no tracks are added
        // to this builder, and the resource array ids below tell the manager where the tracks come
        // from.
        Radio264588_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264588_track_files);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264588_track_titles);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264588_track_descriptions);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264588_track_types);

        // The same file name is used by loadPlaylist, savePlaylist and the load intent built for
        // download-and-play, so all of them read and write one file.
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264588_playlist.json");
        // Saving is requested together with the expansion, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the menu is not created yet, this only sets startProgressWhenReady for
        // onCreateOptionsMenu.
        showRefreshing();
    }

    private void refreshAdapter() {
        // Update UI

        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as item-click and context-menu
        // listener; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio264588));
        } else {
            PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the top row that savePlaybackState stored under "listIndex", or to row 0
        // when nothing was stored.
        SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
        if (myPrefs != null) {
            int topRowIndex = myPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topRowIndex);
            }
        }

        // Auto-play needs both the list and a connected service; whichever of this method and
        // onServiceConnected finds both present performs it.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            // Playback is started only when the service is stopped, or is paused on a different
            // playlist. A service already playing or paused on this list is left alone.
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                // Play the selected track. But clear the variable
                // so we don't play it again at the next rotation
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (startupAutoPlay) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            // Same rule as for a requested track, applied to the first row.
            if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                playTrack(0);
            }
        } else {
            return;
        }

        startupAutoPlay = false;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION from a detached row, are ignored; any
     * other position starts playback of that row.
     */
    @Override
    public final void onItemClick(int position) {
        // Check for invalid position
        if (position < 0) {
            return;
        }

        // Start playback
        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        // This method gets called when the user clicks an item in the audio list
        if (playlist != null) {
            // The current index moves even when the service is not connected yet, so the list
            // selection follows the tap in any case.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist; without a connected service
        // nothing is sent.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item == null || audioService == null) {
            return;
        }

        // Update audio service with a complete, new Playlist
        audioService.setPlaylist(playlist);
        // The service receives the whole playlist first, so the track index sent below refers to
        // this list.
        audioService.playerType = 3;
        audioService.setUseCache(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());

        intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", position);

        // startService delivers the play command whether or not the binding has connected.
        startService(intent);

        // Erase cached UI widgets
        trackTitleView = null;

        // When not connected, the same play intent is used to bind; bindRequested stops onStart
        // from binding again and makes onStop unbind.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Because trackTitleView was just nulled, updatePlaybackUi rewrites the title from the
            // service's now-playing text, as it only does so when the cached view is null.
            updatePlaybackUi();
        }
    }

    /**
     * One preferences file holds the player settings that setRepeatMode and setShuffleMode write,
     * under "REPEAT_MODE" and "PLAYLIST_MODE".
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev483435.app1047550.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, to the local playlist and to the preferences; null or empty
     * messages skip the toast, which the menu entries rely on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update playlist in audio service...
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // ...and our local playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save new setting to preferences
        SharedPreferences audioSettings = getPlayerPreferences();
        if (audioSettings != null) {
            SharedPreferences.Editor editor = audioSettings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // The mode is stored by enum name, so renaming a RepeatMode constant invalidates
                // stored values; commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        // Only the on-screen repeat indicator passes a message; menu entries pass null and change
        // the mode silently.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist object, then stores it by
     * enum name under "PLAYLIST_MODE"; a null or empty message skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // Update playlist in audio service
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }

        // When the service already holds the local playlist object, this writes the same object a
        // second time, which has no further effect.
        if (pl != null) {
            pl.shuffleMode = mode;
        }

        // Save new setting to preferences
        SharedPreferences audioSettings = getPlayerPreferences();
        if (audioSettings != null) {
            SharedPreferences.Editor editor = audioSettings.edit();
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
     * The local playlist's mode takes precedence, then the service's mode; with neither present,
     * for example in onCreate on a fresh instance, SEQUENTIAL is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Look for shuffle mode in audio service
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaybackState() {
        // Save top-row index
        if (layoutManager != null) {
            // The first fully visible row is saved; when no row is fully visible the result is
            // NO_POSITION and row 0 is stored instead.
            int topRowIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topRowIndex == RecyclerView.NO_POSITION) {
                topRowIndex = 0;
            }

            SharedPreferences myPrefs = getPreferences(MODE_PRIVATE);
            if (myPrefs != null) {
                SharedPreferences.Editor myEditor = myPrefs.edit();
                if (myEditor != null) {
                    myEditor.putInt("listIndex", topRowIndex);

                    if (playlist != null) {
                        // Save player state and track index
                        myEditor.putString("playerState", playlist.playerState.name());
                        // Stored alongside the player state so both describe the same playlist
                        // moment.
                        myEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    myEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The menu is rebuilt from the resource each time, so the share and refresh decisions
        // below run again on every creation, including after rotation.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The share action is pinned to the toolbar with its own icon rather than left to
                // overflow.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Maintain progress when we rotate during a refresh
        if (needRefresh) {
            // Kept so showRefreshing and hideRefreshing can expand and collapse this item later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            // Without a refresh item, showRefreshing can only set startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        // Only some branches set handled; the others fall through to the superclass at the end.
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expansion, so
                // refreshAdapter can restore it afterwards.
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                String text = "";
                // An active service decides the shared text. With a now-playing title "T" on a URL
                // item, the text is listening_to formatted with "T", then a space, then the item's
                // uri.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item0 = audioService.getCurrentItem();
                    // Only items reported as URLs add their address; other items add nothing.
                    if (item0 != null && item0.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item0.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item0 = playlist.getCurrentItem();
                    text = getListeningText(item0);
                }

                // Reached with empty text when the service branch found no usable title or URL, or
                // when no track is selected at all.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                }

                // Share selected text
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are only handled while a playlist exists; otherwise handled stays
                // false and the superclass sees the item.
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
            case R.id.shuffle_mode_off:
                // Shuffle entries leave handled false, so after the mode is set the item is also
                // passed to the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                // Shows a fixed message only; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Sends the service's own stop action to its own class, so the command goes
                    // through startService like the other transport commands.
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }

                handled = true;
                break;
        }

        // Process default actions, like returning home
        return handled || super.onOptionsItemSelected(item);
    }

    // Determines whether the audio service is playing a track from this current playlist
    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the local list is missing; otherwise the answer comes from
        // Playlist.isSamePlaylist.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The menu is only filled for valid positions; each entry's item id carries the position,
        // and its group id selects the action in onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is added only when the row has an item; otherwise only a
                // generic header is set.
                menu.add(MENU_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, while notification and alarm entries
            // depend only on their switches.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position stored by onCreateContextMenu; -1 is left to the
        // superclass.
        final int i = item.getItemId();
        if (i != -1) {
            switch (item.getGroupId()) {
                case MENU_TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(i);
                        if (item0 != null) {
                            item0.type.isLiveStream();
                            // Only the item is recorded here; onPrepareDialog for the progress
                            // dialog reads pendingItem and starts the lookup.
                            pendingItem = item0;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }

                    break;
                case 1:
                    if (ringtoneAllowed) {
                        // From API 23 the write-settings grant is asked for first;
                        // onActivityResult then continues to the storage-permission step with the
                        // stored action and track.
                        if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings()) {
                            requestWriteSettings(1, i);
                        } else {
                            requestRingtonePermission(1, i);
                        }
                    }
                    break;

                case 2:
                    if (notificationSoundAllowed) {
                        if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings()) {
                            requestWriteSettings(2, i);
                        } else {
                            requestRingtonePermission(2, i);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        if (Build.VERSION.SDK_INT >= 23 && !canWriteSettings()) {
                            requestWriteSettings(3, i);
                        } else {
                            requestRingtonePermission(3, i);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // Stays null unless a valid item was found, so nothing is started after
                        // the error toasts.
                        Intent sendIntent = null;
                        String text = "";
                        if (playlist != null) {
                            AudioItem item0 = playlist.getItem(i);
                            if (item0 != null) {
                                text = getListeningText(item0);
                                if (text.length() == 0) {
                                    // Used when the item yielded no text, falling back to the
                                    // app's name for this station.
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                                }

                                // Share selected text
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case MENU_ADD_TO_DOWNLOAD_QUEUE_AND_PLAY_GROUP:
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(i);
                        // Download entries act only on downloadable items that are not live
                        // streams; other rows are ignored silently.
                        if (item0 != null && item0.isDownloadable() && !item0.type.isLiveStream()) {
                            // A fresh request code for every request keeps this play PendingIntent
                            // distinct; with flag 0, two play intents differing only in extras
                            // would otherwise return the first PendingIntent with its old track
                            // index.
                            int requestCode = IdGenerator.nextId();

                            Playlist pl = playlist;
                            String trackTitle = item0.title;

                            Intent playIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", i);
                            playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);

                            if (pl != null) {
                                // The playlist id and the manager's action prefix let the play
                                // command name this playlist even without the activity's object.
                                playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID", pl.id);
                            }

                            // Retrieve this manager's current playlist from manager if need be
                            playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio264588_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TITLE", trackTitle);
                            }

                            // Construct load intent
                            Intent loadIntent = Radio264588_PlaylistManager.createLoadIntent(this, "Radio264588_playlist.json");

                            // The load intent gets its own fresh request code as well, so it never
                            // matches an earlier load PendingIntent.
                            playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            // The PendingIntent wraps the play command; it travels with the
                            // download request, either as a method argument or as the
                            // AUTOPLAY_INTENT extra.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item0.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent0 = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent0.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", item0.uri);
                                    intent0.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", true);
                                    intent0.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent0);
                                }

                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                case MENU_ADD_TO_DOWNLOAD_QUEUE_GROUP:
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(i);
                        if (item0 != null && item0.isDownloadable() && !item0.type.isLiveStream()) {
                            // Queues the download only, with no play request; without a binding
                            // the intent carries AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.download(item0.uri);
                            } else {
                                Intent intent0 = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent0.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", item0.uri);
                                intent0.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false);
                                startService(intent0);
                            }
                        }
                    }

                    break;

                case MENU_CANCEL_DOWNLOAD_GROUP:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // this action.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item0 = playlist.getItem(i);
                        if (item0 != null) {
                            audioCacheService.cancelDownload(item0.uri);
                        }
                    }

                    break;

                case MENU_PLAY_TRACK_GROUP:
                    // Play and resume both restart through playTrack, which hands the whole
                    // playlist to the service and selects the position.
                    playTrack(i);

                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    break;

                case MENU_RESUME_TRACK_GROUP:
                    playTrack(i);

                    getEventPrefix();
                    getActivityTitleForAnalytics();

                    break;

                case MENU_PAUSE_TRACK_GROUP:
                    // Pause is sent only when the service holds this playlist and the row is its
                    // current track, so pausing another row has no effect.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;

                case MENU_STOP_TRACK_GROUP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;

                case MENU_PLAY_FROM_BEGINNING_GROUP:
                    // Rewind the track to its beginning
                    boolean invalidateCurrent = false;
                    // For the service's current track the player seeks to 0 and any stored
                    // progress is reset; for another row only the cache service's stored progress
                    // is reset.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.playerType = 3;
                            audioService.setUseCache(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(i), 0);
                            }
                            invalidateCurrent = true;
                        } else if (audioCacheService != null) {
                            // Without a bound cache service a non-current row cannot be rewound,
                            // and no redraw follows.
                            audioCacheService.setProgress2(playlist.getUri(i), 0);
                            invalidateCurrent = true;
                        }
                    }

                    if (invalidateCurrent) {
                        // Refresh ourselves
                        RecyclerView.Adapter theAdapter = recyclerView.getAdapter();
                        // Redraws all rows so the reset progress shows.
                        if (theAdapter != null) {
                            theAdapter.notifyDataSetChanged();
                        }
                    }

                    break;

                case MENU_DELETE_IF_DOWNLOADED_GROUP:
                    if (playlist != null) {
                        AudioItem item0 = playlist.getItem(i);
                        if (item0 == null) {
                            break;
                        }

                        // Deletes through the bound service when available, otherwise through a
                        // DELETE intent to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item0.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", item0.uri);
                            startService(cacheIntent);
                        }
                    }

                    break;

                // Groups this method does not know are passed to the superclass.
                default:
                    return super.onContextItemSelected(item);

            }

            // Every known group reports the selection as handled, even when its guard skipped the
            // action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Remembers the action and track, then either applies them at once when storage permission is
     * held or asks for it; the action value 1, 2 or 3 doubles as the permission request code.
     */
    private void requestRingtonePermission(int action, int position) {
        pendingRequestAction = action;
        pendingRequestTrack = position;
        // Without the storage permission the request goes through a system dialog, and
        // onRequestPermissionsResult completes it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown first when the platform advises one; the request is
            // made only after the user confirms.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored action is the request code, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Radio264588.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestAction);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // forget about the ringtone
                                pendingRequestAction = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the rationale with back or an outside tap forgets the request
                        // just as Cancel does.
                        pendingRequestAction = -1;
                        pendingRequestTrack = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        action);

                // The ringtone is set in onRequestPermissionsResult() once permission is granted
            }
        } else {
            // Actions map to types: 1 stays 1, 2 stays 2, and 3 becomes 4, which getTypeLabel
            // names the alarm sound.
            switch (action) {
                case 1:
                    setMediaAs(position, 1);
                    break;
                case 2:
                    setMediaAs(position, 2);
                    break;
                case 3:
                    setMediaAs(position, 4);
                    break;
            }

            // The request is complete once applied, so the pending fields return to -1.
            pendingRequestAction = -1;
            pendingRequestTrack = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the actions stored by requestRingtonePermission. A denied or
     * interrupted request, which gives an empty result array, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The track comes from pendingRequestTrack, because the permission result carries
                // only the request code.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setMediaAs(pendingRequestTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setMediaAs(pendingRequestTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setMediaAs(pendingRequestTrack, 4);
                }
                break;

            // Codes other than 1 to 3 belong to the superclass.
            default:
                // Other results
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset after every result, including the default branch, so a stale action cannot run
        // later.
        pendingRequestAction = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Stores the action and track, then asks the user before opening the system write-settings
     * page; onActivityResult with code 50 picks up the result.
     */
    private void requestWriteSettings(int action, int position) {
        pendingRequestAction = action;
        pendingRequestTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request code 50 is what onActivityResult checks to resume the ringtone
                        // chain.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev483435.app1047550"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // forget about the ringtone
                        pendingRequestAction = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestAction = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Below API 23 no separate grant exists, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Ids for the managed dialogs; showDialog builds each through onCreateDialog once and
     * refreshes it through onPrepareDialog whenever it is shown.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_PROGRESS = 3;

    /**
     * Inflated with the track-info dialog; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text; reset to 0 for each new lookup and restored
     * after rotation.
     */
    int trackInfoScrollY;

    /**
     * These fields feed onPrepareDialog; a null or empty value hides that section's heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Saved in bundle
    AudioItem pendingItem;
    /**
     * The metadata task currently running, cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    BackgroundTask pendingTask;
    /**
     * Holds the URI of the last stream whose info lookup failed. volatile makes a write from
     * whatever thread runs the error callback visible to later reads on the UI thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * Can be called from a task callback; the UI work is posted to the handler so it runs on the
     * activity's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo resolvedTrack) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // Order matters: the progress dialog is removed before the fields are filled and the
            // info dialog is shown, so onPrepareDialog sees the new values.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, resolvedTrack);
                    // A new result always opens at the top of the text.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URI other than the last failed one. After a lookup of "u" fails,
     * lastBadHtml is "u", so reopening that stream skips the network lookup and shows empty info.
     */
    private boolean hasNewMetadata(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id; removeDialog discards the progress dialog so the
     * next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                // Inflated without a parent because the dialog supplies its own container.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK and on cancel stops the dialog from
                                // being reported as showing in the saved state.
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

            case DIALOG_PROGRESS:
                // Indeterminate progress shown while the lookup that onPrepareDialog starts is
                // running.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only acts while a task is pending; the task is interrupted
                        // and the item forgotten.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * For track info this fills the reused dialog from the current field values; for progress it
     * starts the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while the flag is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section has a heading, a divider line and a text view, all shown
                    // together or hidden together.
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) { v.setVisibility(View.VISIBLE); }
                        if (v2 != null) { v2.setVisibility(View.VISIBLE); }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Empty or null value: the whole artist section is hidden.
                        if (v != null) { v.setVisibility(View.GONE); }
                        if (v2 != null) { v2.setVisibility(View.GONE); }
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    v2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) { v.setVisibility(View.VISIBLE); }
                        if (v2 != null) { v2.setVisibility(View.VISIBLE); }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) { v.setVisibility(View.GONE); }
                        if (v2 != null) { v2.setVisibility(View.GONE); }
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    v2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) { v.setVisibility(View.VISIBLE); }
                        if (v2 != null) { v2.setVisibility(View.VISIBLE); }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) { v.setVisibility(View.GONE); }
                        if (v2 != null) { v2.setVisibility(View.GONE); }
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) { v.setVisibility(View.VISIBLE); }
                        if (v2 != null) { v2.setVisibility(View.VISIBLE); }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) { v.setVisibility(View.GONE); }
                        if (v2 != null) { v2.setVisibility(View.GONE); }
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    v2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) { v.setVisibility(View.VISIBLE); }
                        if (v2 != null) { v2.setVisibility(View.VISIBLE); }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling immediately would use the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) { v.setVisibility(View.GONE); }
                        if (v2 != null) { v2.setVisibility(View.GONE); }
                        if (tv != null) { tv.setVisibility(View.GONE); }
                    }
                }

                break;
            case DIALOG_PROGRESS:
                // A local copy is captured because the callbacks below run later, when pendingItem
                // may already have been cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use the stream info lookup; other items read embedded tags from
                    // an asset or a remote file.
                    if (item.type.isLiveStream()) {
                        // A stream whose previous lookup failed is not queried again.
                        if (hasNewMetadata(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.PlayerListener listener = new StreamInfoTask.PlayerListener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo resolvedTrack) {
                                    showTrackInfo(item, resolvedTrack);
                                }
                                @Override
                                public void onError(String url, int code) {
                                    lastBadHtml = item.uri;
                                }
                            };

                            // Stored as pendingTask before running so a cancel of the progress
                            // dialog can interrupt it.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Metadata for this stream was unavailable before
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback audioDownloadListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null result becomes an empty TrackInfo, so the dialog still
                                // opens, with the tag sections hidden.
                                final TrackInfo audioTrack = info != null ? info : new TrackInfo();
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_PROGRESS);

                                trackInfoTitle = item.title;
                                trackInfoArtist = audioTrack.artist;
                                trackInfoAlbum = audioTrack.album;
                                trackInfoYear = audioTrack.year;
                                // An empty stream summary hides that section for non-stream items.
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Bundled assets are opened locally instead of over the network.
                        if (item.isAsset()) {
                            // Read the metadata from the bundled asset
                            AssetMetadataTask task = new AssetMetadataTask(audioDownloadListener);
                            pendingTask = task;
                            try {
                                String uri = item.uri;
                                // Prepend folder path to file name if needed
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty folder is prefixed: folder "audio" with uri "a.mp3"
                                // gives "audio/a.mp3"; a null or empty folder leaves the uri
                                // unchanged.
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                                // openFd throws an IOException when the asset is missing or stored
                                // compressed, which the catch below handles.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                // On failure the info dialog still opens, through the posted call,
                                // with no stream metadata.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Remote files are read through the stream metadata task, which
                            // reports to the same callback.
                            StreamMetadataTask task = new StreamMetadataTask(audioDownloadListener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Nothing to look up: the progress dialog is removed on the next handler turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_PROGRESS);
                                pendingItem = null;
                            }
                        });
                    }
                }

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Returning from settings page
                if (pendingRequestAction != -1 && pendingRequestTrack != -1) {
                    // Once writing settings is allowed, the chain continues with the storage
                    // permission for the same action and track.
                    requestRingtonePermission(pendingRequestAction, pendingRequestTrack);
                }
            } else {
                // The grant was not given, so the pending request is dropped.
                pendingRequestAction = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback state on a background thread, and returns whether any record changed so
     * onPostExecute can redraw the list.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Reads the activity's playlist and audio service once, at the start, from a background
         * thread.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = Radio264588.this.playlist;
            AudioService audioService = Radio264588.this.audioService;
            // Nothing is checked without a playlist and a bound cache service; the result is then
            // false.
            if (playlist != null && audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cleanup = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, the marker is AudioItem.empty()
                    // instead of the service's item, and the current-item branch below also
                    // requires isSamePlaylist, so no row of this list gets a live playback state.
                    AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = playlist.size();
                    // The loop also checks isCancelled, so onStop's cancel ends the scan between
                    // items.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        // Computed once per item and used both to clear stale playback states and
                        // to apply the live one.
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Only records reported complete are reconciled with the disk.
                        if (audioCacheService.isComplete(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // A cached flag survives only when caching is enabled and the file
                            // still exists; otherwise the flag is cleared.
                            if (cacheItem.cached) {
                                // Reset the flag if the cached file is no longer on disk
                                if (!(cacheEnabled && isCachedFileOnDisk(cacheItem.fileName))) {
                                    audioCacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && isCachedFileOnDisk(cacheItem.fileName)) {
                                    // This item is on disk
                                    audioCacheService.setFlag(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download enabled, queued items that can be downloaded are
                            // handed to the cache service again.
                            if (cleanup && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isSamePlaylist || !isCurrentItem)) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current item on this list is reset to STOPPED, so its
                                // state matches the service.
                                audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item gets the live state: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (isSamePlaylist && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                // Neither playing nor paused: this record is left as it is and the
                                // row does not count as changed.
                                continue;
                            }

                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the disk check runs, and no playback states are
                    // touched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (audioCacheService.isComplete(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // A cached file that is still present needs no change, so the row
                                // is skipped.
                                if (cacheEnabled && isCachedFileOnDisk(cacheItem.fileName)) {
                                    continue;
                                }

                                audioCacheService.setFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (cacheEnabled && isCachedFileOnDisk(cacheItem.fileName)) {
                                    audioCacheService.setFlag(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask returns Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled scan or one without changes leaves the list alone.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean hasTelephony() {
        // Returns true when the manager is unavailable, so only a device reporting PHONE_TYPE_NONE
        // counts as lacking telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without telephony has no ringtone to set
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, a non-stream item, and
     * telephony for type 1; the first failing check shows its own message, otherwise
     * SetRingtoneService receives the item, folder and type.
     */
    private void setMediaAs(int position, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        // Nothing can be written without mounted external storage.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (item != null) {
                    // A live stream has no file that could be set as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Type 1, the ringtone, is refused on devices without telephony; notification
                    // and alarm sounds still proceed.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The folder travels with the item, since asset items are stored by file name
                    // relative to it.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the types used by setMediaAs: 1, 2 and 4.
     */
    private String getTypeLabel(int type) {
        switch(type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                // Any other value is rejected with an exception, so action 3 must be converted to
                // 4 before reaching this method.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private String getListeningText(AudioItem item) {
        // Compose the title with artist, album and year, plus the stream URL for streams
        String text = "";
        // With title "Song", artist "A", no album and year "2001", the title becomes "Song (A,
        // 2001)"; album and year alone give "Song (B, 2001)" for album "B".
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String publishYear = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = publishYear != null && publishYear.length() > 0;

                // The parenthesis is added only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + publishYear;
                            }
                        } else if (hasYear) {
                            title += ", " + publishYear;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + publishYear;
                        }
                    } else if (hasYear) {
                        title += publishYear;
                    }

                    title += ")";
                }

                if (item.isUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            } else {
                // Without a title the URI alone is used; with neither, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Always passes the result through the listening_to format, even when the text is empty.
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        // Every transport button routes through this method and is identified by view id.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the local playlist to the service first, then asks for its current
                // index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // A playlist with no selected track passes whatever getCurrentIndex returns in
                // that case.
                intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, the service steps to the previous track;
            // otherwise only the local selection moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Moves the selection only; no playback starts.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // A manual advance of the local selection, with no playback.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes starting from whatever getShuffleMode reports,
            // and shows a toast with the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat cycle goes from OFF to one track, from one track to all tracks, and from
            // all tracks back to OFF. The starting mode is the playlist's current one, or OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Each press advances the cycle by one step, and setRepeatMode applies the new mode
            // and shows a toast.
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

    /**
     * Receives the AudioService when the binding connects; it adopts or hands over the playlist,
     * refreshes the controls and may start auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder theBinder = (ServiceBinder) binder;
            // The service comes from a reference held by the binder, so audioService is checked
            // again before use below.
            audioService = (AudioService) theBinder.serviceRef.get();
            serviceBound = true;

            // Update UI
            showsCurrentTime();
            updatePlaybackUi();

            // A service paused on this playlist starts the time label blinking immediately after
            // reconnecting.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // The audio service manages its playlist across different activities
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                boolean isSame = playlist.isSamePlaylist(pl);
                // A service holding a non-empty list of the same identity keeps its list; a
                // service with no list or an empty one receives the local list. A non-empty
                // different list is left untouched.
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSamePlaylist(pl)) {
                        // Use the service's playlist, which remembers the current track
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setUseCache(usesCache());
                        usesCache();
                        // The adapter is repointed to the service's list object so rows show the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    // The local list is handed over, because the service has nothing to play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setUseCache(usesCache());
                }

                usesCache();

                // Repeats refreshAdapter's auto-play here, because the connection may arrive after
                // the adapter was set and would otherwise never start the requested track.
                if (autoPlayTrack >= 0) {
                    // Clear the variable so we don't play it again at the next rotation
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startupAutoPlay = false;
                    return;
                }

                // Same rule for the first track on a fresh launch; the flag is cleared whether or
                // not playback started.
                if (startupAutoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                        playTrack(0);
                    }
                    startupAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at its data files and starts a status scan of the
     * list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder theBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) theBinder.serviceRef.get();
            cacheBound = true;
            // Two file names are used: a shared cache data file and one named after this screen,
            // which is loaded.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoad("Radio264588_cache.dat");
            // A new scan starts on each connection, replacing the reference to any earlier one.
            cacheTask = new CacheStatusTask();
            cacheTask.execute();
            usesCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTracker = null;
            usesCache();
        }
    };

    /**
     * Updates the position display once per second while the service is playing; when playback
     * stops, it simply does not reschedule itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means no position, which is shown as "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                // Rescheduling only while playing ends the loop on pause or stop without extra
                // bookkeeping.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Without a seek bar, the time label carries the update loop.
                showsCurrentTime();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesCache();
        }
    }

    /**
     * Turns the manager's local broadcasts into playlist changes for the adapter and the service;
     * only loaded, not-loaded, expanded and error actions do any work.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            // Whether the service should take the new list is decided before the local playlist is
            // replaced: true when the service has no list or one with the same identity as the
            // current local list.
            if ("com.mivorio.dev483435.app1047550.Radio264588.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // Read before the replacement, so the previous list's shuffle mode carries over;
                // the repeat mode always becomes OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio264588_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first carries the service's current track and state into the new
                    // list before the adapter shows it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded list is saved back at once through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    showsSeekBar();
                    showsCurrentTime();
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                    usesCache();
                }
            } else if ("com.mivorio.dev483435.app1047550.Radio264588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev483435.app1047550.Radio264588.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio264588_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    usesCache();
                }

                // The indicator is hidden even when the manager returned no playlist.
                hideRefreshing();
            } else if ("com.mivorio.dev483435.app1047550.Radio264588.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev483435.app1047550.Radio264588.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The extra must be a PlaylistStatus constant name, since valueOf rejects any
                    // other string with an exception.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only an expansion error clears the refresh indicator, which is the only
                        // one showing progress.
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
     * Applies the service's local broadcasts to the controls, but only while the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped so they cannot change this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");
                intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);

                // The state name must match an AudioService.PlaybackState constant; valueOf
                // rejects any other string with an exception.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While preparing, the pause button is shown and the time starts at "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // On stop the progress resets and the title is cleared, unless it already
                    // shows the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();

                        // The placeholder is kept; any other title is blanked.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole control row and restarts the once-per-second
                    // update.
                    case Playing:
                        showsSeekBar();
                        showsCurrentTime();
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Pause brings back the play button and starts the time label blinking.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so per-row state icons follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the broadcast extra, 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    showsCurrentTime();
                    int position = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(position));
                }
            } else if ("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a text arriving while the service is stopped is
                // blanked unless the label already shows the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // For example, a stopped service announcing "Tune" while the label shows an
                    // old title leaves the label empty.
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title label; a broadcast without a message changes
                // nothing.
                String text = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * The manager loads this screen's playlist file, accepting a file no older than maxAge
     * milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264588.PlaylistManager.action.LOAD", null,
                this, Radio264588_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264588_playlist.json");
        // onCreate passes 86400000 or 0 here, and onRestart passes 86400000.
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager and then starts the SAVE request for the shared
     * playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264588.PlaylistManager.action.SAVE", null,
                this, Radio264588_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264588_playlist.json");
        // Set before startService, so the manager saves this list object.
        Radio264588_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With the menu item present its action view is expanded at once; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // No menu yet, for example during onCreate.
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any deferred request too, so a later menu creation does not show the indicator again.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings title, time and buttons in line with the service, but only while the service holds
     * this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // An inactive service shows "0:00" with no title change.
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

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing first guarantees a single update loop even when this method
                        // runs several times in a row.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }

            } else {
                setTimeText("0:00");
            }

            // The buttons follow the service's playing state even when it is not active.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Play and pause are mutually exclusive: pause shows only when playing this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // For example, isPlaying true while the service plays another list still shows the play
        // button.
        boolean playButtonVisible = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (!playButtonVisible) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playButtonVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    int rotation = -1;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queuing another.
     */
    private Toast toast = null;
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
     * Cached views looked up on first use; onStop nulls the title view and seek bar so they are
     * found again after a restart.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Stays null on this screen unless resetProgress finds a view with the seekbar id.
     */
    private SeekBar seekBar;
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Looks up the time label on first use and keeps it; nothing is written if the layout has no
     * such view.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Group ids for the per-track context menu entries, distinct from groups 1 to 4 used by the
     * sound and share entries; the item id carries the track position.
     */
    private static final int MENU_TRACK_INFO_GROUP = 6;
    private static final int MENU_ADD_TO_DOWNLOAD_QUEUE_AND_PLAY_GROUP = 11;
    private static final int MENU_ADD_TO_DOWNLOAD_QUEUE_GROUP = 12;
    private static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int MENU_PLAY_TRACK_GROUP = 14;
    private static final int MENU_RESUME_TRACK_GROUP = 15;
    private static final int MENU_PAUSE_TRACK_GROUP = 16;
    private static final int MENU_STOP_TRACK_GROUP = 17;
    private static final int MENU_PLAY_FROM_BEGINNING_GROUP = 18;
    private static final int MENU_DELETE_IF_DOWNLOADED_GROUP = 19;

    /**
     * Stores the text even when no label exists, so onSaveInstanceState can save it and onCreate
     * restore it.
     */
    private void setTrackTitle(String text) {
        // statusText is also compared against the no_track placeholder by the stop and now-playing
        // handlers.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * False without a bound cache service or with an empty key; otherwise true only when the cache
     * service's path for the key exists as a file.
     */
    private boolean isCachedFileOnDisk(String cacheKey) {
        return audioCacheService != null && cacheKey != null && cacheKey.length() > 0
                && new File(audioCacheService.getFilePath(cacheKey)).exists();
    }

    /**
     * Fills the track-info fields for a stream from its item and the resolved stream information;
     * artist, album and year are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo resolvedTrack) {
        // The comparison is by reference with the object ShoutcastInfo.empty() returns, so only
        // that object takes the no-metadata branch.
        if (resolvedTrack != null && resolvedTrack != ShoutcastInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");
            if (resolvedTrack.getSongTitle().length() > 0) {
                // Station "Radio" with song "Tune" gives "Radio", a blank line, then "Tune"; an
                // empty song title leaves just the station title.
                trackInfoTitle = item.title + lineBreak + lineBreak + resolvedTrack.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Builds five lines: online or offline from the status (0 means offline), current and
            // unique listeners, peak, maximum and bitrate, joined by the platform line separator.
            trackInfoShoutcast = getString(resolvedTrack.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                    getString(R.string.metadata_current_listeners,
                            resolvedTrack.currentListeners, resolvedTrack.uniqueListeners) + lineBreak +
                    getString(R.string.metadata_peak_listeners,
                            resolvedTrack.peakListeners) + lineBreak +
                    getString(R.string.metadata_max_listeners,
                            resolvedTrack.maxListeners) + lineBreak +
                    getString(R.string.metadata_bitrate,
                            resolvedTrack.bitrate);
        } else {
            // No metadata at all
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Stream lookups provide no tags, so these are emptied to hide their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Only acts once the time label has been looked up; the label is always left visible.
     */
    private void stopBlinking() {
        if (progressAnimator != null && currentTimeView != null) {
            progressAnimator.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the seek bar, if found, and the time label back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (progressAnimator != null) {
            progressAnimator.start();
        }
    }

    /**
     * Positions are formatted by TimeFormatter, as in updatePlaybackUi.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Loaded and expanded playlists always start with repeat OFF.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new list to the service; when the service already holds a list, its current
        // track and state are first copied over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no list in the service, the new one is handed over as it is.
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service's list is the local one, the index work is skipped and only the
                // state is copied.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service list with another identity is left alone; the new list is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched for in the new list.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Search by item first and by URI second. For example, a current item
                            // at index 3 in the service's list that now sits at 5 in the new list
                            // gives index 5.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's selection unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service held a list, even when the
                // index was not touched.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service held no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Fixed feature switches for this radio activity
    private static boolean showsSeekBar() {
        return false;
    }

    private static boolean showsCurrentTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Returns false, so every setUseCache(usesCache()) call switches caching off in the service.
     */
    private static boolean usesCache() {
        return false;
    }

    /**
     * Palette colour from onToolbarSwatchReady, also applied to the music controls' background.
     */
    private int toolbarColor;
    /**
     * Both colours start at the same fixed default until applyToolbarColors replaces them.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarSwatchColor = -536870913;
}
