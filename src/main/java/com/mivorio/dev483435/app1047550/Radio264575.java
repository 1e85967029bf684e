/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip, repeat and shuffle requests to a bound AudioService, while a
 * bound AudioCacheService keeps per-track download state. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes each of those steps, so service
 * callbacks, receiver handlers and each CacheSync run fall between those two calls. Expandable
 * playlists go out through Radio264575_PlaylistManager intents and come back through
 * PlaylistManagerReceiver, which replaces the playlist field and reconciles it with the service's
 * copy. UI and pending-request state is kept in the saved-instance Bundle and in two
 * SharedPreferences stores.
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
 * The activity is the click listener for the player buttons and also the item-click and
 * context-menu listener for PlaylistAdapter rows. That is why refreshPlaylistView passes this
 * activity to the adapter three times.
 */
public class Radio264575 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // context menu groups
    private static final int GROUP_ID_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as the pending sound type and as
     * permission request codes. requestWriteStoragePermission passes the group id to
     * requestPermissions, and onRequestPermissionsResult switches on the same values, so these
     * constants must stay distinct.
     */
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;

    // dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * These are ids for the managed-dialog API (showDialog, removeDialog, onCreateDialog,
     * onPrepareDialog). Preparing the progress dialog starts the metadata lookup, and the lookup's
     * result opens the info dialog.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Holds the last text passed to setTrackTitle. It is saved as StatusText so onCreate can show
     * the title again before any service connects. It is also compared with the no_track string to
     * decide whether to blank the title when playback stops.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * A new CacheSync is made each time the cache service connects, and onStop cancels it. It
     * reads playlist, audioService and audioCacheService from its background thread through its
     * activity reference.
     */
    private CacheSync cacheTask;
    private View trackInfoView;
    /**
     * These fields hold the track info dialog content. loadTrackInfo or the file metadata callback
     * fills them, onSaveInstanceState writes them to the Bundle, and onCreate reads them back so
     * onPrepareDialog can refill the dialog after recreation. trackInfoScrollY is the scroll
     * offset of the dialog's scroll view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched. It is non-null from the context menu choice
     * until the lookup finishes or is cancelled. When a restored value is non-null, onCreate
     * requests the playlist load with max age 0.
     */
    AudioItem pendingAudioItem;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it. Each finishing path sets it back to null.
     */
    BackgroundTask trackInfoTask;
    /**
     * Holds the uri of the last live stream whose status lookup reported an error. isNewMetadata
     * is false for that uri, so a repeat request opens the dialog without querying the stream
     * again. The field is volatile so a write from the error callback is visible to the UI thread,
     * whichever thread made it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources call for expansion through the playlist manager. It gates the
     * asynchronous load in onCreate, the status check in onRestart and the save in onStop, and it
     * is carried across recreation in the Bundle.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. It is used once, by
     * whichever of onServiceConnected and refreshPlaylistView first sees both a playlist and a
     * connected service.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu applies
     * it once the refresh item is found, and hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item. It is set true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel listeners clear it, and
     * it is saved so the dialog content is refilled after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private ActionDialogHelper trackInfoRequest;

    /**
     * seekBar is looked up only in the Stopped branch of AudioServiceReceiver, and onStop sets it
     * back to null. While it is null, progress updates change only the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Stays -1 until onCreate fills it from AppInfo.getIconResId. It is then passed as the index
     * to AppInfo.getAppName when building the fallback share text.
     */
    int brandIndex = -1;
    /**
     * These two fields describe a pending system-sound request: which group (ringtone,
     * notification or alarm) and which track; -1 means none. They must survive the rationale
     * dialog, the write-settings screen and the runtime permission callback. Every exit from that
     * chain resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast reused by showStatusToast, so quick repeated mode toggles replace the text
     * instead of queueing several toasts.
     */
    private Toast statusToast = null;
    /**
     * The tint for the player icons and text. It keeps this starting value when the toolbar theme
     * attribute does not resolve.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    private int toolbarSwatchColor;
    /**
     * The bound flags are set in the connection callbacks; the binding flags are set when
     * bindService is called. onStart checks both, so a bind still in flight is not repeated.
     * onStop unbinds in either state, so a bind whose callback never came is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBinding = false;
    /**
     * These flags decide which context menu entries are added, and they are checked again when an
     * entry is chosen. As initialised here, ringtone, notification and alarm start false and share
     * starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * The phase of the blinking time display while paused. The blink timer's runnable applies it
     * to the time view and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created during field initialisation, which happens on the UI thread, so runnables posted to
     * it run on that thread. Lookup callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The track index from the AutoPlayTrack intent extra, or -1 when the extra is absent. It
     * takes precedence over autoPlayOnStart and is reset to -1 after the first attempt to use it.
     */
    private int autoPlayTrack = -1;

    private static boolean ready = true;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264575_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The empty body means the base class's onUserLeaveHint is not called.
     */
    @Override
    protected void onUserLeaveHint() {
        // do nothing
    }

    /**
     * On connect, if the service already holds this playlist, the activity adopts the service's
     * copy, so the list and the service share one Playlist object. If the service holds no
     * playlist or an empty one, it is given this activity's playlist. The one-time auto-play then
     * runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // The binder must be a ServiceBinder or the cast throws. audioService can still be
            // null after the get() call, which the checks below allow for.
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Title, time and play/pause buttons can be read from the service now, so they are
            // refreshed.
            updatePlaybackUi();

            // update controls
            if (audioService != null && isPlayingPlaylist()) {
                // If the service is paused on this playlist, the blinking time display starts
                // again; onStop had stopped it.
                if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                    blinkTimer.start();
            }

            // sync the playlist with the service
            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // A non-empty service playlist with the same identity wins. Its instance replaces
                // the field and is given to the adapter, so the list shows the service's current
                // index and state. A service holding some other playlist changes nothing here.
                if (loadedPlaylist != null && (loadedPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(loadedPlaylist)) {
                        playlist = loadedPlaylist;
                        audioService.playerType = 3;
                        audioService.setUseCache(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(loadedPlaylist);
                        }
                    }

                } else {
                    // The service has no playlist or an empty one, so it is given this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                }
                // isAlreadyLoaded controls auto-play. Playback starts when the service is stopped,
                // or when it is paused on a different playlist; a service paused on this same
                // playlist stays paused. Example: autoPlayTrack is 2 and the service is paused on
                // this playlist, so nothing plays, but the flags below are still cleared.
                boolean isAlreadyLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyLoaded)) {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are cleared whether or not playback started, so auto-play is
                    // tried only once per activity creation.
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyLoaded)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Each time the cache service connects, it is pointed at its data file and told to start
     * loading. Then a new CacheSync reconciles cache entries with the current playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            String cacheFile = "audio_cache.dat";

            audioCacheService.setCurrentFile(cacheFile);
            audioCacheService.startLoad("Radio264575_cache.dat");
            // The background code reaches activity fields through this reference, so it must be
            // set before execute.
            cacheTask = new CacheSync();
            cacheTask.activity = Radio264575.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheBound = false;
            trackInfoRequest = null;
        }
    };

    /**
     * The blink runnable toggles the time view's visibility on each tick. The timer starts when
     * playback pauses. It stops, with the view forced visible, on play, prepare, stop and in
     * onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the views and the list, restores Bundle state, decides auto-play, and then creates
     * the playlist or asks the manager for it. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This local broadcast manager is used in onStart and onStop to register and unregister
        // the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264575_activity_title);

        // The controls layout is inflated into the ViewStub. setInflatedId(-1), which is
        // View.NO_ID, lets the inflated root keep the id from radio_controls instead of taking a
        // new one.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if its field is still null. updatePlayPauseButtons uses
        // the same lazy lookup.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // get a reference to the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, while the field still holds its -1 default.
        if (brandIndex == -1) {
            brandIndex = AppInfo.getIconResId(this);
        }
        // True when a track info lookup was running before recreation. Together with
        // showingTrackInfo, it makes the playlist load below use max age 0 instead of 86400000.
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState exactly, including the
            // LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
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
            // A restored title is shown at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // fromNotification is a boxed Boolean. Both the false default and getBooleanExtra give
        // non-null values, so unboxing it in the ternary below does not fail.
        Boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is absent, meaning there is no specific track to auto-play.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play from track 0 applies only to a fresh launch: not after recreation, and not
        // when the screen was opened from the notification.
        autoPlayOnStart = (savedInstanceState != null || fromNotification) ? false : true;

        // create or load the playlist
        if (!Radio264575_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle. An expandable source is loaded through it asynchronously, and
            // the result arrives in PlaylistManagerReceiver. Any other source is built here
            // synchronously from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264575_track_types, R.array.Radio264575_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 while track info is pending or showing, and 86400000 otherwise.
                // It is sent to the manager as the MAX_AGE_MILLISECS extra.
                loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0L : 86400000L);
            } else {
                // expandPlaylist uses the same playlist id string, so playlists from both paths
                // carry one identity.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio264575/radio_playlist_1047550_483435_264575";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio264575_track_files, R.array.Radio264575_track_titles, R.array.Radio264575_track_descriptions, R.array.Radio264575_track_types);
                trackBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                // In a new instance both playlist and audioService are still null here, so
                // getShuffleMode returns SEQUENTIAL.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy with an earlier request whose result will reach the receiver.
            // Only the expandable flags are set, and only on a fresh start, because a restored
            // Bundle already carried them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264575_track_types, R.array.Radio264575_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The options menu may not exist yet; in that case showRefreshAction only records the
            // spinner request.
            if (Radio264575_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ad manager
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // remember the current display rotation
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE tells applyThemeColors to use the toolbar theme's text colour.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Color.WHITE works as a marker here, not as a colour: it means "read the text colour of the
     * toolbar theme". Any other value is used as given. The result tints the play, pause and stop
     * icons with SRC_IN, which keeps each icon's shape and replaces its colour, and it colours the
     * title and time text. If the theme attribute resolves to 0, toolbarColor keeps its previous
     * value.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == Color.WHITE) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
            }
        } else {
            this.toolbarColor = toolbarColor;
        }
        // The accent starts as the toolbar colour and is replaced by the theme's tint when the
        // attribute resolves.
        toolbarAccentColor = this.toolbarColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            toolbarAccentColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), this.toolbarColor);
        }

        ImageView image1 = (ImageView) findViewById(R.id.play);
        if (image1 != null) {
            image1.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView image2 = (ImageView) findViewById(R.id.pause);
        if (image2 != null) {
            image2.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView1 = (TextView) findViewById(R.id.track_title);
        if (textView1 != null) {
            textView1.setTextColor(this.toolbarColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.toolbarColor);
        }
        ImageView image3 = (ImageView) findViewById(R.id.stop);
        if (image3 != null) {
            image3.setColorFilter(this.toolbarColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A white swatch leaves the controls background unchanged. Any other swatch becomes that
     * background, which requires the music_controls view to be a LinearLayout, or the cast throws.
     * The accent colour then goes to applyThemeColors, where white again means "use the theme's
     * text colour".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarAccentColor) {
        if (toolbarSwatchColor != Color.WHITE) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            View musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                LinearLayout layout = (LinearLayout) musicControls;
                layout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyThemeColors(toolbarAccentColor);
    }

    /**
     * Returns radio_event: the word Radio in lower case followed by the suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() +  "_event";
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded by a flag or a
     * null check, so a second onStart without onStop does not repeat any of them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // player type
        playerType = PodcastPreferences.getPlayerType(this);

        // service binding
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so a second onStart does not bind again before the
            // connection callback sets serviceBound.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev483435.app1047550.audio.action.START", null, this, AudioService.class);
            // Every player-type extra and every audioService.playerType write in this activity
            // uses 3.
            intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service follows the same bound-or-binding rule as the audio service.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // receiver for service updates
        if (audioServiceReceiver == null) {
            // Listens for five service actions. onStop unregisters this receiver and sets the
            // field to null, so the null check here prevents a double registration.
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // receiver for SetRingtoneService updates
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // receiver for PlaylistManager updates
        if (playlistManagerReceiver == null) {
            // Manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.Radio264575.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev483435.app1047550.Radio264575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev483435.app1047550.Radio264575.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev483435.app1047550.Radio264575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev483435.app1047550.Radio264575.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // onStop does not clear audioService, so after a restart this refreshes from the reference
        // kept from the earlier connection, before the new bind completes.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists act here. The manager's stored status decides between a new
        // expansion and a reload of the saved file with max age 86400000; any other status leaves
        // the playlist as it is.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio264575_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
                return;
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
        // The list position and player state are written on every pause. refreshPlaylistView reads
        // listIndex back.
        savePlaylistIndex();
        // Reset on each pause. onRetainCustomNonConfigurationInstance sets it true later in the
        // same teardown when the activity is being recreated.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // ad manager
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, so no second save
        // request is sent.
        if (playlistExpandable) {
            if (!Radio264575_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling stops the background loop at the next item check and stops onPostExecute from
        // redrawing the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when bound or when a bind is still pending, since bindService was called in both
        // cases. audioService itself is kept until onDestroy.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        // Each receiver is unregistered and its field set to null, so the next onStart registers a
        // fresh one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views makes setTrackTitle, setTimeText and the receivers look them
        // up again. A null title view also lets updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Blinking and progress polling stop here, and the time view is made visible so it is not
        // left hidden mid-blink.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        hideRefreshAction();
    }

    /**
     * Stops any track info lookup still running and clears the pending item before the service
     * reference is dropped.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * The flag set here is cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // remember that the activity is being recreated
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads. pendingAudioItem is written only when non-null, so
     * a missing key reads back as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The scroll offset is taken from the dialog's scroll view only while the dialog is
        // showing. Otherwise the key is absent and onCreate restores 0.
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
     * Off the UI thread, reconciles the cache entry of each playlist item with files on disk and
     * with the player's state, then redraws the list if anything changed. File checks run only for
     * items the cache service reports complete. The loop checks isCancelled before each item.
     */
    final class CacheSync extends AsyncTask<Object, Object, Object> {
        Radio264575 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Set true whenever a flag or status is written, so the list is redrawn only after
            // real updates.
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // update cache statuses
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, the loaded track is known. loadedTrack is
                // AudioItem.empty() when the service plays another playlist, so no row counts as
                // the loaded track in that case.
                if (activity.audioService != null) {
                    boolean loadedPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem loadedTrack = loadedPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = currentPlaylist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            boolean isLoadedTrack = audioItem.isSameAs(loadedTrack);

                            // check for deleted/changed files
                            if (activity.audioCacheService.isComplete(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                                // A cached entry whose file is missing loses its cached flag. The
                                // existence check also requires caching to be enabled, so with
                                // caching off every cached entry loses its flag and every
                                // DOWNLOADED entry goes back to NONE.
                                if (cacheItem.cached) {
                                    // make sure offline file actually exists
                                    boolean offlineExists = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!offlineExists) {
                                        // remove offline source
                                        activity.audioCacheService.setFlag(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // make sure cache file actually exists
                                    boolean cacheExists = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    // A DOWNLOADED entry whose file exists becomes cached; one
                                    // whose file is missing goes back to NONE. Both outcomes count
                                    // as a change.
                                    if (cacheExists) {
                                        // make offline source
                                        activity.audioCacheService.setFlag(cacheKey, true);
                                    } else {
                                        // reset
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Reads the state from the CacheItem fetched above, before any
                                // setStatus made in this iteration.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED entry is sent to the download
                                // queue again. Live streams and items not marked downloadable are
                                // skipped.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // re-synch download queue
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else {
                                    // stop any items in wrong state
                                    boolean inLoadedTrack = loadedPlaylist && isLoadedTrack;
                                    if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && !inLoadedTrack) {
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // if this is the loaded playlist and track, set its status
                            if (loadedPlaylist && isLoadedTrack) {
                                // set cache status from player status
                                if (activity.audioService.isPlaying()) {
                                    // The loaded track's status is copied from the player:
                                    // STREAMING or PLAYING while playing, PAUSED while paused. A
                                    // stopped player leaves the status as it is. This check runs
                                    // for every item, complete or not.
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // don't know what the player's doing, just clean up the cache
                    int len = currentPlaylist.size();
                    // Without a bound audio service, only the file checks run, and no status is
                    // derived from player state.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            if (activity.audioCacheService.isComplete(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
                                if (cacheItem.cached) {
                                    // make sure offline file actually exists
                                    boolean offlineExists = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!offlineExists) {
                                        // remove offline source
                                        activity.audioCacheService.setFlag(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // make sure cache file actually exists
                                    boolean cacheExists = cachingEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheExists) {
                                        // make offline source
                                        activity.audioCacheService.setFlag(cacheKey, true);
                                    } else {
                                        // reset
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Boxed to fit the Object result type; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. Every row is redrawn, but only when something changed and the
            // run was not cancelled.
            boolean changed = (Boolean) result;

            if (!isCancelled()) {
                // display changes
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and to save
     * it to Radio264575_playlist.json afterwards. The playlist put in the manager's static slot is
     * built without addTracks and carries only the id, creation mode, shuffle mode, repeat OFF and
     * owner class. PlaylistManagerReceiver later reads the result from that same slot. The spinner
     * stays until the expanded or expansion-error broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264575.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264575_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio264575/radio_playlist_1047550_483435_264575";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio264575_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264575_track_files);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264575_track_titles);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264575_track_descriptions);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264575_track_types);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264575_playlist.json");
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // make refresh action view visible
        showRefreshAction();
    }

    /**
     * On the first call it attaches a PlaylistAdapter; later calls swap the playlist into the
     * existing one. It then scrolls to the saved listIndex (0 if none was saved) and runs the
     * one-time auto-play if the service is connected. onServiceConnected runs the same check, so
     * whichever of the playlist and the service arrives second starts playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The row layout is specific to this activity, and the activity acts as both item-click
        // and context-menu listener.
        if (recyclerView.getAdapter() == null) {
            // specify an adapter
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264575));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // restore list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without both a playlist and a service nothing is used up, so the auto-play requests wait
        // for the other path.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isAlreadyLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyLoaded)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isAlreadyLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isAlreadyLoaded)) {
                    playTrack(0);
                }
            } else {
                // No auto-play request is pending, so there is nothing to clear.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        // make sure item is valid
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local playlist to the given position, then asks the service by intent to play that
     * index. The item comes from the adapter, so nothing is sent when the adapter is not set yet
     * or returns null for that position. Without a connected service, only the local index
     * changes.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = listAdapter != null ? (AudioItem) listAdapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Each play request first gives the service this playlist and sets its fields, so
                // the index in the intent refers to this list.
                audioService.setUseCache(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", position);
                startService(intent);

                // forget the track title view so it is looked up again
                trackTitleView = null;

                // check service connection
                if (!serviceBound) {
                    // If the connection has dropped, the play intent is also used as the bind
                    // intent; otherwise the UI is refreshed at once.
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }

        }
    }

    /**
     * A named preferences file, separate from the getPreferences store that holds the list
     * position. It keeps REPEAT_MODE and PLAYLIST_MODE as enum names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev483435.app1047550.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, saves its name synchronously with
     * commit, and shows a toast only for non-empty text. Menu callers pass null, so only the
     * toolbar toggle shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString("REPEAT_MODE",modeName);
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showStatusToast(toastMessage);
        }
    }

    /**
     * Follows the same pattern as setRepeatMode, but sets the mode on the service's playlist
     * object directly. When the service holds the same instance as the playlist field, both
     * assignments hit one object.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist loadedPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (loadedPlaylist != null) {
            loadedPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString("PLAYLIST_MODE",modeName);
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showStatusToast(toastMessage);
        }
    }

    /**
     * Takes the mode from the local playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION). With a
     * playlist present, it also stores the player state name and the current index, all in this
     * activity's private preferences.
     */
    private void savePlaylistIndex() {
        // attempt to save list position
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is forced into the action bar with its icon while shareMenuVisible is true;
     * otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Expand the options menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // share_text
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refresh menu
        if (needRefreshAction) {
            // refreshMenuItem is kept only while the menu has a refresh item. A spinner request
            // recorded before the menu existed is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            // A null field makes later showRefreshAction calls only record the request, instead of
            // expanding an item that is gone.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled is set only when a branch acts. Shuffle items, and repeat items without a playlist,
     * are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle all of the possible menu actions.
        boolean handled = false;
        switch (item.getItemId()) {
            // The position is saved first so the rebuilt list can scroll back to it in
            // refreshPlaylistView.
            case R.id.refresh: {
                // save list position
                savePlaylistIndex();

                expandPlaylist();

                String eventName = getEventName();
                String eventDetails = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // This item always answers with the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The text comes from what the service plays when it is active, otherwise from the
            // playlist's current item, and otherwise from a listening_to line with the app name.
            // Example: now-playing text Song with a URL item whose uri is U gives
            // listening_to(Song) followed by a space and U.
            case R.id.share: {
                String shareText = "";

                // if playing a track, share what we're listening to
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    // track URL
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }

                // otherwise, use the current playlist track
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildShareText always wraps its result in the listening_to format.
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildShareText(audioItem);
                }

                // default if we don't have something to share
                if (shareText.length() == 0) {
                    String appName = AppInfo.getAppName(this, brandIndex);
                    shareText = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected and holds a playlist that isSamePlaylist matches
     * with this one. Playback UI updates and service broadcasts are acted on only in that case.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Each entry carries the row index as its item id and the action as its group id, which
     * onContextItemSelected decodes. An invalid index adds nothing. With the flag values
     * initialised here, only the track info and share entries are added, and the ringtone entry
     * would also need a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        // make sure item is valid
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(itemIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(GROUP_ID_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasPhone()) {
            menu.add(GROUP_ID_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(GROUP_ID_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(GROUP_ID_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(GROUP_ID_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the track index. A -1 id and unknown
     * groups go to the superclass; every branch handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // -1 is View.NO_ID, an item that carries no row index.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case GROUP_ID_RINGTONE:
            case GROUP_ID_NOTIFICATION:
            case GROUP_ID_ALARM:
            case GROUP_ID_SHARE:
            {
                // Each sound group checks its allowed flag, then the write-settings permission,
                // then storage permission. A missing write-settings permission ends the request
                // here, and it continues from onActivityResult.
                switch (groupId) {
                    case GROUP_ID_RINGTONE:
                        if (!ringtoneAllowed) {
                            return true;
                        }

                        // check setting permission on M
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(GROUP_ID_RINGTONE, id);
                            return true;
                        }

                        // set ringtone
                        requestWriteStoragePermission(GROUP_ID_RINGTONE, id);
                        break;

                    case GROUP_ID_NOTIFICATION:
                        if (!notificationAllowed) {
                            return true;
                        }

                        // check setting permission on M
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(GROUP_ID_NOTIFICATION, id);
                            return true;
                        }

                        // set notification
                        requestWriteStoragePermission(GROUP_ID_NOTIFICATION, id);
                        break;

                    case GROUP_ID_ALARM:
                        if (!alarmAllowed) {
                            return true;
                        }

                        // check setting permission on M
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(GROUP_ID_ALARM, id);
                            return true;
                        }

                        // set alarm
                        requestWriteStoragePermission(GROUP_ID_ALARM, id);
                        break;

                    case GROUP_ID_SHARE: {
                        Intent intent = null;

                        if (!shareAllowed) {
                            return true;
                        }

                        // Uses the same share text and app-name fallback as the toolbar share,
                        // applied to the chosen row.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);
                                if (shareText.length() == 0) {
                                    String appName = AppInfo.getAppName(this, brandIndex);
                                    shareText = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                        break;
                    }
                }

                handled = true;
                break;
            }

            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual lookup.
            case GROUP_ID_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }

            // Only downloadable, non-live items are handled. The play request is wrapped as a
            // PendingIntent and handed to the cache service with autoplay requested.
            case 11: // play
                if (playlist != null) {
                    // get item
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // create service intent
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev483435.app1047550.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX", Radio264575_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev483435.app1047550.extra.TITLE", trackTitle);
                        }
                        // A second PendingIntent, for the manager's load of
                        // Radio264575_playlist.json, is carried inside the play intent.
                        Intent playlistReloadIntent = Radio264575_PlaylistManager.createLoadIntent(this, "Radio264575_playlist.json");
                        PendingIntent pendingPlaylistReloadIntent =
                            PendingIntent.getService(this, IdGenerator.nextId(), playlistReloadIntent, 0);
                        intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistReloadIntent);

                        // Each PendingIntent gets a new request code from IdGenerator. With flags
                        // 0, getService returns an existing matching PendingIntent, and extras are
                        // not part of that match, so a reused code could deliver an older track
                        // index.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service gets the request directly. Otherwise an
                            // explicit DOWNLOAD intent starts the service with the same uri, the
                            // autoplay flag and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // no service connection available
                                Intent cacheIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            String eventName = getEventName();
                            String eventDetails = getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Same bound-or-intent fallback as the play case, with autoplay false and no play
            // intent.
            case 12: // download
                if (playlist != null) {
                    // get item
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // queue cache item
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            // no service connection available
                            Intent cacheIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    // get item
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // cancel queue item
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen row through playTrack.
            case 14:
                playTrack(id);

                String eventName = getEventName();
                String eventDetails = getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(id);

                String eventName2 = getEventName();
                String eventDetails2 = getActivityTitleForAnalytics();
                break;

            // Pause and stop reach the service only when the chosen row is the current track of
            // the playlist the service holds; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean loadedTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (loadedTrackSelected) {
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // stop playback
                if (audioService != null && playlist != null) {
                    boolean loadedTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (loadedTrackSelected) {
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the loaded track, the player seeks to 0 and the cached progress is reset. For
            // any other row, only the cached progress is reset. The list is redrawn when either
            // happened.
            case 18: // reset position
                if (audioService != null && playlist != null) {
                    boolean loadedTrackSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (loadedTrackSelected) {
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(id), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(id), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Same bound-or-intent fallback as the download case, using the DELETE action.
            case 19: // delete cache
                if (playlist != null) {
                    // get item
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // delete cache item
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            // no service connection available
                            Intent cacheIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above ends here.
        return true;
    }

    /**
     * Stores the pending request, then takes one of three paths. If storage permission is held,
     * the sound is set at once and the pending fields are cleared. If the platform says a
     * rationale is due, a dialog explains first. Otherwise the permission is requested directly.
     * The group id is the request code, so onRequestPermissionsResult knows which sound type to
     * set.
     */
    private void requestWriteStoragePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // One listener serves both buttons, told apart by which. Positive
                            // requests the permission with the stored group as request code;
                            // negative or any other value drops the request.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // User cancelled the dialog
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio264575.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                    // pendingRingtoneType will get cleared in onRequestPermissionsResult callback
                                    break;

                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        // Dismissing without a button, by back or an outside touch, also drops the
                        // request.
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
                // pendingRingtoneType will get cleared in onRequestPermissionsResult callback
            }
        } else {
            // Maps each group id to its RingtoneManager type. Any other value sets no sound, but
            // the pending fields are still cleared.
            switch (ringtoneType) {
                case GROUP_ID_RINGTONE:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case GROUP_ID_NOTIFICATION:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case GROUP_ID_ALARM:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same click listener is attached to OK and Cancel, and a separate cancel listener covers
     * dismissal without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * The request codes are the sound group ids sent by requestWriteStoragePermission. An empty
     * results array, as when the request is interrupted, counts as refused. The pending fields are
     * cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GROUP_ID_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case GROUP_ID_NOTIFICATION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case GROUP_ID_ALARM: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system screen for changing system settings for this
     * package, with request code 50. The pending request is kept until onActivityResult sees that
     * code.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // User cancelled the dialog
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev483435.app1047550"));
                            startActivityForResult(intent, 50);
                            // pendingRingtoneType stays set till startActivityForResult returns
                            break;

                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Settings.System.canWrite exists from API 23; below that, this returns true without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called from lookup listeners. It clears the task and the pending item at once, then posts
     * the dialog work to the UI-thread handler. When the stream reports a song, it is added after
     * two line separators, for example Station, two separators, then Tune. Artist, album and year
     * are blanked so values from an earlier file lookup do not show.
     */
    void loadTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // new metadata, build track info dialog
                    String CRLF = System.getProperty("line.separator");
                    // The empty marker from onPrepareDialog is recognised by reference and treated
                    // the same as null.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + CRLF + CRLF + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // build stats text
                        String statusText = (shoutcastInfo.status != 0)
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline);
                        // A status of 0 reads as offline and any other value as online. Then come
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = statusText + CRLF +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + CRLF +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + CRLF +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + CRLF +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

                    } else {
                        // no shoutcast info
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // clear any stale data
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // use track's description
                    trackInfoDescription = audioItem.description;
                    // A newly built info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewMetadata(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null key and for the uri recorded by the last failed stream lookup. This is the
     * only check that decides whether a live stream is queried again.
     */
    private boolean isNewMetadata(String cacheKey) {
        return (cacheKey != null && !cacheKey.equals(lastBadHtml));
    }

    /**
     * Builds the two managed dialogs; their content is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its child
            // views. It is replaced each time this dialog is created.
            case DIALOG_TRACK_INFO:
                // inflate view
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // build dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int which) {
                            // Closing the dialog either way clears the flag, so the dialog is not
                            // restored after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // cancel the running task when the dialog is cancelled
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the lookup and removes the managed dialog, so the next
                        // request builds a fresh one. With no task running, the dialog is only
                        // dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * Runs each time a managed dialog is shown. For the info dialog, it fills each section from
     * the trackInfo fields and hides the heading, rule and text of any empty section. For the
     * progress dialog, it starts the lookup for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // populate info view
                    final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, after layout has
                            // measured the text; scrolling earlier could be limited by a view not
                            // yet measured. The offset is restored only when there is a
                            // description.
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

            // Starts the lookup that matches the pending item. Each path either hands off to a
            // task or removes the dialog.
            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem audioItem = pendingAudioItem;
                if (audioItem != null) {
                    // For live streams, the stream status is queried unless this uri failed
                    // before; in that case the info dialog opens with no stream stats.
                    if (audioItem.type.isLiveStream()) {
                        // live stream, read the shoutcast status
                        if (isNewMetadata(audioItem.uri)) {
                            pendingAudioItem = audioItem;
                            StreamInfoTask.PlayerListener streamListener = new StreamInfoTask.PlayerListener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                    loadTrackInfo(audioItem, shoutcastInfo);
                                }
                                // An error records the uri, so later requests for this stream take
                                // the no-query path.
                                public void onError(String url, int code) {
                                    lastBadHtml = audioItem.uri;
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        loadTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }

                    // file, read its metadata
                    pendingAudioItem = audioItem;
                    // For file items, the callback copies title, artist, album and year, falling
                    // back to the playlist title when the tag title is empty. It clears stream
                    // stats and opens the info dialog. A null TrackInfo leaves all tags null.
                    TrackInfoCallback metadataListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            String title = info != null ? info.title : null, artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // An asset path is built from the playlist folder when one is set: folder
                    // audio and uri a.mp3 give audio/a.mp3. A null or empty folder uses the uri as
                    // is. If openFd throws, as it does for compressed assets, the request is
                    // dropped and the progress dialog removed.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item is read from its uri by StreamMetadataTask.
                    StreamMetadataTask urlTask = new StreamMetadataTask(metadataListener);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[]{audioItem.uri});
                    return;
                }

                // nothing to show
                if (handler != null) {
                    // With no pending item, the dialog is removed through a post, outside the
                    // prepare call that is currently showing it.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen. If the permission is now held and a request is
     * pending, it continues with the storage step; otherwise the pending request is dropped. Every
     * result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestWriteStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone radio for ringtones. Each failed check shows its own toast. A request
     * that passes goes to SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setSystemSound(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // can't write external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // can't set live streams
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                // can't set ringtone on Wi-Fi tablet
                if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,  R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this activity have names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds "title (album, artist, year)", keeping only the non-empty parts in that order. It
     * appends the uri when the item is a URL and wraps the whole in listening_to. Example: title
     * Song, empty album, artist Band, year 1999 and URL uri U give "Song (Band, 1999) U". Without
     * a title the uri alone is used. A null item still returns listening_to applied to an empty
     * string.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of album, artist or year is
                // present.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    // album (artist, year)
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }

                        // artist (year)
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }

                        // year
                    } else if (hasYear) {
                        title += year;
                    }

                    // close parenthesis
                    title += ")";
                }

                // title (url)
                shareText = title;
                if (audioItem.isUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }

            // use url if no title
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }

    /**
     * Handles the player controls by view id, and each branch returns once it acts. Play, pause
     * and stop do nothing when no service is connected.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or index 0 when there is no playlist.
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                return;
            }
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        }

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        }

        // When the service plays this playlist, the service steps the track. Otherwise only the
        // local selection moves and the list is redrawn.
        if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
        // the new mode. Without a playlist the cycle starts from OFF.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
            return;
        }
    }

    /**
     * Reuses one toast, created with empty text on first use; empty or null text shows nothing.
     */
    private void showStatusToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and always clears any pending spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service plays this playlist. An active player gets its position shown, or
     * 0:00 when the service returns -1. While playing, one progress poll is scheduled 1000 ms
     * later; removing the callback first keeps repeated calls from starting parallel poll chains.
     * The title is set only when the title view reference was cleared, which playTrack and onStop
     * do.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            // update status
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            // update controls
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load Radio264575_playlist.json, passing maxAge as the MAX_AGE_MILLISECS
     * extra. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the second starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264575.PlaylistManager.action.LOAD", null, this, Radio264575_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264575_playlist.json");
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist goes through the manager's static slot before the intent is sent, because the
     * intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264575.PlaylistManager.action.SAVE", null, this, Radio264575_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264575_playlist.json");
        Radio264575_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist. Example: playing is true but the service holds another playlist, so
     * play shows.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean show = (playing && isPlayingPlaylist()) ? true : false;

        // update the play button
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (show) playButton.setVisibility(View.GONE); else playButton.setVisibility(View.VISIBLE);
        }

        // update the pause button
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show) pauseButton.setVisibility(View.VISIBLE); else pauseButton.setVisibility(View.GONE);
        }
    }

    // carries the player state over into a reloaded playlist and hands it to the service
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // The service playlist is compared with the playlist field, which the receiver has already
        // set to newPlaylist, so an equal playlist keeps its index. For a different list with the
        // same identity, the service's index is kept if its item still matches; otherwise the
        // current item is searched by value, then by uri. Example: index 3, current item now at 5,
        // gives 5. Not found gives -1, which leaves the index unchanged. A different identity
        // returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // keep the current track, looking it up again if it has moved
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // copy playback state into the reloaded playlist
                newPlaylist.playerState = audioService.getState();
            }

            // update the service's playlist reference
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * For loaded and expanded playlists, attachPlaylistToService is decided against the old
     * playlist field before it is replaced. The new list gets repeat OFF and the shuffle mode read
     * before the swap, then it is synced with the service and shown. Only the loaded path saves
     * the playlist again and refreshes the playback UI; the expanded path hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachPlaylistToService = false;
            if ("com.mivorio.dev483435.app1047550.Radio264575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Attach when the service holds no playlist, or one with the same identity as the
                // list being replaced.
                attachPlaylistToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the previous list's shuffle mode
                // carries over.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio264575_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // preserve state of the player
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    savePlaylist();
                    if (attachPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // update controls
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                            blinkTimer.start();
                    }

                }

            } else if ("com.mivorio.dev483435.app1047550.Radio264575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is built again.
                expandPlaylist();

            } else if ("com.mivorio.dev483435.app1047550.Radio264575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                attachPlaylistToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio264575_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // preserve state of the player
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    if (attachPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // make refresh action view icon
                hideRefreshAction();
            } else if ("com.mivorio.dev483435.app1047550.Radio264575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev483435.app1047550.Radio264575.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws. Only an
                // expansion error changes the UI, by hiding the spinner.
                String state = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");
                if (state != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(state);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // make refresh action view icon
                            hideRefreshAction();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Stores the text in statusText even when no title view is found, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(final String name) {
        statusText = name;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(name);
        }
    }

    /**
     * Looks up the time view lazily, since onStop clears the views on the way out.
     */
    private void setTimeText(final String text) {
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Polls the service position about once a second while it plays. It reschedules itself on the
     * seek bar when that exists, else on the time view, and stops by not posting again once the
     * service is no longer playing. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Ignores every broadcast while the service holds another playlist. A state change updates
     * buttons, blinking and time for that state and redraws the list. Position and now-playing
     * broadcasts update the time and the title, and an error message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context contex, Intent intent) {
            final String action = intent.getAction();

            // make sure the playlist is loaded
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);

                // The state extra must be the name of a PlaybackState constant; valueOf throws for
                // a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // Stop resets the seek bar and time, and clears the title unless it
                        // already shows no_track.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // clear status text on stop
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Pause starts the blinking time display; the other states stop it and leave
                    // the view visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // update list indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action)) {
                // update status and seek bar
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // update track_title view
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Non-empty text that arrives while the
                // service is stopped blanks the title instead, unless the title already reads
                // no_track. Example: stopped, title Song, new text Song2, so the title becomes
                // empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // no text to show
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // clear status text while stopped
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
