/*
 * Shows a list of radio stations, built from string-array resources or loaded in the background,
 * in a RecyclerView through PlaylistAdapter, and controls playback by sending action intents to a
 * bound AudioService. onStart binds AudioService and AudioCacheService and registers three local
 * broadcast receivers, and onStop unbinds both services and unregisters the receivers. When the
 * playlist is expandable, Radio264586_PlaylistManager loads, expands and saves it, and
 * PlaylistManagerReceiver answers its broadcasts by adopting the delivered playlist and passing it
 * to both the adapter and the service. Each row's context menu offers track info dialogs,
 * ringtone, notification and alarm assignment behind permission checks, sharing and cache actions.
 * The now-playing bar is kept current from service broadcasts and from a progress updater that
 * repeats every second while playing.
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

import java.io.File;
import java.io.IOException;

/**
 * Handles taps on the transport buttons and receives the adapter's row-click and context-menu
 * callbacks, so rows and buttons both lead back into playTrack, the service intents and the
 * dialogs defined here.
 */
public class Radio264586 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One checker is shared by every instance of this activity, and isParentReachable passes it
     * the activity together with the fixed key "material".
     */
    private static MivorioActivity.ParentReachabilityChecker activityHelper = new MivorioActivity.ParentReachabilityChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView timeCurrentView;
    /**
     * shareAllowed controls the share entry in each row's context menu and its handler, while
     * shareMenuEnabled decides in onCreateOptionsMenu whether the toolbar share action is shown or
     * removed.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState records it,
     * onPrepareDialog reapplies it after the description is set, and every new fetch resets it to
     * 0 so a new track opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. They are filled by fetchTrackInfo or the metadata
     * callback and restored from the saved bundle. In onPrepareDialog a null or empty value hides
     * the heading, divider line and text of that section.
     */
    String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True only on a fresh launch that did not come from the notification. refreshAdapter or
     * onServiceConnected, whichever has both playlist and service first, then starts track 0 once
     * and clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * -1 marks the value as not resolved yet. onCreate fills it from AppInfo.getIconResId, and the
     * share paths pass it to AppInfo.getAppName to build the fallback share text.
     */
    int themeColorId = -1;
    /**
     * Flipped by the blinker on each tick, so the time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean progressVisible = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation, so the item survives a rotation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. Its OK button and cancel clear it, and it is saved
     * across recreation so onPrepareDialog refills a restored dialog.
     */
    boolean showingTrackInfo;
    /**
     * True when the track list must be built by Radio264586_PlaylistManager rather than directly
     * from the resource arrays. It controls loading in onCreate, reloading in onRestart and saving
     * in onStop.
     */
    private boolean playlistExpandable;
    private boolean retainedInstance;
    /**
     * Background pass over the playlist that reconciles cache records. It starts when the cache
     * service connects and is cancelled and dropped in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    private AudioService audioService;
    /**
     * Holds the result of bindService, so onStop unbinds the cache connection only when a binding
     * was actually made.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Last text sent to the track title view. It is saved and restored so the now-playing line
     * survives recreation, and comparing it with the no_track string decides whether a stop clears
     * the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private ActionDialogHelper pendingCache;
    /**
     * Created together with the activity on the UI thread, so runnables posted from metadata
     * callbacks run there and can touch dialogs and fields.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Swatch colour most recently applied as the background of the music_controls bar.
     */
    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared checker for this activity and the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array in resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264586_activity_title);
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

    @Override
    protected void setContentView() {
        // Uses audio_main, which must provide the music_controls stub, the recycler, the track
        // title and time views and contentAdLayout that the rest of this class looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264586_activity_title);

        // The music_controls stub is swapped for radio_controls. If the stub is absent the layout
        // is used as it is, and the button lookups below then simply find nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated radio_controls root keeps its own id instead
            // of taking one from the stub.
            stub.setInflatedId(-1);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each transport button is looked up once and sent to onClick. A missing id leaves its
        // field null, and updatePlayPauseButtons tries the lookup again later.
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

        // Obtain a reference to the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Improve performance if you know that changes in content do not change the size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Set the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The icon resource is resolved only once per instance; -1 is the unset marker.
        if(themeColorId == -1) {
            themeColorId = AppInfo.getIconResId(this);
        }

        // Restores the dialog and status state written by onSaveInstanceState. Missing keys read
        // back as false, null or 0, which matches a fresh start.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // lastBadHtml holds the uri of the last live stream whose info request reported an
            // error, so isDifferentStatus can skip asking for it again.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle writes the text back into statusText and puts it into the title view,
            // so the restored line shows at once.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if(intent != null) {
            // AutoPlayTrack names a track index to start once both service and playlist are ready;
            // -1 means none was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track applies only to a cold start. Recreation, which has a saved
        // bundle, and launches from the notification leave current playback alone.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // If the manager is idle, this decides between a background load for expandable lists and
        // a playlist built directly from resources. If it is busy, its pending broadcast will
        // deliver the playlist instead.
        if(!Radio264586_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264586_track_types, R.array.Radio264586_track_files);
            if(playlistExpandable) {
                // The load below passes 24*60*60*1000 = 86,400,000 ms, one day, as its maximum-age
                // extra, or 0 while track info is involved.
                needRefreshAction = true;
                // Load immediately while track info is shown or being fetched
                loadPlaylist((!showingTrackInfo && (pendingTrack == null)) ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // Non-expandable path: the tracks come straight from the four parallel resource
                // arrays, and no manager or refresh action is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same id, so isSamePlaylist can match a service playlist
                // built either way.
                builder.id = "Radio264586/radio_playlist_1047550_483435_264586";
                builder = builder.addTracks(this, R.array.Radio264586_track_files, R.array.Radio264586_track_titles, R.array.Radio264586_track_descriptions, R.array.Radio264586_track_types);
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                // On a fresh create both playlist and audioService are still null, so
                // getShuffleMode falls through to SEQUENTIAL.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Creates the adapter for the new list. audioService is normally still null here,
                // so the auto-play step in refreshAdapter waits for onServiceConnected.
                refreshAdapter();
            }
        } else {
            // The manager is already busy. On a first launch the refresh action is still requested
            // when the list is expandable; after recreation the restored flags are kept.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264586_track_types, R.array.Radio264586_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu has not been created yet at this point, so refreshMenuItem is null and
            // showRefreshAction only sets startProgressWhenReady for onCreateOptionsMenu to use.
            if(Radio264586_PlaylistManager.isSavingOrExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys then change the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the screen rotation at creation; it stays -1 if no display is returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colour from the toolbar theme, because no palette
        // swatch exists yet.
        applyThemeColors(-1);
    }

    /**
     * themeColor -1 means the text colour of the toolbar theme is used; any other value is used as
     * it is. If no toolbar theme resolves, toolbarThemeColor keeps its previous value. The tinted
     * variant goes into toolbarTextColor, while the controls are coloured with toolbarThemeColor.
     */
    private void applyThemeColors(int themeColor) {
        if(themeColor == -1) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            toolbarThemeColor = themeColor;
        }
        // Without a toolbar theme the text colour simply equals the theme colour; otherwise it is
        // replaced by the tint that ThemeUtils derives for that theme.
        toolbarTextColor = toolbarThemeColor;
        final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarTheme), toolbarThemeColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null) {
            // SRC_IN keeps the icon's alpha shape and fills it with the given colour, so the play,
            // pause and stop glyphs take on the toolbar colour.
            playIcon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(toolbarThemeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(toolbarThemeColor);
        }
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if(stopIcon != null) {
            stopIcon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor) {
        int color = swatch;
        if(color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Builds the lower-cased activity type followed by "_event", which gives radio_event.
     */
    private static String analyticsEventName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Radio".toLowerCase());
        builder.append("_event");
        return builder.toString();
    }

    /**
     * Track whose info is being fetched. It is set before DLG_GET_TRACK_INFO is shown, read in
     * onPrepareDialog, cleared on success or failure, and saved in the bundle under
     * GettingTrackInfo.
     */
    AudioItem pendingTrack;
    /**
     * The metadata task currently running for the info dialog. Cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    BackgroundTask trackInfoTask;
    /**
     * Uri of the last live stream whose info request failed. It is saved across recreation and
     * compared in isDifferentStatus.
     */
    volatile String lastBadHtml;

    /**
     * Ids for the managed dialogs: 2 shows the fetched info, and 3 shows a spinner while
     * onPrepareDialog starts the fetch.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GET_TRACK_INFO = 3;

    /**
     * permissionRequestCode and permissionRequestTrack are -1 when no request is pending. Together
     * they carry the chosen sound type and row across the confirm dialog, the system permission
     * prompt and the write-settings screen.
     */
    private int permissionRequestCode = -1;
    /**
     * Request code for the system write-settings screen. It differs from the sound request codes 1
     * to 3, so onActivityResult can recognise it.
     */
    private static final int WRITE_SETTINGS = 50;
    private int permissionRequestTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These codes double as the context-menu group ids 1, 2 and 3, so the group id can be passed
     * straight on as the permission request code.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    private Toast toast = null;
    /**
     * With notificationAllowed, alarmAllowed and ringtoneAllowed false, the matching context-menu
     * entries are left out and their handlers do nothing.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private int toolbarThemeColor = 0xDFFFFFFF;
    private int toolbarTextColor = 0xDFFFFFFF;
    private Playlist playlist;
    /**
     * serviceBinding marks a bindService call still waiting for onServiceConnected, so onStart
     * does not bind twice and onStop still unbinds a binding that is not yet complete.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;

    @Override
    protected void onStart() {
        super.onStart();

        // The stored player type is read again on each start, so a change made elsewhere takes
        // effect when the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the player service if needed. The connection
        // callback then stores audioService and runs the auto-play logic.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns false when the service cannot be bound; cacheServiceBound then stays
        // false and onStop skips unbinding.
        if(!cacheServiceBound) cacheServiceBound = bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null. onStop nulls the field after
        // unregistering, so every start registers exactly one instance.
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listens for the outcome of SetRingtoneService, which setAsRingtone starts.
        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receives the manager's results for the load, expand and save requests sent by
        // loadPlaylist, expandPlaylist and savePlaylist.
        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev483435.app1047550.Radio264586.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264586.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264586.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264586.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the bar from any service reference kept from earlier; onServiceConnected
        // repeats this once the new binding is complete.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        // When returning from the stopped state, an expandable playlist catches up with the
        // manager: EXPANDED starts another expansion, and SAVED reloads the saved file with the
        // one-day maximum age.
        super.onRestart();

        if(playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio264586_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        // Stores the list scroll position and player state each time the activity leaves the
        // foreground, so refreshAdapter can scroll back to the same row.
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving or expanding, so two
        // writes to the same file are not started at once.
        if(playlistExpandable) {
            if(!Radio264586_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache pass holds a reference to this activity, so it is cancelled before the
        // services it reads are unbound.
        if(cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A completed or still pending binding is undone here.
        if(serviceBound || serviceBinding) {
            // unbindService is called for both a finished and a still-pending binding, and the two
            // flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregistering and nulling each receiver pairs with the null checks in onStart.
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so setTrackTitle and the Stopped handler look them up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;
        // Stopping the blinker and forcing the time view visible means a pause blink never leaves
        // the view hidden.
        if(blinker != null) {
            blinker.stop();
        }
        if(timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Collapses any refresh progress and clears the deferred request, since the manager's
        // broadcasts are no longer received after this point.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled so it cannot post into a destroyed activity. audioService
        // is released only here, not in onStop.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The track whose info is being fetched is saved only when such a fetch is in progress.
        if(pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read only while it is on screen; otherwise the last
        // stored trackInfoScrollY field is kept.
        if(showingTrackInfo && (trackInfoView != null)) {
            View scrollContainer = trackInfoView.findViewById(R.id.scrollview);
            if(scrollContainer != null) {
                trackInfoScrollY = scrollContainer.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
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
     * Hands a playlist with the fixed id and current modes, but no tracks added, to the manager
     * through its static setter. It then asks the manager service to fill it from the four
     * resource arrays and save it as Radio264586_playlist.json; PLAYLIST_EXPANDED later delivers
     * the result.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev483435.app1047550.Radio264586.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264586_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio264586/radio_playlist_1047550_483435_264586";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist tempPlaylist = builder.build();
        // The playlist is handed over through a static field rather than as an intent extra, so it
        // must be set before startService.
        Radio264586_PlaylistManager.setPlaylist(tempPlaylist);
        playlistIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264586_track_files);
        playlistIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264586_track_titles);
        playlistIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264586_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264586_track_types);
        playlistIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264586_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // Shows refresh progress, or defers it until the menu exists; PLAYLIST_EXPANDED or an
        // expanding error hides it again.
        showRefreshAction();
    }

    private void refreshAdapter() {
        // Can be reached from a broadcast before onCreate has assigned the view, in which case
        // nothing happens.
        if(recyclerView == null) {
            return;
        }
        final SharedPreferences prefs;
        final int index;

        // The adapter is created once with this activity as all three listeners; later calls only
        // swap its playlist.
        if(recyclerView.getAdapter() == null) {
            // Specify an adapter for the RecyclerView
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264586));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row that savePlaybackState stored under listIndex, or to row 0 on
        // first use.
        prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Auto-play needs both a playlist and the service. Whichever of refreshAdapter and
        // onServiceConnected finds both first performs it and clears the request, so it happens
        // once.
        if(playlist != null && (audioService != null)) {
            if(autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts when the service is stopped, or paused on another playlist.
                // Example: service paused on this same list means isPlaylistPlaying is true, so
                // nothing is started and the paused track is kept.
                if(audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when playback was not started, so a later refresh
                // does not start it again.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if(autoPlayPending) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private int autoPlayTrack = -1;

    /** {@inheritDoc} */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the row as current, hands the whole playlist to the service with caching turned off,
     * and sends the play action with the index. Nothing is sent while audioService is null, so a
     * tap before the connection only moves the current index.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Relies on recyclerView having been set in onCreate; the item comes from the adapter, not
        // from the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Caching is turned off for this playback, in line with isCacheEnabled returning
            // false.
            audioService.setUseCache(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Nulling the title view makes updateNowPlaying write the new track title instead of
            // keeping the old text.
            trackTitleView = null;
            // If the service object is known but the connection has dropped, the play intent is
            // also used to bind again; otherwise the bar is refreshed at once.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev483435.app1047550.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, stores its enum name, and
     * shows a toast only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String toastText) {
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
                // The enum name is stored, for example ONE_TRACK, so it can be read back with
                // RepeatMode.valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist object, which may be the
     * same object, then stores its enum name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String toastText) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist tempPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if(tempPlaylist != null) {
            tempPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Precedence: the local playlist's mode first, then the service's mode, and SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, the player state and the current track index to the
     * activity's own preferences.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int firstVisibleChild = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            if(firstVisibleChild == -1) {
                firstVisibleChild = 0;
            }

            int index = firstVisibleChild;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        // playerState is stored by enum name next to the current index; both are
                        // written only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated fresh each time, so the share and refresh items are trimmed again
        // on every creation.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is shown in the toolbar with its own icon, or removed when sharing from
        // the menu is off.
        if(shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept, with a reference for showRefreshAction, only when the playlist
        // needs one; a deferred progress request is replayed now.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Dropping the reference makes showRefreshAction fall back to setting
            // startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the base class also sees the item; unhandled ids go to
        // super.onOptionsItemSelected.
        boolean handled = false;
        int menuItemId = item.getItemId();

        switch(menuItemId) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle entries leave handled false, so after the mode changes the item is also
            // passed to the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries do nothing and fall through to the base class when there is
                // no playlist yet.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop goes to the service only when it is known, but the item counts as handled
            // either way.
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // Share text is built in order: the service's now-playing title plus the item's url
            // when the service is active; otherwise the local current item; otherwise the app
            // name.
            case R.id.share: {
                String nowPlayingText = "";
                if((audioService != null) && (audioService.isActive())) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared; only a real title is put into the
                    // listening_to string.
                    if((currentTrackTitle != null) && (currentTrackTitle.length() > 0) && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, currentTrackTitle);
                    }
                    // For url items the stream address is appended after a space. Example: a title
                    // text T and uri U give T followed by a space and U.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                        if(currentItem.isUrl()) {
                            if(nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += currentItem.uri;
                        }
                    }
                } else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = listeningToText(playlist.getCurrentItem());
                }
                // Fallback when nothing usable was found: listening_to is filled with the app name
                // for themeColorId.
                if(nowPlayingText.length() == 0) {
                    final String appName = AppInfo.getAppName(this, themeColorId);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        // Menu items not handled above are passed to the base class.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True only when both service and playlist exist and the service holds a playlist with the
     * same identity as the local one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** {@inheritDoc} */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int adapterPosition) {
        int position = adapterPosition;

        // Out-of-range positions produce an empty menu, so onContextItemSelected never receives an
        // invalid row from here.
        if((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since a device without a phone radio cannot
            // ring.
            if(ringtoneAllowed) {
                if(hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if(notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position written by onCreateContextMenu; -1 is handed to the base
        // class.
        int position = item.getItemId();
        if(position != -1) {
            int groupId = item.getGroupId();
            // Group 6, track info, is handled in the else branch below; every other group goes
            // through this switch.
            if(groupId != 6) {
                switch(groupId) {
                    case RINGTONE_REQUEST:
                        if(ringtoneAllowed) {
                            // Setting a system sound needs the write-settings permission first.
                            // Without it the user is sent to the settings screen, and
                            // onActivityResult resumes the request afterwards.
                            if(canWriteSettings()) {
                                requestSetRingtone(RINGTONE_REQUEST, position);
                            } else {
                                // The sound type and row are stored by requestWriteSettings, so
                                // the flow can continue when the settings screen returns.
                                requestWriteSettings(RINGTONE_REQUEST, position);
                            }
                        }
                        break;

                    case NOTIFICATION_REQUEST:
                        if(notificationAllowed) {
                            if(canWriteSettings()) {
                                requestSetRingtone(NOTIFICATION_REQUEST, position);
                            } else {
                                requestWriteSettings(NOTIFICATION_REQUEST, position);
                            }
                        }
                        break;

                    case ALARM_REQUEST:
                        if(alarmAllowed) {
                            if(canWriteSettings()) {
                                requestSetRingtone(ALARM_REQUEST, position);
                            } else {
                                requestWriteSettings(ALARM_REQUEST, position);
                            }
                        }
                        break;

                    // Share for one row: the text comes from listeningToText, and if it is empty
                    // the app name fills the listening_to string.
                    case 4:
                        if(shareAllowed) {
                            Intent intent = null;

                            if(playlist != null) {
                                AudioItem item1 = playlist.getItem(position);
                                if(item1 != null) {
                                    // listeningToText always wraps its result in listening_to, so
                                    // the length check below only catches an empty formatted
                                    // string.
                                    String nowPlayingText = listeningToText(item1);
                                    if(nowPlayingText.length() == 0) {
                                        final String appName = AppInfo.getAppName(this, themeColorId);
                                        nowPlayingText = getString(R.string.listening_to, appName);
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if(intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    // Download and then play: builds the play intent for this row with the
                    // playlist id, manager prefix, title and a pending reload of the saved
                    // playlist, wraps it in a PendingIntent, and passes it to the cache service,
                    // directly if bound or through a DOWNLOAD intent.
                    case 11:
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // A fresh request code per PendingIntent matters because
                                // PendingIntents that differ only in extras would otherwise be
                                // treated as the same one.
                                int requestId = IdGenerator.nextId();
                                Playlist playlist2 = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
                                if(playlist2 != null) {
                                    playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID", playlist2.id);
                                }
                                playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX", Radio264586_PlaylistManager.getActionPrefix());
                                if((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TITLE", title);
                                }
                                // The load intent lets the service reload this playlist from
                                // Radio264586_playlist.json when it fires.
                                Intent loadIntent = Radio264586_PlaylistManager.createLoadIntent(this, "Radio264586_playlist.json");
                                playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                // Flags 0 means a new PendingIntent is created, or an equal
                                // existing one is returned as it is.
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                                if(pendingIntent != null) {
                                    // A bound cache service gets the call directly; otherwise the
                                    // same request is sent as a DOWNLOAD intent with AUTOPLAY true
                                    // and the pending play intent.
                                    if(audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Download only: the same downloadable, non-live checks apply, and AUTOPLAY
                    // false means no play intent is attached.
                    case 12:
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if(audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;

                    case 13:
                        // Cancelling a download needs the bound cache service; there is no intent
                        // fallback for it.
                        if((playlist != null) && (audioCacheService != null)) {
                            AudioItem audioItem = playlist.getItem(position);
                            if(audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    // Groups 14 and 15 both start playback of the chosen row through playTrack.
                    case 14: {
                        playTrack(position);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }

                    case 15: {
                        playTrack(position);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }

                    case 16:
                        // Pause acts only when this row is the current track of the playlist the
                        // service is playing.
                        if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setUseCache(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;

                    case 17:
                        if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setUseCache(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                        break;

                    case 18:
                        // Rewind: the current track seeks to 0 and its stored progress is reset;
                        // for any other row only the stored progress is reset, which needs the
                        // bound cache service. The list is redrawn when something changed.
                        if((audioService != null) && (playlist != null)) {
                            boolean refreshView = false;
                            if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setUseCache(false);
                                audioService.seekTo(0);
                                if(audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(position), 0);
                                }
                                refreshView = true;
                            } else {
                                // Resetting the stored progress of a non-current row needs the
                                // bound cache service, and only then is the list redrawn.
                                if(audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(position), 0);
                                    refreshView = true;
                                }
                            }
                            if(refreshView) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19:
                        if(playlist != null) {
                            // Deleting the cached copy uses the bound service if there is one,
                            // otherwise a DELETE intent carrying the row's uri.
                            AudioItem audioItem = playlist.getItem(position);
                            if(audioItem != null) {
                                if(audioCacheService != null) {
                                    audioCacheService.deleteCache(audioItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;

                    // Unknown groups are passed to the base class and return its result.
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if(playlist != null) {
                AudioItem item1 = playlist.getItem(position);
                if(item1 != null) {
                    item1.type.isLiveStream();
                    pendingTrack = item1;
                    showDialog(DLG_GET_TRACK_INFO);
                }
            }
            // Every group handled above reports the selection as consumed, even when its checks
            // stopped it from doing anything.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Stores the sound type and row first, because the confirm dialog and the permission callback
     * read them back. With storage permission already granted the sound is set at once.
     */
    private void requestSetRingtone(int requestCode, final int position) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = position;
        // Storage permission is required because SetRingtoneService writes the sound file for the
        // system to use.
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When Android advises showing a rationale, a confirm dialog explains the need; OK
                // then asks for the permission, and Cancel or back clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // permissionRequestCode still holds the sound type, so
                                // onRequestPermissionsResult knows which kind to set.
                                ActivityCompat.requestPermissions(Radio264586.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                return;
                            }
                            default: {
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission already granted: the matching RingtoneManager type is applied directly,
            // with codes 1 to 3 mapping to ringtone, notification and alarm.
            switch(requestCode) {
                case RINGTONE_REQUEST:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is complete, so both fields return to their -1 no-request markers.
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /** {@inheritDoc} */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // An empty grantResults array means the prompt was cancelled. In every case, including
        // denial, the pending fields are reset after the switch.
        switch(requestCode) {
            case RINGTONE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Resetting here means a late duplicate callback cannot reuse a stale sound type or row.
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Asks the user to allow system setting changes. OK opens the system screen for this package,
     * and its result arrives in onActivityResult with WRITE_SETTINGS while the pending fields stay
     * set.
     */
    private void requestWriteSettings(int requestCode, final int requestTrack) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = requestTrack;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the permission
                        // page for this app rather than the general settings list.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev483435.app1047550"));
                        startActivityForResult(intent, WRITE_SETTINGS);
                        return;
                    }
                    default: {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // On API 23 and later the permission is granted at run time and must be checked; earlier
        // versions count as allowed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    protected View trackInfoView;

    private void fetchTrackInfo(final AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        // Runs as the fetch result arrives: the task and pending track are cleared first, and the
        // dialog work is posted to the UI thread.
        trackInfoTask = null;
        pendingTrack = null;
        if(handler != null) {
            final ShoutcastInfo info = shoutcastInfo;
            // Posting to handler moves the dialog and field updates onto the UI thread, whatever
            // thread the info callback ran on.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DLG_GET_TRACK_INFO);

                    // The platform line separator is used to join the title and statistic lines.
                    final String lineBreak = System.getProperty("line.separator");
                    // A null or empty info object means no stream statistics: the dialog shows
                    // only the item title and hides that section.
                    if((info == null) || (info == ShoutcastInfo.empty())) {
                        infoTitle = audioItem.title;
                        infoShoutcast = "";
                    } else {
                        // A current song title is appended below the station title with a blank
                        // line between them, for example the station name, two line breaks, then
                        // the song.
                        if(info.getSongTitle().length() > 0) {
                            infoTitle = audioItem.title + lineBreak + lineBreak + info.getSongTitle();
                        } else {
                            infoTitle = audioItem.title;
                        }
                        StringBuilder builder = new StringBuilder();
                        // Builds the statistics block one line each: a non-zero status reads
                        // online, zero offline, then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        builder.append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(lineBreak);
                        builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        builder.append(lineBreak);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(lineBreak);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(lineBreak);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        infoShoutcast = builder.toString();
                    }
                    // Live streams carry no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    isDifferentStatus(audioItem.uri);
                }
            });
        }
    }

    private boolean isDifferentStatus(String lastTrackInfo) {
        // True when the uri is non-null and differs from the last failed one. Example: lastBadHtml
        // equal to this uri gives false, so the request is skipped; a null lastBadHtml gives true
        // for any uri.
        boolean differentStatus = (lastTrackInfo != null) && !lastTrackInfo.equals(lastBadHtml);
        return differentStatus;
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused; onPrepareDialog fills them each time
        // they are shown.
        Dialog dialog = null;

        switch(id) {
            case DLG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // trackInfoView is kept so onSaveInstanceState and onPrepareDialog can reach its
                // scroll view and text fields.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a recreated activity does not show
                // the dialog again.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case DLG_GET_TRACK_INFO:
                // Indeterminate spinner shown while metadata is fetched; cancelling it stops the
                // running task.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancel acts only when a task is running; otherwise the fetch has already
                        // finished and dismissed the dialog.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DLG_GET_TRACK_INFO);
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

    /** {@inheritDoc} */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time showDialog is called, so the info dialog is refilled from the current
        // fields and the spinner starts a new fetch.
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DLG_TRACK_INFO: {
                // Filled only while showingTrackInfo is true and the view exists; each section
                // below is shown only when its text is non-empty.
                if(showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null) {
                        if((infoTitle != null) && (infoTitle.length() > 0)) {
                            textView.setText(infoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist section: heading, divider line and text are shown or hidden together.
                    // The album, year, stream and description blocks that follow use the same
                    // pattern.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if((infoArtist != null) && (infoArtist.length() > 0)) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if((infoYear != null) && (infoYear.length() > 0)) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if((infoDescription != null) && (infoDescription.length() > 0)) {
                        if(heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if(line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll position is restored only when there is a description,
                            // since that section is the one that makes the dialog long.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Posting waits until the new text has been laid out; scrolling
                                // earlier would be clamped to the old content height.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if(line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DLG_GET_TRACK_INFO: {
                // pendingTrack chooses the fetch. A null value, for example when the fetch has
                // already finished, just dismisses the spinner.
                final AudioItem audioItem = pendingTrack;
                if(audioItem != null) {
                    // Live streams are queried for stream statistics instead of file metadata.
                    if(audioItem.type.isLiveStream()) {
                        // A stream whose last request failed is not asked again; the dialog opens
                        // with the title alone by way of ShoutcastInfo.empty().
                        if(isDifferentStatus(audioItem.uri)) {
                            pendingTrack = audioItem;
                            StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.PlayerListener() {

                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info) {
                                    fetchTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    lastBadHtml = audioItem.uri;
                                }
                            });
                            // Kept in trackInfoTask so cancelling the spinner or destroying the
                            // activity can stop it.
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { audioItem.uri });
                            return;
                        }
                        // Known bad stream: the info dialog is built straight away with empty
                        // statistics.
                        fetchTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }
                    // Non-live items are read for title, artist, album and year, either from the
                    // bundled asset or from the stream uri.
                    pendingTrack = audioItem;
                    final TrackInfoCallback listener = new TrackInfoCallback() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // A null info still leads to a dialog: every field stays null and the
                            // item title is used.
                            final String title = info != null ? info.title : null, artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
                            trackInfoTask = null;
                            pendingTrack = null;
                            if(handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DLG_GET_TRACK_INFO);
                                        // An empty metadata title falls back to the item's own
                                        // title, and the description always comes from the item.
                                        infoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
                                        infoArtist = artist;
                                        infoAlbum = album;
                                        infoYear = year;
                                        infoShoutcast = "";
                                        infoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DLG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset items are opened from the APK assets, relative to the playlist folder
                    // when one is set.
                    if(audioItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetMetadataTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A folder and uri are joined with a slash, for example folder "radio"
                            // with "a.mp3" gives "radio/a.mp3"; with a null or empty folder the
                            // uri is used as it is.
                            String sourcePath = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
                            AssetFileDescriptor assetFd = getAssets().openFd(sourcePath);
                            assetMetadataTask.execute(new AssetFileDescriptor[] { assetFd });
                        } catch(IOException e) {
                            // An asset that cannot be opened clears the pending state and
                            // dismisses the spinner, so no info dialog follows.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if(handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DLG_GET_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are read from their uri by a stream metadata task that
                        // reports to the same listener.
                        final StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { audioItem.uri });
                    }
                } else {
                    // Nothing to fetch: the spinner is removed on the next loop pass, after the
                    // dialog has finished showing.
                    if(handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DLG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the permission is now granted,
        // requestSetRingtone runs again, which may still ask for storage permission; otherwise the
        // pending request is dropped.
        if(requestCode == WRITE_SETTINGS) {
            if(canWriteSettings()) {
                // Both fields must still hold a request, since a cancelled confirm dialog resets
                // them to -1.
                if((permissionRequestCode != -1) && (permissionRequestTrack != -1)) {
                    requestSetRingtone(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as a
        // device without a phone radio.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAsRingtone(int position, int type) {
        // Requires mounted external storage, a playlist, a valid row, a non-live item, and
        // telephony for the ringtone type; each failure shows its own toast.
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Notification and alarm sounds are still allowed on devices without a
                        // phone radio; only the ringtone type is refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, playlist folder and sound type go to SetRingtoneService, which
                        // reports back through the RINGTONE_SET and ERROR broadcasts.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int type) {
        String typeName;

        // Maps the three RingtoneManager types to their display strings for the toasts.
        switch(type) {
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
                // Any other type throws; the callers here pass only ringtone, notification or
                // alarm.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private String listeningToText(AudioItem currentItem) {
        // Builds the title with any artist, album and year in parentheses, adds the uri for url
        // items, falls back to the uri when there is no title, and wraps the result in
        // listening_to. Example: title Morning, artist Band, album Live gives Morning (Band,
        // Live).
        String trackText = "";
        if(currentItem != null) {
            String title = currentItem.title;
            if((title != null) && (title.length() > 0)) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesis is added only when at least one of artist, album or year is
                // present.
                if(hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if(hasArtist) {
                        title += artist;
                        if(hasAlbum) {
                            title += ", " + album;
                            if(hasYear) {
                                title += ", " + year;
                            }
                        } else if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasAlbum) {
                        title += album;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }
                    title += ")";
                }
                // url items also get the address after a space, so the shared text links to the
                // stream.
                if(currentItem.isUrl()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }
                trackText = title;
            } else {
                // Without a title the uri alone is used; an empty uri leaves the text empty inside
                // listening_to.
                String url = currentItem.uri;
                if((url != null) && (url.length() > 0)) {
                    trackText = currentItem.uri;
                }
            }
        }
        // The result is never empty, because even an empty track text is wrapped in the
        // listening_to string.
        return getString(R.string.listening_to, trackText);
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view) {
        if(view != null) {
            // Play, pause and stop need the bound service. Previous and next fall back to moving
            // the local selection; the shuffle and repeat indicators cycle modes with a toast.
            int viewId = view.getId();
            if(viewId == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the playlist's current index, or index 0 when there is no
                    // playlist.
                    playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if(viewId == R.id.stop) {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if(viewId == R.id.prev) {
                // When the service plays this list it moves the track; otherwise only the local
                // current index changes and the rows are redrawn.
                if(isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if(playlist != null) {
                    // Moves the local selection only; nothing is played until the user starts
                    // playback.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getShuffleMode
                // resolves.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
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

    private void showRefreshAction() {
        // Expanding the refresh item's action view shows the progress; without the item the
        // request is deferred until onCreateOptionsMenu.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also clears any deferred request, so a later menu creation does not show the progress
        // again.
        startProgressWhenReady = false;
    }

    private void updateNowPlaying() {
        // Updates the bar only when the service is playing this playlist; for any other playlist
        // the bar keeps its text.
        if((audioService != null) && isPlayingThisPlaylist()) {
            if(audioService.isActive()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if(position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if(audioService.isPlaying() && (timeCurrentView != null)) {
                    // Removing before posting keeps exactly one pending progress update, so
                    // repeated calls do not speed up the one-second tick.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load Radio264586_playlist.json; PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED answers.
        Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264586.PlaylistManager.action.LOAD", null, this, Radio264586_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264586_playlist.json");
        // maxAge is passed in milliseconds as given, for example 86,400,000 for one day.
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        // Saves the current playlist to the same file that loadPlaylist reads.
        Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264586.PlaylistManager.action.SAVE", null, this, Radio264586_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264586_playlist.json");
        // The manager reads the playlist from its static field, so it is set before the service is
        // started.
        Radio264586_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name, and an existing file at the
        // service's path for that name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the current track position in step
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service playlist is the same list by identity but a different object, the current
        // track is looked up in the new list so playback position is kept. A different list leaves
        // the service untouched.
        if((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if(audioServicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds a list equal to the local one, the index search
                // is skipped and only the state is copied.
                if(!audioServicePlaylist.isEqualTo((Object)playlist)) {
                    // A different playlist is being played, so the service is left alone and the
                    // method returns without handing anything over.
                    if(!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused when it still points at the service's current
                    // item; otherwise the item is searched in the new list.
                    int position = audioServicePlaylist.getCurrentIndex();
                    // The item is matched first as an object and then by uri. Example: a current
                    // item whose uri sits at row 4 of the new list gives position 4 even after the
                    // list was rebuilt.
                    if((position == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        // Look up the current track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if(position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index unchanged.
                    if(newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes the service's playback state, so the rows show it playing or
                // paused.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever service and new list exist, including when the service had no
            // playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Fixed switches for this activity: no seek bar, time text and now-playing text on, and
     * caching off; isCacheEnabled is what the connection passes to setUseCache.
     */
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeTextEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Stores the bound player service, refreshes the bar, adopts the service's playlist when it is
     * the same list, and then performs any pending auto-play.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object comes out of the binder's serviceRef; audioService may still be
            // null afterwards, and the checks below allow for that.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            isTimeTextEnabled();
            updateNowPlaying();
            // When the service is paused on this playlist, the time view starts blinking.
            if((audioService != null) && isPlayingThisPlaylist() &&
                (audioService.getState() == PlaybackState.Paused)) {
                if(blinker != null) {
                    blinker.start();
                }
            }
            if((playlist != null) && (audioService != null)) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean isPlaylistPlaying = playlist.isSamePlaylist(svcPlaylist);
                // A non-empty service playlist with the same identity replaces the local object,
                // so both share one list and its current index; an empty or missing service
                // playlist receives the local one instead.
                if((svcPlaylist != null) && (svcPlaylist.size() != 0)) {
                    if(playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setUseCache(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // The service had no tracks, so it receives the local list, ready for play
                    // actions.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setUseCache(isCacheEnabled());
                }
                isCacheEnabled();
                // Same auto-play rule as in refreshAdapter; after this the request is consumed.
                if(autoPlayTrack >= 0) {
                    if(audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    if(audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Class for broadcast receiver for audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Service broadcasts are ignored unless the service is playing this playlist, so
            // another list's events never change this bar.
            String action = intent.getAction();
            // Each action updates a part of the bar: state changes the buttons, blinker and list,
            // position changes the time, and text and error change the title.
            if(isPlayingThisPlaylist()) {
                if("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name, since valueOf accepts only
                    // exact enum names.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    switch(playbackState) {
                        // Preparing shows the new title, the pause button and a 0:00 time, and
                        // stops any pause blink.
                        case Preparing: {
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if((blinker != null) && (timeCurrentView != null)) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }

                        // Stopped resets the time and buttons and stops the blink; the title is
                        // cleared unless it already shows the no_track text.
                        case Stopped: {
                            if(seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if((blinker != null) && (timeCurrentView != null)) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // A status already showing no_track is kept, so the placeholder stays
                            // after a stop.
                            if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        // Playing refreshes the title and time and restarts the progress updater
                        // through updateNowPlaying.
                        case Playing: {
                            isSeekBarEnabled();
                            isTimeTextEnabled();
                            updateNowPlaying();
                            updatePlayPauseButtons(true);

                            if((blinker != null) && (timeCurrentView != null)) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        // Paused shows the play button and starts blinking the time view.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if(blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                    }

                    // Every state change redraws the rows, since they show which track is active.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);

                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        isTimeTextEnabled();
                        int seekPosition = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingTextEnabled();
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text that arrives while stopped
                    // is blanked, unless the bar already shows no_track.
                    if((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if((audioService != null) && (audioService.getState() == PlaybackState.Stopped)) {
                            if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title text; an error without a message leaves the
                    // title as it is.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Null unless found by the Stopped handler, and cleared in onStop; progressUpdater and the
     * position handler fall back to the time text alone.
     */
    private SeekBar seekBar;

    /**
     * Reads the service position, shows it, and posts itself again one second later while playback
     * continues, on the seek bar when there is one and otherwise on the time view.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                // A position of -1 is shown as 0:00.
                if(seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    // The loop stops on the first tick after playback ends; updateNowPlaying
                    // starts it again.
                    if(audioService.isPlaying()) {
                        // Delay 1 sec.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // This branch posts on timeCurrentView, so it needs that view to have been
                    // found earlier, which setTimeText just did.
                    isTimeTextEnabled();
                    int currentPosition = audioService.getPosition();
                    if(currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // Delay 1 sec.
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles each playlist item's cache record with the files on disk and with current
     * playback, off the UI thread, and redraws the list when anything changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the activity's playlist and services through
         * it.
         */
        Radio264586 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast and unboxing are sound; a
            // cancelled task leaves the list alone.
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed) {
                if(activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean rebuildList = false;
            // Local snapshots are taken, so a playlist or service swapped during the pass does not
            // change what this pass walks.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if((playlist != null) && (activity.audioCacheService != null)) {
                boolean downloadCache = CacheSettings.isCacheEnabled();
                boolean autoPlay = CacheSettings.isAutoDownloadEnabled();
                if(audioService != null) {
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() stands in for the current item when another list is
                    // playing, so no row is treated as the current track.
                    AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    boolean changed = false;
                    for(int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            // Marks the row that the service is playing now, which keeps its
                            // PLAYING or STREAMING status below.
                            boolean downloadingCurrentTrack = item.isSameAs(currentItem);
                            // Only records marked complete are checked against the exported file.
                            if(activity.audioCacheService.isComplete(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    // An exported file counts only when caching is on and the file
                                    // exists; a cached record without it loses its flag.
                                    boolean isExportedFileValid = downloadCache && activity.cachedFileExists(cacheItem.fileName);
                                    if(!isExportedFileValid) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A downloaded record without the cached flag is either
                                    // flagged, when its file is valid, or reset to NONE.
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isExportedFileValid = downloadCache && activity.cachedFileExists(cacheItem.fileName);
                                        if(isExportedFileValid) {
                                            activity.audioCacheService.setFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // started here.
                                if(autoPlay && (status == CacheItem.CacheState.QUEUED)) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record that is not the current track
                                    // of this list is reset to STOPPED.
                                    if(!isPlaylistPlaying || !downloadingCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if(isPlaylistPlaying && downloadingCurrentTrack) {
                                // Set state based on playback status
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if(audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                    rebuildList = changed;
                } else {
                    // Without a player service only the record and file checks run; playback
                    // statuses are left untouched.
                    boolean changed = false;
                    int count = playlist.size();
                    for(int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(activity.audioCacheService.isComplete(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.cached) {
                                    boolean isExportedFileValid = downloadCache && activity.cachedFileExists(cacheItem.fileName);
                                    if(!isExportedFileValid) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isExportedFileValid = downloadCache && activity.cachedFileExists(cacheItem.fileName);
                                        if(isExportedFileValid) {
                                            activity.audioCacheService.setFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    rebuildList = changed;
                }
            } else if(playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the raw AsyncTask passes Object to onPostExecute.
            return new Boolean(rebuildList);
        }
    }

    /**
     * Class for broadcast receiver for audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * When the cache service connects, its data is loaded and a fresh reconciliation pass is
     * started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object comes from the binder; the calls that follow expect it to be
            // non-null.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            // The current file is set before the load is started.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoad("Radio264586_cache.dat");
            // A new task is created for each connection, since an AsyncTask can be executed only
            // once.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Radio264586.this;
            cacheUpdateTask.execute();
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Marks the connection as gone and drops pendingCache; the audioCacheService reference
            // is kept.
            cacheServiceBound = false;
            pendingCache = null;
            isCacheEnabled();
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. The blinker starts on pause and
     * stops on the other states and in onStop, which restore visibility.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if(timeCurrentView != null) {
                if(progressVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Toggled only while the view exists, so the first tick after a lookup shows or
                // hides from the current flag.
                progressVisible = !progressVisible;
            }
        }
    });

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this playlist; in every other case the play
        // button shows.
        boolean isPlaylistPlaying = playing && isPlayingThisPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if((message != null) && (message.length() > 0)) {
            // A single toast is reused, so quick toggles replace its text instead of queueing
            // several toasts.
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String timeText) {
        // The view is looked up lazily and cached; a layout without time_current makes this a
        // no-op.
        if(timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text is still saved and
        // restored.
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Registered in onStart and unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Adopts playlists delivered by the manager: LOADED and EXPANDED install the new list,
     * NOT_LOADED starts an expansion, and ERROR hides the refresh progress after a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev483435.app1047550.Radio264586.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or holds the old local list, so the new one should be handed over.
                boolean playlistSet = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist0 = Radio264586_PlaylistManager.getPlaylist();
                if(playlist0 != null) {
                    // The manager's list replaces the local one; repeat is always reset to OFF and
                    // shuffle keeps the resolved mode.
                    playlist = playlist0;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first carries the service's current track and state into the new
                    // list before the adapter redraws it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // The loaded list is saved right away, which also refreshes the saved copy.
                    savePlaylist();
                    // When the service had no playlist or held the old local list, it now receives
                    // the new one.
                    if(playlistSet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeTextEnabled();
                    updateNowPlaying();
                    if((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == PlaybackState.Paused)) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                    isCacheEnabled();
                }
            } else if("com.mivorio.dev483435.app1047550.Radio264586.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list: the full expansion from resources starts instead.
                expandPlaylist();
            } else if("com.mivorio.dev483435.app1047550.Radio264586.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, without a save, because the expand request already
                // asked the manager to save; the refresh progress is then hidden.
                boolean playlistSet = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist0 = Radio264586_PlaylistManager.getPlaylist();
                if(playlist0 != null) {
                    playlist = playlist0;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if(playlistSet) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                // Hidden even when no playlist was delivered, so the progress never stays on after
                // an expansion ends.
                hideRefreshAction();
            } else if("com.mivorio.dev483435.app1047550.Radio264586.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev483435.app1047550.Radio264586.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus name; only an expansion error hides
                // the refresh progress.
                final String resultText = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");
                if(resultText != null) {
                    PlaylistStatus resultStatus = PlaylistStatus.valueOf(resultText);
                    switch(resultStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }
}
