/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with a second bound AudioCacheService tracking downloads and cache state per track. The playlist
 * is built directly from four resource arrays, or, when those arrays are expandable, loaded or
 * expanded asynchronously by Radio264579_PlaylistManager, whose local broadcasts replace the
 * playlist field, merge it into the service and refresh the adapter. onStart binds both services
 * and registers three local receivers, and onStop saves the playlist and undoes every binding and
 * registration, so the two must stay paired. The transport buttons, the options menu and a
 * per-track context menu send action intents to the service. The context menu can also set a track
 * as ringtone, notification or alarm sound after write-settings and storage permission checks, and
 * opens track-info dialogs that background metadata tasks fill in.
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

/**
 * Implements the adapter's click and context-menu callbacks as well as View.OnClickListener, so
 * row taps, row context menus and the transport buttons all come back into this activity; a row
 * tap or menu carries the row's index in the playlist.
 */
public class Radio264579 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Delegates to the one static checker shared by every instance of this activity, passing this
     * activity and the fixed key "material"; how reachability is decided lives entirely in the
     * checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        MivorioActivity.ParentReachabilityChecker checker;
        checker = parentChecker;
        return checker.isReachable(this, "material");
    }
    /**
     * Created once when the class loads and shared by all instances, so any state the checker
     * keeps outlives a single activity.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker =
            new MivorioActivity.ParentReachabilityChecker();
    /**
     * Hands the base class the names stored in the activity_000_classes array resource.
     */
    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Fixed type label given to the base class's analytics hook; the title hook below reuses the
     * string resource that onCreate also uses as the toolbar title.
     */
    @Override protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio264579_activity_title);
    }

    /**
     * Written only by onToolbarSwatchReady when it receives a color other than -1, and painted
     * onto the music_controls layout at that moment.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved under
     * "StatusText" and compared against the no_track string by AudioServiceReceiver to decide
     * whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Filled in by audioServiceConnection from the binder's serviceRef and cleared in onDestroy;
     * it stays null until the first connection, so every caller checks it first or goes through
     * isPlayingCurrentPlaylist, which does the check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound means connected and cacheBinding means bindService was called but no connection
     * has arrived yet; onStart binds only when both are false and onStop unbinds when either is
     * true.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, because its background
     * loop reads this activity's playlist and service fields.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog to fill the text
     * sections and by onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;
    /*package*/ int trackInfoScrollY;
    /*package*/ String trackInfoTitle;
    /*package*/ String trackInfoAlbum;
    /*package*/ String trackInfoArtist;
    /*package*/ String trackInfoYear;
    /*package*/ String trackInfoShoutcast;
    /*package*/ String trackInfoDescription;
    /*package*/ AudioItem gettingTrackInfo;
    /*package*/ BackgroundTask trackInfoTask;
    /*package*/ volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable on the track type and file arrays; when true the playlist
     * comes from the manager (load, expand, save), when false it is built directly in onCreate and
     * never saved.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; consumed once, by
     * whichever of refreshPlaylistAdapter or onServiceConnected finds both the playlist and the
     * service ready first.
     */
    private boolean startPlayPending;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the refresh item survives in the options menu; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /*package*/ boolean showingTrackInfo;
    /**
     * The activity's current playlist; replaced by the manager's loaded or expanded copy, or by
     * the service's own copy when the service already holds the same playlist.
     */
    private Playlist playlist;
    private ActionDialogHelper pendingWork;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet filled; onCreate takes it from AppInfo.getIconResId and the share texts
     * pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * permissionRequestCode and permissionTrackIndex carry the chosen sound type and track across
     * the asynchronous permission dialog, system settings screen and permission result; -1 in
     * either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast
     * object.
     */
    private Toast statusToast = null;
    /**
     * Start value only; applyThemeColors overwrites it with the toolbar theme's text color or with
     * the dominant swatch color.
     */
    private int themeColor = -536870913;
    private int toolbarBlendedColor = -536870913;
    /**
     * These three values double as runtime-permission request codes and as the sound type that
     * setTrackAsSound and onRequestPermissionsResult switch on to pick the RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Context menu group ids: onCreateContextMenu adds each entry with one of these as its group
     * and the track index as its item id, and onContextItemSelected switches on the group and uses
     * the item id as the index.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_ACTIVITY = 14;
    private static final int CONTEXT_MENU_PLAY_NO_ACTIVITY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REPLAY = 18;
    private static final int CONTEXT_MENU_DOWNLOAD_ACTIVITY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_NO_ACTIVITY = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_CLEAR_CACHE = 19;
    /**
     * serviceBound means connected; serviceBinding means a bindService call is outstanding, set
     * before the call so a second onStart or playTrack does not bind again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags gate both the context menu entries for setting sounds and the handlers for
     * them, so an entry is neither shown nor acted on while its flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the share item is forced into the toolbar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Flipped on every blinkTask tick; each tick applies the current value and then inverts it, so
     * the time label alternates between visible and invisible.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created during construction on the thread that builds the activity, so runnables posted from
     * background callbacks run on that thread's looper, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; played at
     * most once and reset to -1 whether or not playback was started.
     */
    private int autoPlayTrack = -1;

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The three overrides below give fixed answers to the base class: a toolbar is used, this is
     * not a detail screen, and the base does not handle a custom window color.
     */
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
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Overriding without calling super means the base class's handling of this callback never runs
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
        /* Deliberately does nothing. */
    }

    /**
     * Layout audio_main holds the music_controls stub, the recycler and the contentAdLayout that
     * onCreate looks up.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    /**
     * A mainColor of -1 means no main color, so only the controls' tint changes; applyThemeColors
     * in turn treats a dominantColor of -1 as "use the toolbar theme's text color".
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int dominantColor)
    {
        if (mainColor != -1)
        {
            toolbarColor = mainColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(dominantColor);
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super runs first so the base class can set the content view before the stub and recycler
        // are looked up.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264579_activity_title);

        // The controls stub must be inflated before the play, pause and stop buttons can be found,
        // since they live in the radio_controls layout that replaces it.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id written in radio_controls instead of
            // taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if still null; setPlayPauseVisibility uses the same lazy
        // lookup, so either may be first to find them.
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

        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so
        // notifyDataSetChanged calls do not force a full relayout of the list.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once per instance because -1 marks it as unset.
        if (accentColor == -1)
        {
            accentColor = AppInfo.getIconResId(this);
        }

        // This local shadows the field of the same name; it becomes true when the bundle holds a
        // parcelable item, and the same statement also restores the field itself.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must stay identical to the one onSaveInstanceState writes or
            // the failing URL is lost on recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title text straight into the view so it shows before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // These three flags were saved by onSaveInstanceState; they matter when the manager is
            // still busy, because the branch below then keeps them instead of recomputing.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation (bundle present) or a tap on the playback notification leaves this
        // false, so neither restarts playback; only a fresh launch from elsewhere asks to start
        // track 0 or autoPlayTrack.
        startPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle the activity decides how to get the playlist itself; when it is
        // busy, the result arrives later through PlaylistManagerReceiver.
        if (!Radio264579_PlaylistManager.isLoadingOrExpanding(this))
        {
            /*
             * Not currently loading or expanding.
             */
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio264579_track_types, R.array.Radio264579_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                /*
                 * Load the playlist asynchronously. Use a max age of 24 hours if not showing or
                 * getting track info, otherwise a max age of zero.
                 */
                boolean reload = !showingTrackInfo && !gettingTrackInfo;
                // 86400000 ms is 24 × 60 × 60 × 1000. The manager answers with PLAYLIST_LOADED, or
                // with PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
                loadPlaylist(reload ? 86400000L : 0L);
            }
            else
            {
                // The same id string is used in expandPlaylist, so a playlist built here and one
                // built by the manager carry the same id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio264579/radio_playlist_1047550_483435_264579";
                builder = builder.addTracks(this,
                    R.array.Radio264579_track_files,
                    R.array.Radio264579_track_titles,
                    R.array.Radio264579_track_descriptions,
                    R.array.Radio264579_track_types);
                // Shuffle follows getShuffleMode, which at this point falls back to SEQUENTIAL
                // because neither the playlist nor the service exists yet.
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                // Runs before the service connects, so the autoplay step inside it is skipped here
                // and done in onServiceConnected instead.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // After recreation the saved expandable and refresh flags are kept; only a fresh
            // create computes them here.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio264579_track_types, R.array.Radio264579_track_files);
                this.needRefreshAction = playlistExpandable;
            }

            // Shows the progress spinner now, or defers it through startProgressWhenReady if the
            // menu is not built yet.
            if (Radio264579_PlaylistManager.isExpanding(this))
            {
                /*
                 * An expansion is running; show the refresh progress.
                 */
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        android.widget.LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        /* Remember the display rotation */
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is stored in a field that no shown code reads.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Tints the controls with the toolbar theme's text color until onToolbarSwatchReady
        // supplies a swatch color.
        applyThemeColors(-1);

        return;
    }
    /**
     * Chooses themeColor and tints the play, pause and stop icons with SRC_IN, so only the icon
     * shapes take the color, and sets the same color on the title and time texts; each view is
     * skipped if the layout lacks it.
     */
    private void applyThemeColors(int dominantColor)
    {
        // With -1 and no toolbar_theme attribute (resource id 0), themeColor keeps its previous
        // value, the start constant on first use.
        if (dominantColor == -1)
        {
            int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrResId != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attrResId));
            }
        }
        else
        {
            themeColor = dominantColor;
        }

        /* Blend theme color with toolbar color */
        toolbarBlendedColor = themeColor;
        int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrResId != 0)
        {
            Context toolbarThemeId = ThemeUtils.createThemedContext(this, attrResId);
            toolbarBlendedColor = ThemeUtils.getTintColor(toolbarThemeId, themeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(themeColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null)
        {
            stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Binding happens here and unbinding in onStop, so the service references are valid only
     * between the two.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on every start so a preference change made on another screen applies when
        // returning here.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart before the connection
        // arrives does not bind twice; onStop unbinds while still binding too.
        if (!serviceBound && !serviceBinding)
        {
            /*
             * Bind to the AudioService, creating it if needed.
             */
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev483435.app1047550.audio.action.START", null,
                    this, AudioService.class);
            // The same player type value that playTrack and the other callers assign to
            // audioService.playerType.
            intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; its connection starts the cache load and the
        // CacheRefreshTask.
        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them; onStop nulls each one, which makes this block register again on the next
        // start.
        if (audioServiceReceiver == null)
        {
            IntentFilter usbIntentFilter = new IntentFilter("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED");
            usbIntentFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED");
            usbIntentFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED");
            usbIntentFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED");
            usbIntentFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.ERROR");
            usbIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, usbIntentFilter);
            }
        }
        // Listens for the two results the SetRingtoneService reports.
        if (setRingtoneReceiver == null)
        {
            IntentFilter usbIntentFilter = new IntentFilter("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET");
            usbIntentFilter.addAction("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR");
            usbIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, usbIntentFilter);
            }
        }
        // Listens for load, save, expand and error results from the playlist manager started by
        // loadPlaylist, expandPlaylist and savePlaylist.
        if (playlistManagerReceiver == null)
        {
            IntentFilter usbIntentFilter;
            usbIntentFilter = new IntentFilter("com.mivorio.dev483435.app1047550.Radio264579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            usbIntentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            usbIntentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            usbIntentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            usbIntentFilter.addAction("com.mivorio.dev483435.app1047550.Radio264579.PlaylistManager.broadcast.ERROR");
            usbIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, usbIntentFilter);
            }
        }

        // Does nothing until audioService is set, so on a first start the controls are updated
        // again from onServiceConnected.
        updatePlaybackUi();
        return;
    }
    /**
     * Runs only when coming back from a stopped state; the playlist status held by the manager
     * decides whether to expand again or reload, and any other status leaves the playlist as is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Non-expandable playlists are built in onCreate and need no reload; ads are resumed only
        // inside this branch.
        if (playlistExpandable)
        {
            AdManager.resume();
            final PlaylistStatus playlistStatus = Radio264579_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                /*
                 * Playlist has been saved; load it.
                 */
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
    /**
     * Saving on every pause keeps the scroll position and player state current even if the process
     * is killed afterwards.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        this.configRetained = false;
        return;
    }
    /**
     * Reloads the ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        android.widget.LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    /**
     * Undoes everything onStart set up; the null and flag checks make it harmless when a binding
     * or receiver was never made.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding so a second save does not overlap the
        // one in progress.
        if (playlistExpandable && !Radio264579_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelled before unbinding because the task's background loop calls the cache service
        // and reads playlist fields.
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // unbindService is called even when only binding is pending, since bindService was already
        // issued for that connection.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Each receiver is nulled after unregistering so onStart's null checks register a fresh
        // one.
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

        // Dropping these view references makes setTrackTitle and the seek code look them up again,
        // and lets updatePlaybackUi see a null title view as a cue to refresh the title from the
        // service.
        trackTitleView = null;
        seekBar = null;
        // Stops blinking and forces the time label visible so it is not left hidden when the
        // activity returns.
        if (blinkTask != null)
        {
            blinkTask.stop();
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressRunnable);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Also clears startProgressWhenReady, so a spinner request does not survive into the next
        // menu creation.
        hideRefreshItem();
        return;
    }
    /**
     * Cancelling the track-info task and clearing the item keep a late metadata callback from
     * opening dialogs on a destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
        return;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Everything written here is read back in onCreate; onRestoreInstanceState adds nothing of its
     * own.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only when a lookup is pending; on restore its presence forces onCreate to load
        // the playlist with a max age of zero.
        if (gettingTrackInfo != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog; when no dialog shows, the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById((R.id.scrollview));
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Lets onCreate put the same title back before the service reconnects.
        savedInstanceState.putString("StatusText", statusText);
        return;
    }

    /**
     * Nothing beyond super happens here; all restoration is done in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        return;
    }

    /**
     * The playlist handed to the manager is an empty shell carrying only id, modes and owner.
     * It is stored through setCurrentPlaylist before the service is started, and the tracks come
     * from the four resource arrays passed as extras. Refresh progress is shown until an EXPANDED
     * broadcast or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        /*
         * Call the PlaylistManager to expand the playlist
         */
        Intent startIntent = new Intent("com.mivorio.dev483435.app1047550.Radio264579.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio264579_PlaylistManager.class);

        // Id, creation mode, shuffle and repeat match the directly built playlist in onCreate, so
        // both paths produce a playlist with the same identity and modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio264579/radio_playlist_1047550_483435_264579";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Playlist list = builder.build();
        Radio264579_PlaylistManager.setCurrentPlaylist(list);
        startIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264579_track_files);
        startIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264579_track_titles);
        startIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264579_track_descriptions);
        startIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264579_track_types);
        // The same file name that loadPlaylist and savePlaylist use, so the expanded result is
        // what later loads read.
        startIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264579_playlist.json");
        // Asks the manager to write the expanded playlist to that file as well, which is why the
        // EXPANDED branch of the receiver does not save again.
        startIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(startIntent);

        // If the menu is not built yet, showRefreshItem only records the request and
        // onCreateOptionsMenu shows the spinner later.
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, restores the list scroll
     * position saved by savePlaybackState, and then starts playback once if a start is pending.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The activity passes itself as both the click and the context-menu listener; rows use the
        // audio_list_row_radio264579 layout.
        if (recyclerView.getAdapter() == null)
        {
            /*
             * Create the adapter.
             */
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264579));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" is the first fully visible row stored by savePlaybackState, defaulting to 0
        // when nothing was saved.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Needs both the playlist and the service; when the service connects later,
        // onServiceConnected does the same check, so whichever becomes ready last triggers
        // playback.
        if (playlist != null && audioService != null)
        {
            // An explicit AutoPlayTrack wins over the plain start request, and both are cleared
            // afterwards so playback is started at most once.
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts when the service is stopped, or paused on a different playlist;
                // example: if it is paused on this same playlist, nothing starts, leaving the
                // listener's paused track in place.
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    int trackIndex = autoPlayTrack;
                    playTrack(trackIndex);
                }
                autoPlayTrack = -1;
                startPlayPending = false;
            }
            else if (startPlayPending)
            {
                // Same rule as above, but always starts with track 0.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                {
                    int trackIndex = 0;
                    playTrack(trackIndex);
                }
                startPlayPending = false;
            }
        }
    }

    /**
     * Called by the adapter when one of the audio items has been tapped.
     *
     * @param index Index of the tapped item in the adapter.
     */
    @Override
    final public void onItemClick(int index)
    {
        // Negative indexes, such as an adapter position of -1, are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Sets the current index on the activity's playlist, hands the whole playlist to the service
     * and sends a play intent with the index; if there is no adapter or the adapter returns no
     * item for the index, nothing is sent, though the playlist's index has already changed.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            // The playlist is handed over before the intent so the service plays from this
            // activity's list, with the cache turned off.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setUseCache(false);
            Intent play = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            play.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", index);
            startService(play);
            // Clearing the title view makes the next updatePlaybackUi fetch the now-playing text
            // from the service.
            trackTitleView = null;
            // When not yet bound, the play intent doubles as the binding intent, and the UI update
            // then comes from onServiceConnected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Preferences file where setRepeatMode and setShuffleMode store "REPEAT_MODE" and
     * "PLAYLIST_MODE" by enum name.
     */
    final private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.mivorio.dev483435.app1047550.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Applies the mode to the service and the local playlist, stores it with a synchronous commit,
     * and shows a toast only for a non-empty message; the options menu passes null, so changes
     * made there are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPrefs();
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
     * Updates the local playlist and the service's playlist object, which after onServiceConnected
     * may be the same object, then stores the mode and toasts like setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPrefs();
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
     * Priority is the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            mode = playlist != null ? playlist.shuffleMode :
                (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return mode;
    }
    /**
     * Every loaded or expanded playlist has its repeat mode forced to OFF through this.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }
    /**
     * Stores the scroll row, player state name and current track index in this activity's private
     * preferences.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Returns -1 when no row is fully visible, for example with an empty list or a row
            // taller than the screen; that case is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    // Player state and track are stored only when a playlist exists; the scroll
                    // row is stored either way.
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
    /**
     * Builds the menu from radio_list_options_menu, then drops the share and refresh items when
     * their flags say so.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is set to always show in the toolbar with the share icon.
        if (shareMenuShown)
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
        // Keeps a reference to the refresh item so showRefreshItem and hideRefreshItem can expand
        // and collapse its action view.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed.
            if (startProgressWhenReady)
            {
                showRefreshItem();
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
     * handled decides whether the base class also sees the item; the shuffle cases leave it false
     * on purpose of the code path, so super runs for them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;
        switch (menuItem.getItemId())
        {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Builds the share text from the service's now-playing text when it is active, else
            // from the playlist's current item, else from the app name.
            case R.id.share:
            {
                handled = false;
                String message = "";
                // Example: now-playing "Song A" on a URL item gives the listening_to text for
                // "Song A", a space, then the item's uri; a now-playing text equal to no_track is
                // skipped, leaving just the uri.
                if (audioService != null && audioService.isActive())
                {
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0 &&
                        !playingText.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, playingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // getListeningToText already wraps the result in listening_to, so it is not
                    // wrapped again here.
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = getListeningToText(audioItem);
                }
                // An empty message falls back to listening_to with the app name.
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            // Saves the scroll position first, since expansion replaces the adapter's playlist and
            // refreshPlaylistAdapter restores the saved row.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Shuffle is changed silently, and the item then also goes to super.
            case R.id.shuffle_mode_on:
            {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat cases count as handled only when a playlist exists; otherwise super gets
            // the item.
            case R.id.repeat_mode_off:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                handled = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Sends the service's stop action without checking which playlist the service is
            // playing.
            case R.id.stop:
            {
                handled = true;
                if (audioService != null)
                {
                    Intent pause = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(pause);
                }
                break;
            }
        }
        if (handled)
        {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
    /**
     * True only when the service exists and holds a playlist that isSamePlaylist matches with this
     * activity's playlist; the UI updates and receivers depend on this guard.
     */
    final private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    /**
     * groupId here is the row's track index from the adapter; each entry is added with its action
     * constant as group and the track index as item id, which onContextItemSelected decodes.
     */
    @Override
    final public void onCreateContextMenu(ContextMenu menu, int groupId)
    {
        if (playlist != null)
        {
            // Invalid indexes produce an empty menu with no header.
            if (playlist.isValidIndex(groupId))
            {
                AudioItem item = playlist.getItem(groupId);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    // The info entry is offered only when the playlist returns an item for the
                    // index.
                    menu.add(CONTEXT_MENU_INFO, groupId, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs telephony; hasTelephony treats a missing
                // TelephonyManager as having it.
                if (ringtoneAllowed && hasTelephony())
                {
                    menu.add(CONTEXT_MENU_RINGTONE, groupId, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed)
                {
                    menu.add(CONTEXT_MENU_NOTIFICATION, groupId, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed)
                {
                    menu.add(CONTEXT_MENU_ALARM, groupId, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed)
                {
                    menu.add(CONTEXT_MENU_SHARE, groupId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    /**
     * Item id is the track index and group id the action; an id of -1 or an unknown group goes to
     * the base class, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();
        if (id != -1)
        {
            int type = menuItem.getGroupId();
            switch (type)
            {
                // Each sound action first needs permission to change system settings; without it
                // the rationale dialog and settings screen run, and onActivityResult calls
                // setTrackAsSound later.
                case CONTEXT_MENU_RINGTONE:
                {
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setTrackAsSound(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setTrackAsSound(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setTrackAsSound(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
                        }
                    }
                    break;
                }
                // Shares text for the chosen track, not for the one currently playing.
                case CONTEXT_MENU_SHARE:
                {
                    if (shareAllowed)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(id);
                            if (item != null)
                            {
                                // getListeningToText never returns an empty string, since it
                                // always wraps its text in listening_to, so this fallback does not
                                // apply to its result.
                                String subject = getListeningToText(item);
                                if (subject.length() == 0)
                                {
                                    subject = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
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
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Stores the item and shows dialog 3, whose onPrepareDialog starts the metadata
                // lookup.
                case CONTEXT_MENU_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null)
                        {
                            item.type.isLiveStream();

                            gettingTrackInfo = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Downloads without autoplay; the bound service is called directly, otherwise a
                // DOWNLOAD intent starts the cache service with AUTOPLAY false.
                case CONTEXT_MENU_DOWNLOAD_NO_ACTIVITY:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // Only downloadable items that are not live streams get here.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Downloads the track and arranges for it to be played when the download finishes,
                // through a PendingIntent that targets the AudioService.
                case CONTEXT_MENU_DOWNLOAD_ACTIVITY:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from IdGenerator, since
                            // Android treats PendingIntents whose intent and request code match as
                            // the same one and would return an existing one.
                            int requestCode = IdGenerator.nextId();
                            Playlist list = playlist;
                            String trackTitle = item.title;
                            // The autoplay intent carries the track index, player type, playlist
                            // id, manager action prefix and title, so the service can find the
                            // track once the download ends.
                            Intent autoPlay = new Intent("com.mivorio.dev483435.app1047550.audio.action.PLAY", null, this, AudioService.class);
                            autoPlay.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", id);
                            autoPlay.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
                            if (list != null)
                            {
                                autoPlay.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID", list.id);
                            }
                            // The playlist id, manager prefix and load intent are attached so the
                            // service can reload the playlist from the JSON file if it no longer
                            // holds it.
                            autoPlay.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX", Radio264579_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                autoPlay.putExtra("com.mivorio.dev483435.app1047550.extra.TITLE", trackTitle);
                            }
                            // Load intent for the same JSON file the manager writes, wrapped as
                            // its own PendingIntent.
                            Intent load = Radio264579_PlaylistManager.createLoadIntent(this, "Radio264579_playlist.json");
                            PendingIntent loadIntentPending = PendingIntent.getService(this, IdGenerator.nextId(), load, 0);
                            autoPlay.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT", loadIntentPending);

                            PendingIntent intent = null;
                            // With flags 0, a matching existing PendingIntent is returned rather
                            // than replaced.
                            intent = PendingIntent.getService(this, requestCode, autoPlay, 0);
                            if (intent != null)
                            {
                                // Downloads through the bound cache service when possible;
                                // otherwise a DOWNLOAD intent carries the uri, AUTOPLAY true and
                                // the PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(item.uri, false, true, intent);
                                }
                                else
                                {
                                    Intent startIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", item.uri);
                                    startIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", true);
                                    startIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT", intent);
                                    startService(startIntent);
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
                }
                case CONTEXT_MENU_PLAY_ACTIVITY:
                {
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_PLAY_NO_ACTIVITY:
                {
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause, stop and replay act only when the service is playing this playlist and
                // the chosen row is its current track.
                case CONTEXT_MENU_PAUSE:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        // isCurrentIndex is asked only when the lists match, since sameList is
                        // checked first.
                        boolean validIndex = sameList && playlist.isCurrentIndex(id);
                        if (sameList && validIndex)
                        {
                            audioService.playerType = 3;
                            audioService.setUseCache(false);
                            Intent pause = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_STOP:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean validIndex = sameList && playlist.isCurrentIndex(id);
                        if (sameList && validIndex)
                        {
                            audioService.playerType = 3;
                            audioService.setUseCache(false);
                            Intent stop = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;
                }
                // Replay on the current track seeks the player to 0 and resets the stored
                // progress; on any other track only the stored progress is reset, and that only
                // when the cache service is bound.
                case CONTEXT_MENU_REPLAY:
                {
                    boolean handled = false;
                    if (audioService != null && playlist != null)
                    {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean validIndex = sameList && playlist.isCurrentIndex(id);
                        if (sameList && validIndex)
                        {
                            audioService.playerType = 3;
                            audioService.setUseCache(false);
                            // Seeking to 0 restarts the current track without a new play intent.
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(id), 0);
                            }
                            handled = true;
                        }
                        else /* not playing this track */
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(id), 0);
                                handled = true;
                            }
                        }
                    }
                    // The adapter is refreshed only when something changed, so rows show the reset
                    // progress.
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Needs the bound cache service; no intent fallback exists for cancelling.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or by a DELETE intent to the
                // cache service when it is not bound.
                case CONTEXT_MENU_CLEAR_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCache(item.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(menuItem);
                }
            }
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * type is both the permission request code and the sound selector; it and the track index are
     * stored first so the dialog, permission result and settings paths can resume with them.
     */
    private void setTrackAsSound(int type, int trackIndex)
    {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;

        // The storage permission is checked only after canWriteSettings has passed in
        // onContextItemSelected or onActivityResult.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                /*
                 * Explain to the user why we need to write to external storage.
                 */
                showPermissionRationale(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dlg, int id)
                    {
                        switch (id)
                        {
                            // The request uses the stored field, which still holds type because
                            // only decline or cancel clears it.
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Radio264579.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                /*
                                 * They seem to have declined, clear pending request info
                                 */
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                    new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        /*
                        * User cancelled without making a selection, clear pending request info
                        */
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            }
            else /* no explanation required, just request permission. */
            {
                // Without a rationale the request goes straight out; onRequestPermissionsResult
                // then switches on the same type value.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else /* permission has been granted */
        {
            // Any other type value starts nothing, but the pending info is still cleared.
            switch (type)
            {
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            /*
             * No longer need pending request info
             */
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
        return;
    }
    /**
     * Called by setTrackAsSound() when needed to explain why need to WRITE_EXTERNAL_STORAGE
     */
    private void showPermissionRationale(String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one listener, which tells them apart by the button constant; the
        // cancel listener covers dismissal by back or a touch outside, where neither button fires.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
        return;
    }

    /**
     * Handles the result of a WRITE_EXTERNAL_STORAGE permission request. Other requests
     * are passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
        int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            {
                // An empty results array, which Android can deliver when the request is
                // interrupted, counts as a refusal.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Uses the track index stored by setTrackAsSound before the request.
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default:
            {
                // Other request codes go to the base class, but the pending fields below are
                // cleared for them as well.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        /*
         * Permission request handled.
         */
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Called when permission to change system settings is needed. This opens settings so
     * the user can enable it if they choose.
     *
     * Returns to onActivityResult().
     */
    private void requestWriteSettingsPermission(int permissionRequestCode, int trackIndex)
    {
        // Stored before the dialog so onActivityResult knows which sound and track to resume.
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = trackIndex;
        /*
         * Explain to the user why we need to change Settings
         */
        showPermissionRationale(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
        {
            @Override public void onClick(DialogInterface dlg, int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev483435.app1047550"));
                        /*
                         * The result is returned to onActivityResult() with requestCode
                         * set to WRITE_SETTINGS_REQUEST.
                         */
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        /*
                         * They seem to have declined, clear pending request info
                         */
                        Radio264579.this.permissionRequestCode = -1;
                        Radio264579.this.permissionTrackIndex = -1;
                        break;
                    }
                }
            }
        },
            new DialogInterface.OnCancelListener()
        {
            @Override public void onCancel(DialogInterface dialog)
            {
                /*
                * User cancelled without making a selection, clear pending request info
                */
                Radio264579.this.permissionRequestCode = -1;
                Radio264579.this.permissionTrackIndex = -1;
            }
        });
        return;
    }

    /**
     * Before Android 6.0 (M) there is no runtime check for this, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            /*
             * Can't set ringtone if user denies the app the ability to change system settings.
             */
            canWrite = android.provider.Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Called from the StreamInfoTask listener, possibly off the main thread; it clears the pending
     * state and posts the dialog work to the handler.
     */
    void loadTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            final AudioItem final_audioItem = audioItem;
            final ShoutcastInfo final_shoutCastInfo = shoutcastInfo;
            // Posted so removeDialog, showDialog and the field updates run on the handler's
            // thread.
            handler.post(new Runnable() { public void run()
            {
                removeDialog(3);
                // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                // counts as "no info".
                boolean hasShoutcastInfo = final_shoutCastInfo != null &&
                    final_shoutCastInfo != ShoutcastInfo.empty();

                String NEWLINE = System.getProperty("line.separator");
                if (hasShoutcastInfo)
                {
                    // Example: item title "Station" and song title "Tune" give "Station", two line
                    // separators, then "Tune".
                    if (final_shoutCastInfo.getSongTitle().length() > 0)
                    {
                        trackInfoTitle = final_audioItem.title + NEWLINE + NEWLINE + final_shoutCastInfo.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = final_audioItem.title;
                    }
                    // Five lines: online or offline from status (non-zero means online), current
                    // and unique listeners, peak, maximum and bitrate.
                    trackInfoShoutcast = getString(final_shoutCastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NEWLINE +
                        getString(R.string.metadata_current_listeners, final_shoutCastInfo.currentListeners, final_shoutCastInfo.uniqueListeners) + NEWLINE +
                        getString(R.string.metadata_peak_listeners, final_shoutCastInfo.peakListeners) + NEWLINE +
                        getString(R.string.metadata_max_listeners, final_shoutCastInfo.maxListeners) + NEWLINE +
                        getString(R.string.metadata_bitrate, final_shoutCastInfo.bitrate);
                }
                else
                {
                    trackInfoTitle = final_audioItem.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // Artist, album and year are blanked, so onPrepareDialog hides those sections for
                // live streams.
                trackInfoDescription = final_audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // Dialog 2 is the track-info dialog; showingTrackInfo is set first because
                // onPrepareDialog fills it only while the flag is true.
                showDialog(2);
                isNewHtml(final_audioItem.uri);
                return;
            }});
        }
        return;
    }
    /**
     * True only when the uri is non-null and differs from the last uri whose stream info lookup
     * failed; example: after a failure on uri U, a second lookup on U is skipped.
     */
    private boolean isNewHtml(String html)
    {
        boolean isNewHtml = html != null && !html.equals(lastBadHtml);
        return isNewHtml;
    }
    /**
     * Builds the two managed dialogs: 3 is the progress dialog shown while info is fetched and 2
     * is the track-info dialog; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        switch(id)
        {
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the pending task and removes the dialog, so the next
                // showDialog(3) builds a fresh one and prepares a new lookup.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            }
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog supplies it; kept in a field
                // for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened
                        // after recreation once dismissed.
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            default:
            {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }
    /**
     * Runs each time a managed dialog is shown, so dialog 2 is refilled from the trackInfo fields
     * and dialog 3 starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case 2:
            {
                // Each section (artist, album, year, shoutcast, description) shows heading,
                // divider and text together when its text is non-empty and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    View heading, line;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or missing title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is restored only here, inside the description
                            // section, so a dialog without a description opens at the top.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById((R.id.scrollview));
                            if (scrollView != null)
                            {
                                // Posted so the scroll happens after the text has been laid out;
                                // scrolling before layout would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() { public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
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
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Picks the lookup by item kind: live streams use StreamInfoTask, assets use
            // AssetMetadataTask and other items use StreamMetadataTask; without an item a toast is
            // shown.
            case 3:
            {
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem != null)
                {
                    // A live stream whose uri failed before skips the network and goes straight to
                    // loadTrackInfo with empty info.
                    if (audioItem.type.isLiveStream())
                    {
                        /*
                         * Live stream: fetch the stream info unless this URL is known to be bad.
                         */
                        if (isNewHtml(audioItem.uri))
                        {
                            gettingTrackInfo = audioItem;
                            StreamInfoTask.PlayerListener listener = new StreamInfoTask.PlayerListener()
                            {
                                @Override public void onShoutcastInfo(final ShoutcastInfo results)
                                {
                                    trackInfoTask = null;
                                    loadTrackInfo(audioItem, results);
                                }
                                // Records the failing uri so isNewHtml rejects it next time; this
                                // callback does not remove the progress dialog.
                                @Override public void onError(String url, int code)
                                {
                                    lastBadHtml = audioItem.uri;
                                }
                            };
                            // Kept in trackInfoTask so the progress dialog's cancel and onDestroy
                            // can cancel it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            loadTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        // The callback clears pending state and hands the result to
                        // Radio264579TrackInfoCallback with this activity and the item.
                        gettingTrackInfo = audioItem;
                        TrackInfoCallback listener = new TrackInfoCallback()
                        {
                            @Override public void onTrackInfo(TrackInfo info)
                            {
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                trackInfoScrollY = 0;
                                new Radio264579TrackInfoCallback(Radio264579.this, audioItem).onTrackInfo(info);
                            }
                        };
                        // Asset items are read through a file descriptor from the APK's assets
                        // rather than by uri.
                        if (audioItem.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a
                                // null or empty folder leaves "a.mp3".
                                String filepath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                AssetFileDescriptor fd = getAssets().openFd(filepath);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException ioe)
                            {
                                // When the asset cannot be opened, the dialog still appears with
                                // the title and description joined by a line separator and every
                                // other section empty.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable() { public void run()
                                    {
                                        removeDialog(3);
                                        String NEWLINE = System.getProperty("line.separator");
                                        trackInfoTitle = audioItem.title + NEWLINE + audioItem.description;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        return;
                                    }});
                                }
                            }
                        }
                        else
                        {
                            // Other non-live items have their metadata read from their uri.
                            StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    // Without a pending item the progress dialog is removed and an error toast
                    // shown, posted to the handler like the success path.
                    handler.post(new Runnable() { public void run()
                    {
                        removeDialog(3);
                        Toast.makeText(Radio264579.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                        return;
                    }});
                }
                break;
            }
        }
        return;
    }

    /**
     * Handles the result of the write settings request started by requestWriteSettingsPermission().
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST:
            {
                if (canWriteSettings())
                {
                    // Both fields must still be set, since decline or cancel clears them;
                    // setTrackAsSound may then still ask for the storage permission.
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    {
                        setTrackAsSound(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else
                {
                    /*
                     * Clear the pending request info
                     */
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
        }

        /*
         * Call the base class so it can handle this request too.
         */
        super.onActivityResult(requestCode, resultCode, data);
        return;
    }

    /**
     * Treats a missing TelephonyManager as having telephony, and a phone type of NONE, as on
     * Wi-Fi-only devices, as not having it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and for ringtones telephony present; the first failure shows its own toast and
     * returns.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    // Live streams have no file to copy, so they are refused with the sound type
                    // named in the message.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist folder and the RingtoneManager type,
                    // and reports back through the broadcasts SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Alarm is checked first, ringtone and notification in the switch; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, appends the uri for URL
     * items, and falls back to the uri alone when there is no title; the result is always wrapped
     * in listening_to.
     */
    private String getListeningToText(AudioItem item)
    {
        String text = "";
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
                // Example: title "Song", no artist, album "B" gives "Song (B)"; with artist "A" as
                // well it gives "Song (A, B)"; with none of the three it stays "Song".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                }
                // URL items add a space and their uri after the title.
                if (item.isUrl())
                {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    text = title;
                }
            }
            else
            {
                // With no title and no uri the text stays empty, giving listening_to with an empty
                // argument.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Play, pause and stop go to the service; previous and next go to the service only when it
     * plays this playlist and otherwise just move the local current index.
     */
    @Override public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            // Always hands over this activity's playlist first, so play switches the service to
            // this list even if it held another one.
            case R.id.play:
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent play = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    int currentIndex = 0;
                    // Without a playlist, track 0 is requested.
                    currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    play.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", currentIndex);
                    play.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
                    startService(play);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent pause = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(pause);
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stop = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stop);
                }
                break;
            }
            // When the service is on another playlist, the local index moves and the adapter is
            // refreshed so the highlighted row changes, but nothing plays.
            case R.id.prev:
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent prev = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(prev);
                }
                else if (playlist != null)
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
                break;
            }
            case R.id.next:
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent next = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(next);
                }
                else if (playlist != null)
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
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            case R.id.indicator_shuffle:
            {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; without a playlist the cycle
            // starts from OFF.
            case R.id.indicator_repeat:
            {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner; without the item the request is
     * only remembered in startProgressWhenReady.
     */
    private void showRefreshItem()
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
        return;
    }
    /**
     * The flag is cleared whether or not the item exists, so a deferred request made before the
     * menu was built is dropped.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
        return;
    }
    /**
     * Syncs title, time and play/pause buttons with the service, but only while it plays this
     * activity's playlist.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.isActive())
            {
                // The title is taken from the service only when the view reference was dropped, by
                // onStop or playTrack, which avoids overwriting receiver-set text on every update.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setTimeCurrent(TimeFormatter.format(position));
                }
                else
                {
                    setTimeCurrent("0:00");
                }
                // Callbacks are removed before posting so repeated calls keep a single pending
                // tick rather than several.
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else /* No file to play */
            {
                setTimeCurrent("0:00");
            }

            setPlayPauseVisibility(audioService.isPlaying());
        }
        return;
    }
    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file cannot be
     * used within maxFileAgeMillis, and the receiver reacts to either.
     */
    private void loadPlaylist(long maxFileAgeMillis)
    {
        /*
         * Use the PlaylistManager to load the playlist asynchronously
         */
        Intent loadIntent = new Intent("com.mivorio.dev483435.app1047550.Radio264579.PlaylistManager.action.LOAD",
                null, this, Radio264579_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264579_playlist.json");
        loadIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);

        startService(loadIntent);
        return;
    }
    /**
     * Saves the activity's playlist to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist()
    {
        /*
         * Save the playlist asynchronously
         */
        Intent saveIntent = new Intent("com.mivorio.dev483435.app1047550.Radio264579.PlaylistManager.action.SAVE", null,
                this, Radio264579_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264579_playlist.json");
        // Must run before startService so the manager finds this playlist as its current one when
        // it handles the save.
        Radio264579_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
        return;
    }

    /*
     * Hands a newly loaded playlist to the AudioService, keeping the current track where possible.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist; a service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Index matching runs only when the service's playlist differs from the activity's
                // playlist field; the receivers call this right after assigning the new list to
                // that field.
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    // A service on an unrelated playlist is left alone and not handed the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept if it still points at the item being played;
                    // otherwise the item is searched in the new list, first as an item and then by
                    // uri. Example: index 4 whose item moved to row 2 in the new list gives 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new playlist so it matches what is
                // actually playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows pause only while playing this activity's playlist; exactly one of play and pause stays
     * visible, and missing buttons are looked up lazily.
     */
    private void setPlayPauseVisibility(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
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
            if (showPause)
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
     * Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }
    /**
     * The view is looked up lazily, since onCreate does not fetch it.
     */
    private void setTimeCurrent(String timeCurrentText)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeCurrentText);
        }
    }
    /**
     * statusText is stored even when no title view exists, so it can still be saved and restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Updates the seek bar and time about every 1000 ms and reschedules itself only while the
     * service reports playing, so it stops on its own after pause or stop.
     */
    private final Runnable progressRunnable = new Runnable()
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
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    // It reposts through the seek bar when one exists, otherwise through the time
                    // view; onStop removes callbacks only from the time view.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time label between visible and invisible; started when playback is
     * paused on this playlist and stopped when playback resumes, prepares or stops.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() { @Override public void run()
        {
            if (timeCurrentView != null)
            {
                if (timeBlinkOn)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
    }});
    /**
     * Connection for the AudioService binding made in onStart or playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is this app's ServiceBinder holding a reference to the service object, so
            // calls go directly to it in this process.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();

            serviceBound = true;

            // UI is brought up to date first, then blinking starts if the service is already
            // paused on this playlist.
            updatePlaybackUi();
            if (audioService != null)
            {
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTask != null)
                    {
                        blinkTask.start();
                    }
                }
            }

            // Aligns the two playlists: an empty service gets the activity's list, and a service
            // already holding the same playlist lends its object to the activity and adapter so
            // both share one current index and state.
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist))
                {
                    /*
                     * Use the service's copy of the same playlist so the current track is kept.
                     */
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Same autoplay rule as refreshPlaylistAdapter; it is repeated here because either
                // the playlist or the service can be the last to become ready.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayPending = false;
                }
                else if (startPlayPending)
                {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    {
                        playTrack(0);
                    }
                    startPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; the audioService reference is kept until onDestroy.
        @Override public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * Connection for the AudioCacheService binding made in onStart.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();

            cacheBound = true;

            // Sets the current cache file and loads the older per-activity file before the refresh
            // task starts checking entries.
            audioCacheService.setCurrentFile("audio_cache.dat");

            String legacyFileName = "Radio264579_cache.dat";
            audioCacheService.startLoad(legacyFileName);
            // A new task is created on every connection because an AsyncTask can run only once.
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Radio264579.this;
            cacheRefreshTask.execute();
        }
        @Override public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;

            pendingWork = null;
        }
    };
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Acts on loaded, not-loaded, expanded and error broadcasts; PLAYLIST_SAVED is ignored.
         */
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev483435.app1047550.Radio264579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced, so it compares the service's list
                // with the old local list; a service with no playlist also counts.
                boolean updateService = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes come from getRepeatMode, which returns OFF, and getShuffleMode, which
                // keeps the current mode, so the modes stored in the loaded file are replaced.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through the static current-playlist slot, not
                // through the intent.
                Playlist loaded = Radio264579_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Writes the loaded playlist back, with its modes reset, to the same file.
                    savePlaylist();
                    // Hands the playlist to the service again even after mergePlaylist, covering
                    // services that were already on this playlist.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev483435.app1047550.Radio264579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Falls back to building the list from the resource arrays, which also saves the
                // result.
                expandPlaylist();
            }
            else if ("com.mivorio.dev483435.app1047550.Radio264579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, without saving here because expansion was started with
                // SAVE_AFTER_EXPANDING.
                boolean updateService = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio264579_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshItem();
            }
            else if (!"com.mivorio.dev483435.app1047550.Radio264579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev483435.app1047550.Radio264579.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING acts, by
                // hiding the spinner started for the expansion.
                String status = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException on a name that is not a
                    // PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Reacts to playback broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this activity's playlist, so another
            // screen's playback does not change these controls.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");
                intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);

                // The state extra must hold a PlaybackState name; valueOf throws on anything else,
                // including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                    // Stopped resets the seek bar and time, shows play, ends blinking, and blanks
                    // the title unless it is missing or already shows no_track.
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
                        setTimeCurrent("0:00");
                        setPlayPauseVisibility(false);
                        if (blinkTask != null && timeCurrentView != null)
                        {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                            /*
                            * Keep the current text.
                            */
                        }
                        else
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the pause button before playback actually begins, so the
                    // user can still interrupt loading.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        if (blinkTask != null && timeCurrentView != null)
                        {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    }
                    case Playing:
                    {
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        if (blinkTask != null && timeCurrentView != null)
                        {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused starts blinking the time, which stays until the next state change or
                    // onStop.
                    case Paused:
                    {
                        setPlayPauseVisibility(false);
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;
                    }
                }

                // The list is refreshed after every state change so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when missing.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; example: with the service stopped and the title
                // showing a real track, any incoming text blanks the title instead.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() ==
                    AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action))
            {
                // A null message leaves the current title unchanged.
                String errorText = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override public void onReceive(Context context, Intent intent)
        {
        }
    }
    /**
     * Reconciles the cache service's per-track records with the files on disk and the player's
     * state, and refreshes the list afterwards if anything changed.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Radio264579 activity;

        /**
         * Runs on the main thread after the background loop; nothing happens if the task was
         * cancelled in onStop or no record changed.
         */
        @Override
        final protected void onPostExecute(Object object)
        {
            Boolean changed = (Boolean)object;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs off the main thread and reads the activity's playlist and services through the
         * activity field set before execute.
         */
        @Override
        protected Object doInBackground(Object[] objects)
        {
            boolean changed = false;
            AudioItem item = null;
            // The playlist reference is taken once, so a replacement during the loop does not
            // affect this pass.
            Playlist list = activity.playlist;

            // Without a playlist or cache service nothing is checked and false is returned.
            if (list != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                boolean samePlaylist = false;
                // Placeholder compared against each item when the service is on another playlist.
                AudioItem playable = AudioItem.empty();
                if (activity.audioService != null)
                {
                    samePlaylist = list.isSamePlaylist(activity.audioService.getPlaylist());
                    if (samePlaylist)
                    {
                        playable = activity.audioService.getCurrentItem();
                    }
                    int count = 0;
                    String uri;
                    boolean isCurrent;
                    count = list.size();
                    // isCancelled is checked on every item so onStop's cancel ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        item = list.getItem(i);
                        if (item != null)
                        {
                            uri = item.uri;
                            isCurrent = item.isSameAs(playable);
                            // Only records that isComplete reports are checked against the disk.
                            if (activity.audioCacheService.isComplete(uri))
                            {
                                CacheItem status = activity.audioCacheService.getItem(uri);
                                // A record marked cached loses that flag when caching is disabled,
                                // it has no file name, or the file is gone.
                                if (status.cached)
                                {
                                    boolean exists = cacheEnabled && activity.audioCacheService != null &&
                                        status.fileName != null && status.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(status.fileName)).exists();
                                    if (!exists) /* cache disabled or file missing */
                                    {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (status.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download becomes cached when its file exists and
                                    // falls back to NONE otherwise; either way the list must be
                                    // redrawn.
                                    boolean exists = cacheEnabled && activity.audioCacheService != null &&
                                        status.fileName != null && status.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(status.fileName)).exists();
                                    if (exists)
                                    {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued items start downloading only when auto-download is
                                // enabled and the item is downloadable and not a live stream.
                                CacheItem.CacheState status2 = status.state;
                                if (autoDownloadEnabled && status2 == CacheItem.CacheState.QUEUED)
                                {
                                    /*
                                     * Start the download if autoDownload enabled
                                     */
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (status2 == CacheItem.CacheState.PLAYING ||
                                    status2 == CacheItem.CacheState.STREAMING)
                                {
                                    // A record left as PLAYING or STREAMING for a track the
                                    // service is not playing is reset to STOPPED.
                                    if (!samePlaylist || !isCurrent)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record is then set to STREAMING, PLAYING or
                            // PAUSED to match the service.
                            if (samePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the disk checks run; no play-state or
                    // queued-download updates are made.
                    int count = 0;
                    String uri;
                    count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        item = list.getItem(i);
                        if (item != null)
                        {
                            uri = item.uri;
                            if (activity.audioCacheService.isComplete(uri))
                            {
                                CacheItem status = activity.audioCacheService.getItem(uri);
                                if (status.cached)
                                {
                                    boolean exists = cacheEnabled && activity.audioCacheService != null &&
                                        status.fileName != null && status.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(status.fileName)).exists();
                                    if (exists)
                                    {
                                    }
                                    else /* cache disabled or file missing */
                                    {
                                        activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (status.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = cacheEnabled && activity.audioCacheService != null &&
                                        status.fileName != null && status.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(status.fileName)).exists();
                                    if (exists)
                                    {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService;
                audioCacheService = activity.audioCacheService;
            }
            // Boxed so the result can travel as AsyncTask's Object to onPostExecute.
            return new Boolean(changed);
        }
    }
}
