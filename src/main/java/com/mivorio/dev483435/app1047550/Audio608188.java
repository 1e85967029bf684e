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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
import android.view.SubMenu;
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
import java.util.ArrayList;

/**
 * Audio
 */

public class Audio608188 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Name of the SharedPreferences file read through getPrefs, which holds the shuffle and repeat
	 * modes under the next two keys; the scroll position, player state and current track keys are
	 * written instead to the activity's own getPreferences file.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev483435.app1047550.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String LIST_INDEX_KEY = "listIndex";

	/**
	 * Returned as the analytics type and lowercased by getEventName, so "Audio" becomes
	 * "audio_event".
	 */
	private static final String ACTIVITY_TYPE = "Audio";

	/**
	 * Passed to the playlist manager with every load, save and expand request and to
	 * createLoadIntent, so all of them read and write the same saved playlist file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio608188_playlist.json";
	/**
	 * Handed to the cache service as its current file when the cache connection comes up, before
	 * startLoad is called.
	 */
	private static final String HTML_DATA_FILENAME = "audio_cache.dat";

	/**
	 * -1 marks the value as not yet filled; onCreate replaces it with AppInfo.getIconResId, and it
	 * is later passed to AppInfo.getAppName when share text falls back to the app name.
	 */
	int accentColor = -1;

    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding; it routes the
     * playlist through the manager service in onCreate, onRestart and onStop and survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 if the service
     * is stopped or paused on another list; both places reset it to false once they act on it.
     */
    private boolean pendingSync;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in every onPause.
     */
    private boolean configChanging;
    private static boolean initialFlag = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the source name "material".
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

    /**
     * Dialog ids for showDialog and removeDialog; they share numbers with the permission request
     * codes below, but dialog ids and permission request codes are separate id spaces, so the
     * overlap does not collide.
     */
    private static final int RQ_SHOW_METADATA = 2;
    private static final int RQ_TRACK_INFO_PROGRESS = 3;

    /**
     * Permission request codes; each maps to one RingtoneManager type in requestSoundPermission
     * and onRequestPermissionsResult, and the chosen code is kept in permissionRequestCode across
     * the permission and settings round trips.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int SET_ALARM_SOUND_REQUEST = 3;

    // context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Every context menu item carries its playlist position as the item id, so the group id alone
     * selects the action in onContextItemSelected; the group values must therefore stay distinct
     * from each other.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE = 19;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item, and null otherwise;
     * showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for while refreshMenuItem was still null, so
     * onCreateOptionsMenu can show it once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; it is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;

	private int toolbarColor;
	private int themeColor;
	private int themeTintColor;

    /**
     * Together with permissionTrackIndex, remembers which sound type and which track a pending
     * permission flow is for; -1 in both means nothing is pending, and each way the flow can end
     * resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Null until the audio connection delivers the service; each playback command checks it before
     * use.
     */
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before
     * onServiceConnected sets serviceBound; onStop clears both flags.
     */
    private boolean serviceBindRequested;
    /**
     * The list the screen shows; it can be swapped for the service's own instance of the same
     * playlist or for a list delivered by the manager, and playTrack, onClick and
     * syncPlaylistWithService hand it to the service.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private ActionDialogHelper cacheConnection;
    /**
     * Started on each cache service connection and cancelled in onStop; its loop stops between
     * tracks once cancelled.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set from the return of bindService in onStart and again in onServiceConnected; while it is
     * false, onStart tries to bind again.
     */
    private boolean cacheServiceBound;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These flags gate both the context menu entries and their handling; the constructor leaves
     * ringtone, notification and alarm off and share on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
	private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareMenuVisible;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide when the title may be
     * overwritten or cleared.
     */
    private String statusText;

    /**
     * Flipped by each blinker tick so the current time label alternates between visible and
     * invisible.
     */
    private boolean progressBlinkOn;

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; track info results are posted through it so the dialog work runs on that thread.
     */
    private final Handler handler;
    private BlinkTimer blinker;

    /**
     * Stays -1 until onCreate reads the default display's rotation, and stays -1 if no display is
     * returned.
     */
    private int displayRotation;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 when absent; it is
     * used once, by whichever of onServiceConnected and refreshPlaylistView first sees both the
     * playlist and the service, and then reset to -1.
     */
    private int autoPlayTrack;
    /**
     * One Toast reused by showToast, so a new announcement replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Connection to the cache service; connecting points the service at its data file, starts its
     * load and then reconciles cache entries with the playlist in a background CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioCacheService;
            // any other binder fails this cast.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile(HTML_DATA_FILENAME);
            audioCacheService.startLoad("Audio608188_cache.dat");
            // A new task per connection, since an AsyncTask instance can run only once; activity
            // must be assigned before execute because doInBackground reads its playlist and
            // services straight away.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio608188.this;
            cacheTask.execute();
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes here, so the next onStart binds again.
            cacheServiceBound = false;
            cacheConnection = null;
            isCachingEnabled();
        }
    };

    // ---------- Service callbacks -----------------------------------------------------------------------------------
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Runs once the audio service is bound: the playback controls are refreshed first, the
            // blink resumes when the service is paused on this list, and then the activity's list
            // and the service's list are reconciled.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            isProgressTrackingEnabled();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist playingList = audioService.getPlaylist();
                // A service with no list, or an empty one, simply takes ours along with the cache
                // setting that isCachingEnabled returns.
                if (playingList == null || playingList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setUseCache(isCachingEnabled());
                } else {
                    if (playlist.isSamePlaylist(playingList)) {
                        // the list we were created with is the same as what the service is playing, but a different instance
                        playlist = playingList;
                        audioService.playerType = 0;
                        audioService.setUseCache(isCachingEnabled());
                        isCachingEnabled();
                        // The adapter is pointed at the adopted instance, so the rows read from
                        // the same object the service now plays from.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingList);
                        }
                    }
                }
                isCachingEnabled();
                // -1 means no auto-play request. It is cleared after use so a later rebind doesn't
                // start the track again. As in refreshAdapter, only a stopped service, or one
                // paused on a different list, is redirected.
                boolean redirect = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 4 while the service is stopped, track 4
                // plays and autoPlayTrack becomes -1; if the service is already playing, nothing
                // is started but the request is still cleared.
                if (autoPlayTrack >= 0) {
                    if (redirect) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingSync = false;
                } else if (pendingSync) {
                    if (redirect) {
                        playTrack(0);
                    }
                    pendingSync = false;
                }
            }
            // The indicators read the persisted modes, which getShuffleMode and getRepeatMode
            // prefer over the list and the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag changes; onStop still unbinds because serviceBindRequested stays
            // set.
            serviceBound = false;
        }
    };

    // ---------- Main -----------------------------------------------------------------------------------------------

    public Audio608188() {
        // Sets the starting values before onCreate runs: -1 for accentColor, autoPlayTrack, the
        // pending permission fields and displayRotation, which later code treats as unset, a fixed
        // default for both theme colors, and false for the binding, refresh and blink flags.
        seekBar = null;
        serviceBindRequested = serviceBound = false;
        autoPlayTrack = -1;
        playerType = PlayerType.STREAM;
        accentColor = -1;
        themeColor = -536870913;
        themeTintColor = -536870913;
        startProgressWhenReady = needRefreshAction = false;
        alarmSoundEnabled = ringtoneEnabled = notificationSoundEnabled = false;
        shareEnabled = shareMenuVisible = true;
        permissionRequestCode = permissionTrackIndex = -1;
        progressBlinkOn = false;
        handler = new Handler();
        // The blinker calls this on each tick: starting with progressBlinkOn false, the first tick
        // hides the current time and sets the flag, the second shows it and clears the flag, and
        // so on; stopBlink makes the label visible again.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (progressBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    progressBlinkOn = !progressBlinkOn;
                }
            }
        });
        // Polls the service once a second, writing the position to the seek bar and time label; it
        // reposts itself only while isPlaying is true, so the loop ends by itself when playback
        // pauses or stops. A position of -1 is written to the bar as it is, with the label reset
        // to "0:00".
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPosition = audioService.getPosition();
                        if (currentPosition != -1) {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText(TimeFormatter.format(currentPosition));
                        } else {
                            seekBar.setProgress(currentPosition);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Posting through the seek bar ties the next tick to that view;
                            // updatePlaybackUi removes pending callbacks before posting, so a
                            // refresh does not start a second loop on the same bar.
                            seekBar.postDelayed(Audio608188.this.progressUpdater, 1000L);
                        }
                        return;
                    }
                    isProgressTrackingEnabled();
                }
            }
        };
        displayRotation = -1;
    }

	@Override
	protected boolean isParentReachable() {
		// The source name is passed unchanged to the shared checker.
		String source = "material";
		return parentChecker.isReachable(this, source);

	}

	@Override
	public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // The parent class names come from a string array resource rather than from code.
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        return classNames;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio608188_activity_title);
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	@Override
	protected void setContentView() {
		// Inflates audio_main, which must contain the recycler, the music_controls stub and the ad
		// layout that onCreate looks up.
		setContentView(R.layout.audio_main);
	}

    /**
     * Builds the screen in a fixed order: music controls and their click listeners, then the
     * recycler, then restored state, then the launching intent, and only then the playlist,
     * because the playlist decisions read showingTrackInfo, trackInfoItem and autoPlayTrack set by
     * the earlier steps. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
	    setToolbarTitle(R.string.Audio608188_activity_title);
	    boolean alreadyCreated = false;

	    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
	    if (musicControlsStub != null) {
		    musicControlsStub.setLayoutResource(R.layout.music_controls);

		    // Must set an inflatedId if we want the inflated View returned
		    musicControlsStub.setInflatedId(View.NO_ID);

		    // Inflate the ViewStub
		    View musicControlsView = musicControlsStub.inflate();

		    if (musicControlsView == null) {
			    // Play/pause/progress controls are hidden
			    musicControlsStub.setVisibility(View.GONE);
		    }
	    }
	    // Set up the play/pause buttons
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
	    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
	    if (prevButton != null) {
		    prevButton.setOnClickListener(this);
	    }
	    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
	    if (nextButton != null) {
		    nextButton.setOnClickListener(this);
	    }
	    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (shuffleButton != null) {
		    shuffleButton.setOnClickListener(this);
	    }
	    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
	    if (repeatButton != null) {
		    repeatButton.setOnClickListener(this);
	    }
	    recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter content changes do not change the
        // recycler's own size, so updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
	        // we don't initialize the color until we need it
	        accentColor = AppInfo.getIconResId(this);
        }

	    if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // alreadyCreated records that a track info dialog was open or a fetch was running,
            // which switches the later playlist load to a maximum age of 0.
            alreadyCreated = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                alreadyCreated = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
		    // The title is restored only when one was saved; otherwise the layout's text stays
		    // until playback state fills it.
		    if (statusText != null) {
			    setTrackTitle(statusText);
		    }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
	    if (intent != null) {
		    // -1 when no track was requested; the value is acted on later by the service
		    // connection or refreshPlaylistView.
		    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		    intent.getBooleanExtra("fromNotification", false);
	    }

        pendingSync = false;

	    // When the manager is idle, an expandable list is requested from it with a maximum age of
	    // 86400000 ms (24 hours) on a fresh screen, or 0 when a track info dialog or fetch is
	    // being restored, and the list then arrives through PlaylistManagerReceiver. A
	    // non-expandable list is built right here from the four track arrays.
	    if (!Audio608188_PlaylistManager.isBusyLoading(this)) {
		    // see if it's time to expand the playlist
		    playlistExpandable = Playlist.isExpandable(this, R.array.Audio608188_track_types, R.array.Audio608188_track_files);
		    if (playlistExpandable) {
			    // need to try and refresh the playlist
			    needRefreshAction = true;
			    loadPlaylistWithAge(!showingTrackInfo && !alreadyCreated ? 86400000L : 0L);
		    } else {
			    // just show the playlist

			    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			    // expandPlaylist uses the same id, so a built list and an expanded one carry the
			    // same playlist id.
			    builder.id = "Audio608188/playlist_1047550_483435_608188";
			    builder = builder.addTracks(this, R.array.Audio608188_track_files, R.array.Audio608188_track_titles, R.array.Audio608188_track_descriptions, R.array.Audio608188_track_types);
			    builder.creationMode = Playlist.CreationMode.AUTOMATIC;
			    // Shuffle and repeat come from the persisted modes, so a rebuilt list keeps the
			    // last choice made on screen.
			    builder.shuffleMode = getShuffleMode();
			    builder.repeatMode = getRepeatMode();
			    builder.ownerClassName = getClass().getName();
			    playlist = builder.build();
			    refreshPlaylistView();
		    }
	    } else {
		    // While the manager is busy loading, expandability is computed only for a fresh
		    // screen; a restored one already has it from the saved state.
		    if (savedInstanceState == null) {
			    // set this so that if we need to refresh the saved playlist, we do it
			    playlistExpandable = Playlist.isExpandable(this, R.array.Audio608188_track_types, R.array.Audio608188_track_files);
			    needRefreshAction = playlistExpandable;
		    }
		    // if there is anything going on in the background, just show the refresh option
		    if (Audio608188_PlaylistManager.isExpanding(this)) {
			    showRefreshAction();
		    }
	    }

	    // Makes the hardware volume keys adjust the music stream while this activity is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
	    AdManager.loadAd(this, adLayout);

        // getDefaultDisplay may return null, in which case displayRotation keeps its -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
	        displayRotation = display.getRotation();
        }

	    // -1 tells applyColors to take colors from the toolbar theme, since no swatch has arrived
	    // yet.
	    applyColors(-1);
    }

    /**
     * Picks the control colors: with -1, themeColor becomes the text color of the toolbar theme
     * when that theme resolves to a nonzero id and otherwise keeps its current value; any other
     * value is used directly. themeTintColor starts as themeColor and is replaced by getTintColor
     * under the same theme. Playback buttons, title and time labels use themeColor, while the
     * shuffle and repeat indicators use themeTintColor.
     */
    private void applyColors(int newColor) {
        int color;
	    if (newColor == -1) {
		    color = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		    if (color != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, color));
		    }
	    } else {
		    themeColor = newColor;
	    }
        themeTintColor = themeColor;
        // The theme id is looked up again here because the else branch above leaves color
        // unassigned.
        color = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (color != 0) {
            themeTintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, color), themeColor);
        }
        View mView = findViewById(R.id.play);
        if (mView != null) {
            // The casts require these ids to be ImageView or TextView subclasses in the layout; an
            // ImageButton counts as an ImageView.
            ImageView imageView = (ImageView) mView;
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        mView = findViewById(R.id.pause);
        if (mView != null) {
            ImageView imageView = (ImageView) mView;
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        mView = findViewById(R.id.track_title);
        if (mView != null) {
            TextView textView = (TextView) mView;
            textView.setTextColor(themeColor);
        }
        mView = findViewById(R.id.time_current);
        if (mView != null) {
            TextView textView = (TextView) mView;
            textView.setTextColor(themeColor);
        }
        mView = findViewById(R.id.prev);
        if (mView != null) {
            ImageView imageView = (ImageView) mView;
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        mView = findViewById(R.id.next);
        if (mView != null) {
            ImageView imageView = (ImageView) mView;
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        mView = findViewById(R.id.indicator_shuffle);
        if (mView != null) {
            ImageView imageView = (ImageView) mView;
            imageView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
        }
        mView = findViewById(R.id.indicator_repeat);
        if (mView != null) {
            ImageView imageView = (ImageView) mView;
            imageView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
        }
        mView = findViewById(R.id.time_total);
        if (mView != null) {
            TextView textView = (TextView) mView;
            textView.setTextColor(themeColor);
        }

    }

    @Override
    protected boolean isToolbarEnabled() {
	    return true;
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Called with swatch colors for the toolbar: a background color of -1 leaves the music
	 * controls unchanged, and a title color of -1 makes applyColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int newColor, int newTitleColor) {
		if (newColor != -1) {
			toolbarColor = newColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(newTitleColor);
	}

	/**
	 * Derives the event name from ACTIVITY_TYPE, so "Audio" gives "audio_event".
	 */
	private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Binds the audio service once per start, binds the cache service, and registers the three
     * local receivers only when their fields are null; onStop unregisters them and nulls the
     * fields so the next start registers fresh ones. updatePlaybackUi runs last and shows the idle
     * state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev483435.app1047550.audio.action.START", null, this, AudioService.class);
            // Player type 0 matches the value assigned to audioService.playerType throughout this
            // activity.
            intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag takes the return value of bindService, so a failed bind leaves it false and the
        // next start tries again.
        if (!cacheServiceBound) cacheServiceBound = bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // The service's broadcasts are received through LocalBroadcastManager, which delivers
            // only broadcasts sent inside this app's process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.Audio608188.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev483435.app1047550.Audio608188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev483435.app1047550.Audio608188.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev483435.app1047550.Audio608188.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev483435.app1047550.Audio608188.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

	/**
	 * Runs when the activity comes back from being stopped; for an expandable list it resumes ads
	 * and asks the manager for its status: EXPANDED starts a new expansion and SAVED reloads the
	 * file with a 24 hour maximum age, while other statuses do nothing here.
	 */
	@Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
	        AdManager.resume();
	        PlaylistStatus status = Audio608188_PlaylistManager.getStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
		        expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
		        loadPlaylistWithAge(86400000L);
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
     * Persists the scroll position and current track on each pause, so refreshPlaylistView in a
     * later instance can scroll back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();

	    saveListState();
        configChanging = false;
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Set up ads
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache sync,
	 * unbinds both services and unregisters all receivers, so nothing from the services reaches
	 * the screen while stopped; onStart redoes each step. The cached title view and seek bar are
	 * dropped so they are looked up again.
	 */
	@Override
    protected void onStop() {
        super.onStop();
	    if (playlistExpandable) {
		    if (!Audio608188_PlaylistManager.isBusySaving(this)) {
			    savePlaylist();
		    }
	    }
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
        // Unbinding also when only a bind was requested matches the bindService call already made,
        // since the connection stays registered until unbindService.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
		stopBlink();
    }

    /**
     * Cancels a running track info fetch before the activity goes away and clears the references
     * to the fetched item and the service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
		}
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and title state under the same keys onCreate reads back, so the key strings
     * must match exactly, including "LastBad7Html". The scroll offset is taken from the dialog
     * only while it is showing; otherwise that key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
     * Starts a fresh expansion: an empty list with the fixed id and the persisted modes is
     * published through the manager's static setCurrentPlaylist, then the EXPAND request carries
     * the four track array ids and the file name. The request also sets SAVE_AFTER_EXPANDING, and
     * the PLAYLIST_EXPANDED handler, unlike the PLAYLIST_LOADED one, does not call savePlaylist.
     */
    private void expandPlaylist() {
	    Intent intent = new Intent("com.mivorio.dev483435.app1047550.Audio608188.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio608188_PlaylistManager.class);
	    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	    builder.id = "Audio608188/playlist_1047550_483435_608188";
	    builder.creationMode = Playlist.CreationMode.AUTOMATIC;
	    builder.shuffleMode = getShuffleMode();
	    builder.repeatMode = getRepeatMode();
	    builder.ownerClassName = getClass().getName();
	    Playlist newList = builder.build();
	    Audio608188_PlaylistManager.setCurrentPlaylist(newList);
	    intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", R.array.Audio608188_track_files);
	    intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio608188_track_titles);
	    intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio608188_track_descriptions);
	    intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio608188_track_types);
	    intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	    intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(intent);
	    showRefreshAction();
    }

    /**
     * Creates the adapter on first use with this activity as item click and context menu listener,
     * and otherwise swaps the list into the existing adapter; then it restores the scroll position
     * saved by saveListState and settles any pending auto-play or sync.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio608188));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
	    // Without a connected service nothing is settled and autoPlayTrack is kept, so
	    // onServiceConnected can act on it later.
	    if (playlist != null && audioService != null) {
		    if (autoPlayTrack >= 0) {
			    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				    // keep the service paused but skip to the newly updated track
				    playTrack(autoPlayTrack);
			    }
			    autoPlayTrack = -1;
		    } else {
			    // Returns before the final reset, which is not needed because pendingSync is
			    // already false here.
			    if (!pendingSync) {
				    return;
			    }
			    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				    // continue skipping through the newly updated list
				    playTrack(0);
			    }
		    }
		    pendingSync = false;
	    }
    }

    // ---------- List callbacks --------------------------------------------------------------------------------------
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
	}

    /**
     * Moves the list's current index first, then fetches the row's item through the adapter; if
     * the item or the service is missing, nothing is sent. Otherwise the list is handed to the
     * service with caching off and a play command with the track index is started, which keeps the
     * service running beyond the binding.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setUseCache(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi see trackTitleView as null and
            // take the title from the service again.
            trackTitleView = null;
            // When not bound, the same play intent doubles as the bind intent and
            // onServiceConnected refreshes the controls; otherwise they are refreshed here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
	}

    /**
     * Uses the named file from PREFS_NAME rather than the activity's getPreferences file, so the
     * modes are stored apart from the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the list and the indicator, persists its name with a
     * synchronous commit so getRepeatMode reads it at once, and shows the announcement when one is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
	        showToast(announcement);
        }
    }

    /**
     * Sets the shuffle mode on the activity's list, reshuffling it when shuffle is turned on, and
     * then on the service's list. The service's list copies our shuffle order when it has no items
     * or the same item count, so both follow one order; otherwise it shuffles on its own. Example:
     * a 12-entry order is copied to a 12-item service list, while a 10-entry order next to 12
     * items leads to a fresh shuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announcement) {
        if (playlist != null) {
	        playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
        }
        Playlist currentList;
        if (audioService != null) {
	        currentList = audioService.getPlaylist();
        } else {
	        currentList = null;
        }
        if (currentList != null) {
	        currentList.shuffleMode = shuffleMode;
	        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
		        boolean usedPlaylist = false;
		        if (playlist != null) {
			        // it's possible we loaded the playlist, in which case we want to match the loaded one
					if (playlist.shuffleOrder != null
							&& (currentList.items == null || currentList.items.size() == 0
							|| playlist.shuffleOrder.size() == currentList.items.size())) {
						// use the loaded playlist's shuffle order
						currentList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						usedPlaylist = true;
					}
		        }
		        if (!usedPlaylist) {
			        // generate a new shuffle order
			        currentList.shuffle();
		        }
	        }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
	        showToast(announcement);
        }
    }

    /**
     * Reads the persisted repeat mode, OFF when unset; valueOf throws IllegalArgumentException for
     * a stored name that does not match a RepeatMode constant. The list, the service's list and
     * OFF are tried in that order only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistRepeat = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(playlistRepeat);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
        	} else if (audioService != null) {
                repeatMode = audioService.getPlaylist().repeatMode;
        	} else {
                repeatMode = Playlist.RepeatMode.OFF;
        	}
        }
        return repeatMode;
    }

    /**
     * Same scheme for shuffle, with SEQUENTIAL as the default and the service asked through
     * getShuffleMode when there is no list.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistShuffle = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistShuffle);
        }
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
	 * Stores the first fully visible row and, when a list exists, its player state name and
	 * current index. Example: with rows 3 to 9 fully visible, 3 is saved and refreshPlaylistView
	 * later scrolls to row 3.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				// we'll assume this means they had gotten to the top of the list but the first item is partially obscured
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, listIndex);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    /**
     * Inflates the menu, pins share to the toolbar or removes it, and keeps the refresh item only
     * when needRefreshAction is set; a refresh that showRefreshAction could not display earlier is
     * shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;

        if (shareMenuVisible) {
	        item = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the persisted modes each time the menu opens: any
     * shuffle mode other than SEQUENTIAL checks the "on" entry, and repeat falls back to the "off"
     * entry for modes without their own entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                } else {
                    shuffleId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleSubmenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubmenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu commands; the shuffle cases leave handled false so the base class also sees
     * them, and the repeat cases count as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            // Shows the no_current_track message and leaves the list where it is.
            case R.id.goto_current_track:
	            Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
	            toast.show();
                handled = true;
                break;

            case R.id.share:
				// While the service is active, its now-playing text (unless empty or equal to
				// no_track) goes into the listening_to string, followed by a space and the item's
				// uri when the item is a URL; without an active service the list's current item
				// goes through buildShareText. An empty result falls back to the app name.
				String shareText = "";
				if (audioService != null && audioService.isActive()) {
					String statusText = audioService.getNowPlayingText();
					if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, statusText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareText = buildShareText(audioItem);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				// Started directly with ACTION_SEND and text/plain, so the system picks or asks
				// for the receiving app.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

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

            // Saves the scroll position before the list is replaced by a new expansion, and
            // returns true without calling the base class.
            case R.id.refresh:
	            saveListState();
	            expandPlaylist();

	            getEventName();
	            getActivityTitleForAnalytics();

	            return true;

        }
        return handled || super.onOptionsItemSelected(item);
    }

    // ---------- Context menu ----------------------------------------------------------------------------------------

    private boolean isPlayingThisPlaylist() {
	    // True only when the service is connected, a list exists and the service's list is the
	    // same playlist; service broadcasts, the seek bar and the previous and next buttons follow
	    // this test.
	    return (audioService != null
			    && playlist != null
			    && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

	/**
	 * Builds the long-press menu for one row after checking the index; each entry uses the row
	 * position as its item id so onContextItemSelected can recover it. A null item gives a generic
	 * header and no track info entry, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
	        if (playlist.isValidIndex(position)) {
		        AudioItem audioItem = playlist.getItem(position);
		        if (audioItem != null) {
			        menu.setHeaderTitle(audioItem.title);
			        menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		        } else {
			        menu.setHeaderTitle(R.string.audio_context_menu_title);
		        }
		        if (ringtoneEnabled) {
			        if (hasTelephony()) {
				        menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			        }
		        }
		        if (notificationSoundEnabled) {
			        menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		        }
		        if (alarmSoundEnabled) {
			        menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		        }
		        if (shareEnabled) {
			        menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		        }
	        }
        }
    }

	/**
	 * Reads the row position back from the item id and dispatches on the group id; -1 goes
	 * straight to the base class, as does an unknown group, and every known group returns true
	 * even when its guards skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
	        switch (item.getGroupId()) {
		        case MENU_GROUP_TRACK_INFO: {
			        if (playlist != null) {
				        AudioItem audioItem = playlist.getItem(position);
				        if (audioItem != null) {
					        audioItem.type.isLiveStream();
					        // trackInfoItem must be set before showDialog, because onPrepareDialog
					        // for the progress dialog reads it to choose and start the fetch.
					        trackInfoItem = audioItem;
					        showDialog(RQ_TRACK_INFO_PROGRESS);
				        }
			        }
			        return true;
		        }
		        case MENU_GROUP_RINGTONE:
			        if (ringtoneEnabled) {
                        // Without the system write settings permission the user is first sent to
                        // the settings screen; onActivityResult then continues with the storage
                        // permission for the stored type and track.
                        if (canWriteSettings()) {
	                        requestSoundPermission(SET_RINGTONE_REQUEST, position);
                        } else {
	                        requestWriteSettings(SET_RINGTONE_REQUEST, position);
                        }
			        }
			        break;
		        case MENU_GROUP_NOTIFICATION_SOUND:
			        if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
	                        requestSoundPermission(SET_NOTIFICATION_SOUND_REQUEST, position);
                        } else {
	                        requestWriteSettings(SET_NOTIFICATION_SOUND_REQUEST, position);
                        }
			        }
			        break;
		        case MENU_GROUP_ALARM_SOUND:
			        if (alarmSoundEnabled) {
				        if (canWriteSettings()) {
					        requestSoundPermission(SET_ALARM_SOUND_REQUEST, position);
				        } else {
					        requestWriteSettings(SET_ALARM_SOUND_REQUEST, position);
				        }
			        }
			        break;
		        // Shares one row: its buildShareText result, or the app name fallback when that is
		        // empty, goes out as plain text; a missing item or list shows an error toast
		        // instead.
		        case MENU_GROUP_SHARE: {
			        Intent shareIntent = null;
			        if (shareEnabled) {
				        if (playlist != null) {
					        AudioItem audioItem = playlist.getItem(position);
					        if (audioItem != null) {
						        String shareText = buildShareText(audioItem);
						        if (shareText.length() == 0) {
							        shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
						        }
						        shareIntent = new Intent(Intent.ACTION_SEND);
						        shareIntent.setType("text/plain");
						        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					        } else {
						        Toast toast = Toast.makeText(
								        this,
								        R.string.error_could_not_get_selected_item,
								        Toast.LENGTH_LONG);
						        toast.show();
					        }
				        } else {
					        Toast toast = Toast.makeText(
							        this,
							        R.string.error_no_playlist,
							        Toast.LENGTH_LONG);
					        toast.show();
				        }
				        if (shareIntent != null) {
					        startActivity(shareIntent);
				        }
			        }
			        break;
		        }
		        // Downloads only downloadable, non-live items; a bound cache service is called
		        // directly, and otherwise the service is started with a DOWNLOAD intent that has
		        // autoplay off.
		        case MENU_GROUP_DOWNLOAD:
			        if (playlist != null) {
				        AudioItem audioItem = playlist.getItem(position);
				        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					        String uri = audioItem.uri;
					        if (audioCacheService != null) {
						        audioCacheService.download(uri);
					        } else {
						        Intent cacheIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						        cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", uri);
						        cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false);
						        startService(cacheIntent);
					        }
				        }
			        }
			        break;
		        // Downloads a track and plays it afterwards: a PLAY intent for AudioService
		        // carrying the track index, list id, manager prefix, title and a PendingIntent
		        // that reloads the saved playlist file is wrapped in a PendingIntent and given to
		        // the cache service with the download, either directly or inside a DOWNLOAD intent
		        // with autoplay on.
		        case MENU_GROUP_CACHE_AND_PLAY: {
			        if (playlist != null) {
				        AudioItem audioItem = playlist.getItem(position);
				        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					        String uri = audioItem.uri;
					        // Each PendingIntent gets a new request code from IdGenerator;
					        // PendingIntents with equal intents and the same request code are
					        // treated as one and their extras are not compared, so a reused code
					        // with flags 0 would return the earlier one with its old extras.
					        int cacheRq = IdGenerator.nextId();
					        String trackTitle = audioItem.title;
					        Intent cacheIntent = new Intent(
							        "com.mivorio.dev483435.app1047550.audio.action.PLAY",
							        null,
							        this,
							        AudioService.class);
					        cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", position);
					        cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);
					        if (playlist != null) {
						        cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID", playlist.id);
					        }
					        cacheIntent.putExtra(
							        "com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX",
							        Audio608188_PlaylistManager.getActionPrefix());
					        if (trackTitle != null && !trackTitle.isEmpty()) {
						        cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TITLE", trackTitle);
					        }
					        // The load intent targets this activity's playlist file, so the play
					        // request can bring the saved list back through the manager.
					        Intent loadIntent = Audio608188_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					        cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT",
							        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
					        PendingIntent playIntent = PendingIntent.getService(this, cacheRq, cacheIntent, 0);
					        if (playIntent != null) {
						        if (audioCacheService != null) {
							        audioCacheService.startDownload(uri, false, true, playIntent);
						        } else {
							        Intent cacheServiceIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							        cacheServiceIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", uri);
							        cacheServiceIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", true);
							        cacheServiceIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT", playIntent);
							        startService(cacheServiceIntent);
						        }
						        getEventName();
						        getActivityTitleForAnalytics();
					        } else {
						        Toast toast = Toast.makeText(
								        this,
								        R.string.error_unable_to_start_audio_service,
								        Toast.LENGTH_LONG);
						        toast.show();
					        }
				        }
			        }
			        break;
		        }
		        // Cancelling needs a bound cache service; without one the request does nothing.
		        case MENU_GROUP_CANCEL_DOWNLOAD:
			        if (playlist != null && audioCacheService != null) {
				        AudioItem audioItem = playlist.getItem(position);
				        if (audioItem != null) {
					        audioCacheService.cancelDownload(audioItem.uri);
				        }
			        }
			        break;
		        case MENU_GROUP_PLAY:
			        playTrack(position);
			        getEventName();
			        getActivityTitleForAnalytics();
			        break;
		        case MENU_GROUP_PLAY_STREAM:
			        playTrack(position);
			        getEventName();
			        getActivityTitleForAnalytics();
			        break;
		        case MENU_GROUP_DELETE:
			        if (playlist != null) {
				        AudioItem audioItem = playlist.getItem(position);
				        if (audioItem != null) {
					        if (audioCacheService != null) {
						        audioCacheService.deleteCache(audioItem.uri);
					        } else {
						        Intent cacheIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						        cacheIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
						        startService(cacheIntent);
					        }
				        }
			        }
			        break;
		        // Pause and stop act only when the row is the current track of the list the
		        // service is playing; the command reaches the service as an intent.
		        case MENU_GROUP_PAUSE:
			        if (audioService != null && playlist != null) {
				        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				        if (isSameList && playlist.isCurrentIndex(position)) {
					        audioService.playerType = 0;
					        audioService.setUseCache(false);
					        Intent intent = new Intent(
							        audioService.getPauseAction(),
							        null,
							        this,
							        audioService.getClass());
					        startService(intent);
				        }
			        }
			        break;
		        case MENU_GROUP_STOP:
			        if (audioService != null && playlist != null) {
				        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				        if (isSameList && playlist.isCurrentIndex(position)) {
					        audioService.playerType = 0;
					        audioService.setUseCache(false);
					        Intent intent = new Intent(
							        audioService.getStopAction(),
							        null,
							        this,
							        audioService.getClass());
					        startService(intent);
				        }
			        }
			        break;
		        // Restart seeks the service to 0 when the row is the current track of the playing
		        // list, and with a bound cache service resets the row's stored progress to 0; rows
		        // are redrawn only if one of these happened.
		        case MENU_GROUP_RESTART:
			        if (audioService != null && playlist != null) {
				        boolean changed = false;
				        boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				        if (isSameList && playlist.isCurrentIndex(position)) {
					        // it's the playlist we're currently playing, just update the service
					        audioService.playerType = 0;
					        audioService.setUseCache(false);
					        audioService.seekTo(0);
					        if (audioCacheService != null) {
						        audioCacheService.setProgress2(playlist.getUri(position), 0);
					        }
					        changed = true;
				        } else if (audioCacheService != null) {
					        // update the cache service only
					        audioCacheService.setProgress2(playlist.getUri(position), 0);
					        changed = true;
				        }
				        if (changed) {
					        RecyclerView.Adapter adapter = recyclerView.getAdapter();
					        if (adapter != null) {
						        adapter.notifyDataSetChanged();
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
     * Stores the pending request, then checks WRITE_EXTERNAL_STORAGE: when it is missing, either a
     * rationale dialog leads to the system request or the request is made at once, and the answer
     * comes to onRequestPermissionsResult. When it is granted, the track is set as the sound right
     * away and the pending fields are cleared.
     */
    private void requestSoundPermission(int rq, int position) {
        permissionRequestCode = rq;
        permissionTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// OK asks the system using the stored code; any other button
								// clears the pending request, as does cancelling the dialog.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio608188.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												permissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						});
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        rq);
            }
        } else {
            // Permission has already been granted
            switch (rq) {
                case SET_RINGTONE_REQUEST:
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_REQUEST:
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
				case SET_ALARM_SOUND_REQUEST:
					setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

	/**
	 * One listener serves both buttons and tells them apart by the which argument; cancelling the
	 * dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener
	) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

    /**
     * Maps the three request codes to their RingtoneManager types and acts only when the first
     * result is a grant; the pending fields are cleared after every result, granted or not, and
     * other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
			case SET_ALARM_SOUND_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
		}
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Stores the pending request and asks through a dialog to open the system write settings
     * screen; the screen is started with request code 50, the code onActivityResult checks, and
     * declining clears the pending request.
     */
    private void requestWriteSettings(int rq, int position) {
        permissionRequestCode = rq;
        permissionTrackIndex = position;
	    showPermissionDialog(getString(R.string.write_settings_permission_request),
			    new DialogInterface.OnClickListener() {
				    @Override
				    public final void onClick(DialogInterface dialog, int which) {
					    switch (which) {
						    case DialogInterface.BUTTON_POSITIVE:
							    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							    // The package URI opens the settings screen for this app rather
							    // than the full app list.
							    intent.setData(Uri.parse("package:com.mivorio.dev483435.app1047550"));
							    startActivityForResult(intent, 50);
						        break;

					        case DialogInterface.BUTTON_NEGATIVE:
					        default:
						        permissionRequestCode = -1;
						        permissionTrackIndex = -1;
						        break;
					    }
				    }
			    },
			    new DialogInterface.OnCancelListener() {
				    @Override
				    public final void onCancel(DialogInterface dialog) {
					    permissionRequestCode = -1;
					    permissionTrackIndex = -1;
				    }
			    });
    }

    /**
     * Before Android M (API 23) there is no runtime check for writing system settings, so true is
     * returned; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

	/**
	 * URI of the last live stream whose info fetch reported an error; a later request for that
	 * same URI skips the fetch and shows the item's own details. It is kept across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the metadata dialog is meant to be shown; its buttons clear it and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

    /**
     * Builds the metadata dialog's text from the item and any stream info and shows it, after
     * dropping the finished task. The work is posted to the handler so it runs on the handler's
     * thread even when a background callback calls this method.
     */
    void loadTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
	    trackInfoTask = null;
		trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(RQ_TRACK_INFO_PROGRESS);
	                // Stream info is used only when it is non-null and not the very object
	                // ShoutcastInfo.empty() returns; otherwise the dialog shows the item's title
	                // with no stream section.
	                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
		                String newline = System.getProperty("line.separator");
		                // Example: item "Radio One" with song "Track B" gives "Radio One", a blank
		                // line and "Track B", since two line separators join them.
		                if (shoutcastInfo.getSongTitle().length() > 0) {
			                trackInfoTitle = item.title + newline + newline + shoutcastInfo.getSongTitle();
		                } else {
			                trackInfoTitle = item.title;
		                }
		                // A nonzero status shows the online string; the following lines add the
		                // listener counts, peak, maximum and bitrate, one per line.
		                String onlineString = (shoutcastInfo.status != 0)
				                ? getString(R.string.metadata_status_online)
				                : getString(R.string.metadata_status_offline);
		                trackInfoShoutcast = onlineString + newline
				                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
				                shoutcastInfo.uniqueListeners) + newline
				                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline
				                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline
				                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
	                } else {
			            trackInfoTitle = item.title;
		                trackInfoShoutcast = "";
	                }
	                // Artist, album and year are blank here, so onPrepareDialog hides those
	                // sections; the description comes from the item.
	                trackInfoArtist = "";
	                trackInfoAlbum = "";
                    trackInfoYear = "";
	                trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
	                showingTrackInfo = true;
	                showDialog(RQ_SHOW_METADATA);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

	/**
	 * True when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null, any
	 * non-null URI counts as new.
	 */
	private boolean isNewTrackInfo(String trackUri) {
		return trackUri != null && !trackUri.equals(lastBadHtml);
	}

	/**
	 * The dialog view plus the texts shown in it; the strings and scroll offset are saved in
	 * onSaveInstanceState so the dialog can be rebuilt after recreation, while trackInfoTask and
	 * trackInfoItem describe a fetch in progress.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	BackgroundTask trackInfoTask;
	AudioItem trackInfoItem;

	/**
	 * Creates each managed dialog once per id: the metadata dialog wraps the inflated
	 * audio_track_info view and clears showingTrackInfo on OK or cancel, and the progress dialog
	 * cancels a running fetch when the user backs out of it. onPrepareDialog fills them each time
	 * they are shown.
	 */
	@Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result = null;
		switch (id) {
			case RQ_SHOW_METADATA: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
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
            }
			case RQ_TRACK_INFO_PROGRESS: {
				ProgressDialog dialog = new ProgressDialog(this);
				result = dialog;
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(RQ_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
            }
			default:
				result = super.onCreateDialog(id);
				break;
		}
        return result;
    }

    /**
     * For the metadata dialog, fills the title (or track_has_no_title) and shows each of the
     * artist, album, year, stream and description sections only when its text is non-empty, hiding
     * heading, divider and text together otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
	    switch (id) {
		    case RQ_SHOW_METADATA:
			    if (showingTrackInfo) {
				    if (trackInfoView != null) {
					    View titleView, headingView, lineView;
					    TextView textView;

					    titleView = trackInfoView.findViewById(R.id.title_text);
					    if (titleView != null) {
						    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							    textView = (TextView) titleView;
							    textView.setText(trackInfoTitle);
						    } else {
							    textView = (TextView) titleView;
							    String noTitle = getString(R.string.track_has_no_title);
							    textView.setText(noTitle);
						    }
					    }

					    headingView = trackInfoView.findViewById(R.id.artist_heading);
					    lineView = trackInfoView.findViewById(R.id.artist_line);
					    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						    if (headingView != null) {
							    headingView.setVisibility(View.VISIBLE);
						    }
						    if (lineView != null) {
							    lineView.setVisibility(View.VISIBLE);
						    }
						    if (textView != null) {
							    textView.setText(trackInfoArtist);
							    textView.setVisibility(View.VISIBLE);
						    }
					    } else {
						    if (headingView != null) {
							    headingView.setVisibility(View.GONE);
						    }
						    if (lineView != null) {
							    lineView.setVisibility(View.GONE);
						    }
						    if (textView != null) {
							    textView.setVisibility(View.GONE);
						    }
					    }

					    headingView = trackInfoView.findViewById(R.id.album_heading);
					    lineView = trackInfoView.findViewById(R.id.album_line);
					    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						    if (headingView != null) {
							    headingView.setVisibility(View.VISIBLE);
						    }
						    if (lineView != null) {
							    lineView.setVisibility(View.VISIBLE);
						    }
						    if (textView != null) {
							    textView.setText(trackInfoAlbum);
							    textView.setVisibility(View.VISIBLE);
						    }
					    } else {
						    if (headingView != null) {
							    headingView.setVisibility(View.GONE);
						    }
						    if (lineView != null) {
							    lineView.setVisibility(View.GONE);
						    }
						    if (textView != null) {
							    textView.setVisibility(View.GONE);
						    }
					    }

					    headingView = trackInfoView.findViewById(R.id.year_heading);
					    lineView = trackInfoView.findViewById(R.id.year_line);
					    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					    if (trackInfoYear != null && trackInfoYear.length() > 0) {
						    if (headingView != null) {
							    headingView.setVisibility(View.VISIBLE);
						    }
						    if (lineView != null) {
							    lineView.setVisibility(View.VISIBLE);
						    }
						    if (textView != null) {
							    textView.setText(trackInfoYear);
							    textView.setVisibility(View.VISIBLE);
						    }
					    } else {
						    if (headingView != null) {
							    headingView.setVisibility(View.GONE);
						    }
						    if (lineView != null) {
							    lineView.setVisibility(View.GONE);
						    }
						    if (textView != null) {
							    textView.setVisibility(View.GONE);
						    }
					    }

					    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						    if (headingView != null) {
							    headingView.setVisibility(View.VISIBLE);
						    }
						    if (lineView != null) {
							    lineView.setVisibility(View.VISIBLE);
						    }
						    if (textView != null) {
							    textView.setText(trackInfoShoutcast);
							    textView.setVisibility(View.VISIBLE);
						    }
					    } else {
						    if (headingView != null) {
							    headingView.setVisibility(View.GONE);
						    }
						    if (lineView != null) {
							    lineView.setVisibility(View.GONE);
						    }
						    if (textView != null) {
							    textView.setVisibility(View.GONE);
						    }
					    }

					    headingView = trackInfoView.findViewById(R.id.description_heading);
					    lineView = trackInfoView.findViewById(R.id.description_line);
					    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						    if (headingView != null) {
							    headingView.setVisibility(View.VISIBLE);
						    }
						    if (lineView != null) {
							    lineView.setVisibility(View.VISIBLE);
						    }
						    if (textView != null) {
							    textView.setText(trackInfoDescription);
							    textView.setVisibility(View.VISIBLE);
							    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							    if (scrollView != null) {
								    // The scroll is posted so it runs after the new description
								    // has been laid out and the saved offset can be reached.
								    scrollView.post(new Runnable() {
									    @Override
									    public final void run() {
										    scrollView.scrollTo(0, trackInfoScrollY);
									    }
								    });
							    }
						    }
					    } else {
						    if (headingView != null) {
							    headingView.setVisibility(View.GONE);
						    }
						    if (lineView != null) {
							    lineView.setVisibility(View.GONE);
						    }
						    if (textView != null) {
							    textView.setVisibility(View.GONE);
						    }
					    }
				    }
			    }
			    break;
            // Live streams use StreamInfoTask unless their URI equals lastBadHtml. Bundled assets
            // are read through a file descriptor, and other items use StreamMetadataTask. All
            // three callbacks end in loadTrackInfo; the file callbacks pass ShoutcastInfo.empty(), so
            // a file shows the item's own title and description.
            case RQ_TRACK_INFO_PROGRESS: {
	            // A final local copy lets the callbacks keep the item after loadTrackInfo or a
	            // cancel clears the field.
	            final AudioItem audioItem = trackInfoItem;
	            if (audioItem != null) {
		            if (audioItem.type.isLiveStream()) {
			            if (isNewTrackInfo(audioItem.uri)) {
				            trackInfoItem = audioItem;
				            StreamInfoTask.PlayerListener taskCallback = new StreamInfoTask.PlayerListener() {
					            @Override
					            public void onShoutcastInfo(ShoutcastInfo result) {
						            loadTrackInfo(audioItem, result);
					            }
					            @Override
					            public void onError(String url, int code) {
						            // Only the URL is recorded; later requests for that stream
						            // then go straight to loadTrackInfo with empty info.
						            lastBadHtml = url;
					            }
				            };
				            StreamInfoTask streamInfoTask = new StreamInfoTask(taskCallback);
				            trackInfoTask = streamInfoTask;
				            streamInfoTask.execute(new String[]{audioItem.uri});
			            } else {
				            loadTrackInfo(audioItem, ShoutcastInfo.empty());
			            }
		            } else {
			            trackInfoItem = audioItem;
			            // The file callback clears the fetch state and hands the result to
			            // Audio608188TrackInfoCallback together with this activity and the item.
			            TrackInfoCallback taskCallback = new TrackInfoCallback() {
				            @Override
				            public void onTrackInfo(TrackInfo result) {
					            trackInfoTask = null;
					            trackInfoItem = null;
					            trackInfoScrollY = 0;
					            new Audio608188TrackInfoCallback(Audio608188.this, audioItem).onTrackInfo(result);
				            }
			            };

			            if (audioItem.isAsset()) {
				            AssetMetadataTask assetTask = new AssetMetadataTask(taskCallback);
				            trackInfoTask = assetTask;
				            try {
					            AssetManager assetManager = getAssets();

					            String fileName = audioItem.uri;
					            // Assets live under playlist.folder
					            // when it is set: folder "audio" with uri "a.mp3" opens
					            // "audio/a.mp3".
					            String assetFolder = playlist != null ? playlist.folder : null;
					            if (assetFolder != null && !"".equals(assetFolder)) {
						            fileName = assetFolder + "/" + fileName;
					            }
					            // openFd throws an IOException when the asset is missing or stored
					            // compressed; the catch still ends in loadTrackInfo with empty
					            // info, posted to the handler, so the progress dialog gives way to
					            // the plain item details.
					            assetTask.execute(new AssetFileDescriptor[]{assetManager.openFd(fileName)});
				            } catch (IOException e) {
					            e.printStackTrace();
					            trackInfoTask = null;
					            trackInfoItem = null;
					            if (handler != null) {
						            handler.post(new Runnable() {
							            @Override
							            public final void run() {
								            loadTrackInfo(audioItem, ShoutcastInfo.empty());
							            }
						            });
					            }
				            }
			            } else {
				            StreamMetadataTask metadataTask = new StreamMetadataTask(taskCallback);
				            trackInfoTask = metadataTask;
				            metadataTask.execute(new String[]{audioItem.uri});
			            }
		            }
	            } else {
		            // Without an item there is nothing to fetch, so only the progress dialog is
		            // removed, posted so it runs after this prepare call returns.
		            if (handler != null) {
			            handler.post(new Runnable() {
				            @Override
				            public final void run() {
					            removeDialog(RQ_TRACK_INFO_PROGRESS);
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

	/**
	 * Assumes a phone when no TelephonyManager is returned; otherwise PHONE_TYPE_NONE means the
	 * device has no telephony.
	 */
	private boolean hasTelephony() {
        boolean isPhone = true;
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if( manager != null ) {
            isPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }

    /**
     * Checks in order that external storage is mounted, that a list exists, that the index is
     * valid and its item present, that the item is not a live stream, and for ringtones that the
     * device has telephony, with its own toast for each failure. Only then is SetRingtoneService
     * started with the item, the list's folder and the sound type.
     */
    private void setTrackAsSound(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
	        if (playlist != null) {
	            AudioItem audioItem = null;
		        if (playlist.isValidIndex(position)) {
			        audioItem = playlist.getItem(position);
		        }
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast toast = Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG);
						toast.show();
						return;
					}
	                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
	                    Toast toast = Toast.makeText(
	                            this,
	                            R.string.unable_to_set_ringtone_on_wifi,
	                            Toast.LENGTH_LONG);
	                    toast.show();
	                    return;
	                }
	                Intent intent = new Intent(this, SetRingtoneService.class);
	                intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM", audioItem);
	                intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	                intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	                startService(intent);
	            } else {
	                Toast toast = Toast.makeText(
	                        this,
	                        R.string.error_could_not_get_selected_item,
	                        Toast.LENGTH_LONG);
	                toast.show();
	            }
	        } else {
		        Toast toast = Toast.makeText(
				        this,
				        R.string.error_no_playlist,
				        Toast.LENGTH_LONG);
		        toast.show();
	        }
        } else {
            Toast toast = Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Returns the label used in the error messages; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
	        case RingtoneManager.TYPE_ALARM:
		        label = getString(R.string.alarm_sound);
		        break;
	        default:
	            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Formats an item for sharing inside the listening_to string. With a title, any of artist,
     * album and year are added in parentheses, separated by commas, and a URL item then gets a
     * space and its uri. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)". Without a title the uri is used, and with neither the inner text is empty.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (item.isUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Handles the return from the write settings screen (request code 50): if writing is now
     * allowed and a request is still pending, the flow continues with the storage permission;
     * otherwise the pending request is dropped. Every code, 50 included, is then passed to the
     * base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestSoundPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file the service
     * maps it to exists on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Looks the seek bar up again if it was dropped, zeroes it and resets the current time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    // hands the newly loaded playlist to the service, keeping the track it is currently on
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                // Callers have already stored newPlaylist in playlist, so this compares the
                // service's list with the new one; when they differ and are not even the same
                // playlist, the service keeps its list untouched.
                if (!oldPlaylist.isEqualTo((Object) playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the old index when it still points at the item the service is playing;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri. Example: old index 3 holds X but the service plays Y, which
                    // sits at index 5 of the new list, so the new list's current index becomes 5.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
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
                    // An index of -1 or past the end leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes the service's playback state whenever the service already had
                // a list.
                newPlaylist.playerState = audioService.getState();
            }
            // Unless the early return above was taken, the service is given the new list whenever
            // both it and the list are non-null.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Fixed results: true for the two refresh checks and false for progress tracking and caching,
     * so setUseCache receives false wherever isCachingEnabled supplies the value.
     */
    private static boolean shouldRefreshPlaybackUi() {
        return true;
    }

    private static boolean isProgressTrackingEnabled() {
        return false;
    }

    private static boolean shouldUpdateNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's current list with the
     * persisted modes, sync it into the service, redraw the rows and indicators, and give the
     * service the list when it had none or the same one; LOADED also saves the list and refreshes
     * the playback controls. NOT_LOADED falls back to expanding from the resources, and an ERROR
     * with status ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev483435.app1047550.Audio608188.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, so it compares the service's list with the
                // previous list.
                boolean syncWithService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            Playlist newPlaylist = Audio608188_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
	                // Saves right after adopting the list, so the stored file carries the
	                // persisted modes just applied.
	                savePlaylist();
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    shouldRefreshPlaybackUi();
                    updatePlaybackUi();
                    isProgressTrackingEnabled();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev483435.app1047550.Audio608188.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // A failed load falls back to expanding from the resource arrays, which ends in a
	            // PLAYLIST_EXPANDED broadcast handled below.
	            expandPlaylist();
            } else if ("com.mivorio.dev483435.app1047550.Audio608188.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As in the LOADED case, decided before the list is replaced.
                boolean syncWithService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            Playlist newPlaylist = Audio608188_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    isCachingEnabled();
                }
                // The refresh progress is hidden even when the manager had no list to give.
                hideRefreshAction();
            } else if (!"com.mivorio.dev483435.app1047550.Audio608188.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev483435.app1047550.Audio608188.PlaylistManager.broadcast.ERROR".equals(action)) {
	            // valueOf throws IllegalArgumentException for a status name that is not a
	            // PlaylistStatus constant.
	            String statusString = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");
	            if (statusString != null) {
		            PlaylistStatus status = PlaylistStatus.valueOf(statusString);
		            switch (status) {
			            case ERROR_EXPANDING:
				            hideRefreshAction();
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
	 * Mirrors the service's broadcasts onto the controls, but only while the service is playing
	 * this activity's list. Preparing resets the progress and shows the title, Playing refreshes
	 * all controls, Paused starts the blink and Stopped resets the bar and clears a real title;
	 * after each state change every row is redrawn.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");
                intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to name a PlaybackState constant.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);
                switch (newState) {
                    case Preparing:
		                if (audioService != null) {
			                setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
	                    stopBlink();
	                    if (seekBar != null) {
		                    seekBar.setProgress(0);
	                    }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
	                    shouldRefreshPlaybackUi();
	                    // updatePlaybackUi also restarts the one-second progress loop, because the
	                    // service now reports playing.
	                    updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlink();
	                    // The title is cleared unless it already shows no_track, so that text
	                    // stays visible.
	                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
		                    setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra gives 0.
                    int position = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    isProgressTrackingEnabled();
                }
            } else if ("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldUpdateNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");
	            // If they play a stream, no title is shown, so display "No track" string
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
	            } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
			            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
		            // A stopped service that still reports text blanks the title, unless the title
		            // already shows no_track.
		            nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action)) {
                // The error text replaces the title; a broadcast without a message leaves the
                // title alone.
                String error = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");
	            if (error != null) {
		            setTrackTitle(error);
	            }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist off the main thread and reports
     * whether any row needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio608188 activity;

        /**
         * With the audio service connected, each item with a complete cache entry gets its cached
         * flag matched to the setting and the file on disk, a queued entry is downloaded when auto
         * download is on, and a PLAYING or STREAMING entry for another track becomes STOPPED; the
         * current track of the playing list is then marked STREAMING, PLAYING or PAUSED. Without
         * the audio service only the flag and file checks run. The loops test isCancelled before
         * each item, so onStop's cancel ends them early.
         */
        @Override
        protected final Object doInBackground(Object[] parameters) {
            Playlist currentPlaylist = activity.playlist;
            boolean needUpdate = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheOn = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of its item, and the status checks below also test samePlaylist.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int assetCount = currentPlaylist.size();
                    for (int j = 0; j < assetCount && !isCancelled(); j++) {
                        AudioItem audioItem = currentPlaylist.getItem(j);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);
	                        // If there is an entry for it, update its status
	                        if (activity.audioCacheService.isComplete(uri)) {
		                        CacheItem item = activity.audioCacheService.getItem(uri);
		                        // A cached entry keeps its flag only while caching is on and the
		                        // file exists; a DOWNLOADED entry gains the flag under the same
		                        // test or drops to NONE.
		                        if (item.cached) {
			                        if (!(cacheOn && activity.isCachedFilePresent(uri))) {
				                        activity.audioCacheService.setFlag(uri, false);
				                        needUpdate = true;
			                        }
		                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
			                        if (cacheOn && activity.isCachedFilePresent(uri)) {
				                        activity.audioCacheService.setFlag(uri, true);
			                        } else {
				                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
			                        }
			                        needUpdate = true;
		                        }
		                        CacheItem.CacheState cacheState = item.state;
                                // cacheState comes from the item fetched before the updates above.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Add it to the download queue
			                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
	                                    activity.audioCacheService.download(audioItem.uri);
			                        }
		                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
				                        && (!samePlaylist || !currentTrack)) {
			                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
			                        needUpdate = true;
		                        }
	                        }
	                        if (samePlaylist && currentTrack) {
		                        if (activity.audioService.isPlaying()) {
			                        if (activity.audioService.isStreaming()) {
				                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
			                        } else {
				                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
			                        }
		                        } else {
			                        // A current track that is neither playing nor paused keeps its
			                        // status and does not count as a change.
			                        if (!activity.audioService.isPaused()) {
				                        continue;
			                        }
			                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
		                        }
		                        needUpdate = true;
	                        }
                        }
                    }
                } else {
	                int assetCount = currentPlaylist.size();
	                for (int j = 0; j < assetCount && !isCancelled(); j++) {
		                AudioItem audioItem = currentPlaylist.getItem(j);
		                if (audioItem != null) {
			                String uri = audioItem.uri;
			                // If there is an entry for it, update its status
			                if (activity.audioCacheService.isComplete(uri)) {
				                CacheItem item = activity.audioCacheService.getItem(uri);
				                // The same flag and file rules without status changes; entries
				                // that need nothing skip through continue and so do not set
				                // needUpdate.
				                if (item.cached) {
					                if (cacheOn && activity.isCachedFilePresent(uri)) {
						                continue;
					                }
					                activity.audioCacheService.setFlag(uri, false);
				                } else {
					                if (item.state != CacheItem.CacheState.DOWNLOADED) {
						                continue;
					                }
					                if (cacheOn && activity.isCachedFilePresent(uri)) {
						                activity.audioCacheService.setFlag(uri, true);
					                } else {
						                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
					                }
				                }
				                needUpdate = true;
			                }
		                }
	                }
                }
            } else if (activity.playlist != null) {
	            AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the raw AsyncTask passes results as Object; onPostExecute unboxes it.
            return new Boolean(needUpdate);
        }

	    /**
	     * Redraws the rows only when the task was not cancelled, something changed and the
	     * activity still has its recycler.
	     */
	    @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean) result;
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

	    @Override
        protected final void onCancelled() {
        }
    }

    // ---------- UI callbacks ----------------------------------------------------------------------------------------
	@Override
	public void onClick(View view) {
		// Dispatches the control buttons by view id. Play hands the list to the service and plays
		// its current index, or 0 without a list. Previous and next go to the service when it
		// plays this list, and otherwise only move the list's own index and redraw the rows
		// without starting playback.
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// The list is handed over on each press, so the service plays from this list
					// even if it held another one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each new
				// mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
						// leave it as-is
						break;
				}
			}
		}
	}

    // ---------- UI updating functions -------------------------------------------------------------------------------
    private void showRefreshAction() {
        // Shows refresh progress by expanding the refresh item's action view; if the menu has not
        // created the item yet, the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item if present and drops any remembered request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Assigned once in the constructor; posted by updatePlaybackUi and by itself.
     */
    private final Runnable progressUpdater;


    /**
     * Looks the seek bar up on each call because onStop drops it. When the service plays this
     * list, the bar is enabled, scaled to the duration and set to the position, both time labels
     * are filled, the title is taken from the service if it may be stale, and the progress loop is
     * restarted while playing. Otherwise the controls show an idle state with the no_track title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (!(audioService == null || !isPlayingThisPlaylist())) {
            seekBar.setEnabled(true);
            if (audioService.isActive()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The title is refreshed when the view was dropped, nothing was set yet, or it
                // shows no_track, so a title set by a state broadcast is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String timeLabel = TimeFormatter.format(currentPosition);
            		setCurrentTimeText(timeLabel);
                } else {
                    seekBar.setProgress(0);
            		setCurrentTimeText("0:00");
                }
                duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
            		setTotalTimeText("0:00");
                }
                // Pending ticks are removed first, so repeated refreshes leave only one tick
                // queued.
                if (audioService.isPlaying()) {
                    seekBar.removeCallbacks(progressUpdater);
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A drag seeks the service only while it plays this list; the label follows the thumb
            // either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String timeLabel = TimeFormatter.format(progress);
	                    setCurrentTimeText(timeLabel);
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

            });
            updatePlayButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
	        updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
    		setTrackTitle(getString(R.string.no_track));
	        stopBlink();
	        // recyclerView must already exist here; onCreate sets it before onStart can call this.
	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        if (adapter != null) {
		        adapter.notifyDataSetChanged();
	        }
        }
    }

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum age to accept; it
	 * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylistWithAge(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev483435.app1047550.Audio608188.PlaylistManager.action.LOAD", null, this, Audio608188_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the list is published through the manager's static
	 * setter before the SAVE request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev483435.app1047550.Audio608188.PlaylistManager.action.SAVE", null, this, Audio608188_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio608188_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A playing flag counts only when the service plays this list; play and pause are never
	 * visible at the same time.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current image and uses themeColor; SEQUENTIAL and any other mode reset the
	 * shuffle image with themeTintColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicatorView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one image; ONE_TRACK and ALL_TRACKS use themeColor, while OFF
	 * and any other mode use themeTintColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (repeatMode) {
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Null or empty messages are ignored.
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
	 * Caches the view on first lookup; onStop does not drop it.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the saved state and later
	 * comparisons still see the new title.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/**
	 * Acts only when the time label exists, and makes the label visible so stopping mid-blink does
	 * not leave it hidden.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
