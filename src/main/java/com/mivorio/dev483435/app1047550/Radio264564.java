/*
 * Plays a list of audio tracks through a bound AudioService and shows play, pause and stop
 * controls, the elapsed time and a RecyclerView of tracks. The playlist is built directly from
 * resource arrays, or, when it can be expanded, it is loaded, expanded and saved by
 * Radio264564_PlaylistManager; its results come back as local broadcasts to
 * PlaylistManagerReceiver. Service changes reach the screen through AudioServiceReceiver and a
 * once-a-second progressUpdater, and both skip their work unless the service's playlist matches
 * this activity's playlist. onStart binds the audio and cache services and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so the references those connections
 * set are kept current only between the two calls. The track context menu opens track info
 * dialogs, sets ringtones after permission checks, shares tracks and drives cache downloads.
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
 * Audio player main activity.
 */
public class Radio264564 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Each receiver is created and registered with localBroadcastManager in onStart, then
     * unregistered and nulled in onStop. The null check in onStart is what keeps a receiver from
     * being registered twice when the activity starts again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The activity's current playlist. It is replaced when the manager delivers a loaded or
     * expanded playlist, and by the service's own instance when onServiceConnected finds the two
     * equivalent. CacheSyncTask reads it from its background thread.
     */
    private Playlist playlist;

    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise. While it
     * is null, showRefreshIndicator records the request in startProgressWhenReady instead of
     * expanding the item.
     */
    private MenuItem refreshMenuItem;

    // Toggles the elapsed time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the elapsed-time view between visible and invisible. The timer is
        // started when playback is paused; every other state stops it and forces the view visible
        // again, so the time never stays hidden.
        @Override
        public void run() {
            // The view is found lazily by setTimeText, so ticks that arrive before the first time
            // update do nothing.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Background of the control bar, taken from the toolbar swatch in onToolbarSwatchReady. It
     * keeps its previous value when the swatch reports -1.
     */
    private int controlsBackgroundColor;

    /**
     * Track info shown in dialog 2. It is filled by onTrackInfoLoaded or by the metadata callback
     * in onPrepareDialog, written to and restored from the instance state, and read by
     * onPrepareDialog when the dialog is shown.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // The audio item whose track info is being fetched; it is held between
    // handling of the context menu item and preparing the progress dialog.
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch that is running for dialog 3. It is cleared when the fetch completes, and
     * cancelled and cleared when the progress dialog is cancelled or the activity is destroyed.
     */
    BackgroundTask trackInfoTask;
    /**
     * The last stream URI whose info request failed. It is written by the StreamInfoTask error
     * callback and compared by hasNewMetadata, and it is saved with the instance state so that the
     * comparison survives recreation.
     */
    volatile String lastMetadataHtml;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * -1 means not loaded yet. onCreate fills it from AppInfo.getIconResId, and the share paths
     * pass it to AppInfo.getAppName.
     */
    int themeIconColor = -1;
    /**
     * These two fields carry a ringtone request across the permission dialogs and the system
     * settings screen. pendingRequestCode holds the context menu group (1 to 3) and
     * pendingRequestType holds the track index. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    /**
     * True only for a fresh launch that did not come from a notification. It is consumed once, by
     * onServiceConnected or by refreshPlaylistAdapter, whichever runs with a bound service first.
     */
    private boolean shouldAutoPlay;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * bindRequested is set as soon as bindService is called, and serviceBound only when the
     * connection arrives. onStop unbinds if either flag is set, so a bind that is still pending is
     * released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide whether the ringtone, notification, alarm and share entries appear in the
     * track context menu, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareMenu = true;
    private boolean timeBlinkVisible = false;
    /**
     * The display rotation, recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * The track index from the "AutoPlayTrack" start extra; -1 means none. Whichever path first
     * starts playback with a bound service consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * An ARGB colour: white at alpha 0xDF. applyToolbarColor replaces both fields with
     * theme-derived values.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;

    /**
     * Started when the cache service connects, and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private ActionDialogHelper cacheConnectionHolder;
    private boolean cacheBound;
    /**
     * The last text passed to setTrackTitle. It is kept even when the view is missing so that it
     * can be saved and restored. The Stopped handling compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Records that the refresh indicator was requested before the menu item existed.
     * onCreateOptionsMenu replays the request, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set from playlistIsExpandable in
     * onCreate.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources describe a playlist that the manager must expand. onRestart and
     * onStop use it to reload and save the playlist file.
     */
    private boolean playlistIsExpandable;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Found lazily by setTimeText and reused by the blink timer and progressUpdater.
     */
    private TextView currentTimeView;
    private SeekBar progressBar;
    /**
     * Found lazily by setTrackTitle. onStop and playTrack null it, and updatePlaybackUi treats
     * null as a sign that the title must be reloaded from the service.
     */
    private TextView trackTitleView;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * One checker shared by all instances. isParentReachable asks it about the "material" key.
     */
    private static MivorioActivity.ParentReachabilityChecker themeChecker = new MivorioActivity.ParentReachabilityChecker();

    private static boolean defaultEnabled = true;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
        return getString(R.string.Radio264564_activity_title);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity and the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True only for a non-null value that differs from the last failed URI. For example, once
     * stream U has failed, lastMetadataHtml is U, hasNewMetadata(U) is false and the fetch is
     * skipped, while any other URI still returns true.
     */
    private boolean hasNewMetadata(final String html) {
        return html != null && !html.equals(lastMetadataHtml);
    }

    /**
     * True while the track info dialog is meant to be showing. It is restored from the instance
     * state, and a true value makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog(2) and searched by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * A Handler with no looper argument binds to the thread that creates it, here the activity's
     * UI thread. Posts from fetch callbacks therefore touch dialogs on that thread.
     */
    private final Handler handler = new Handler();


    /**
     * Receives intents from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast for another playlist is ignored before the action is examined, so no
            // branch below can change the screen for a different list.
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // We are not playing the currently loaded playlist, so do not update the UI.
                return;
            }
            if ("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must name a PlaybackState constant, because valueOf throws for a null
                // or unknown name.
                final String state = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");
                intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and the service's title, and resets the bar
                    // and the time to zero before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // progressBar is nulled in onStop, so it is looked up again before it is
                    // reset.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it is not already the no_track text, so a
                        // "no track" message stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi restarts the once-a-second progressUpdater, which stops
                        // rescheduling itself while playback is not running.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Pausing starts the blink. It is stopped again by any later Preparing,
                        // Stopped or Playing state, and by onStop.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every row is rebound, so the list reflects the new state whichever track
                // changed.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // SEEK_POSITION feeds both the seek bar and the formatted time; a missing
                    // extra counts as position 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text that
                // arrives while the service is stopped is blanked, unless the title currently
                // shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && AudioService.PlaybackState.Stopped == audioService.getState()) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line, and broadcasts without a message are
                // ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives intents from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                ;
            }
            else if ("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR".equals(action))
            {
                ;
            }
        }
    }

    /**
     * Handles the manager's broadcasts. A loaded or expanded playlist replaces the current one and
     * is passed to the service; a missing file triggers expansion; an expansion error hides the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            Playlist newPlaylist;
            boolean playlistWasReplaced;
            if ("com.mivorio.dev483435.app1047550.Radio264564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Playlist was loaded from a file and possibly expanded
                playlistWasReplaced = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF. Shuffle is read before the field changes, so the new
                // list keeps the old list's shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                newPlaylist = Radio264564_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The playlist field is set before syncServicePlaylist runs, because that
                    // method compares the service's list against this field.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The loaded list is written back to the file through the manager, with the
                    // new modes applied.
                    savePlaylistToFile();
                    if (playlistWasReplaced)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service on this playlist resumes the blink, because the new list
                    // may have been loaded after the Paused broadcast was handled.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev483435.app1047550.Radio264564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable file means the list must be rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev483435.app1047550.Radio264564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Playlist was just expanded and saved to a file; we get it directly
                // from Radio264564_PlaylistManager
                playlistWasReplaced = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                newPlaylist = Radio264564_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playlistWasReplaced)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The indicator is hidden even when the manager returned no playlist.
                hideRefreshIndicator();
            }
            else if ("com.mivorio.dev483435.app1047550.Radio264564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev483435.app1047550.Radio264564.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Save and load errors return without changing the screen. Only an expansion error
                // needs to collapse the spinning refresh item.
                String statusKey = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");
                if (statusKey != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
                    switch (status)
                    {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's
     * current track when the service plays an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // At the call sites this field already equals newPlaylist. When the service's list is
        // equal to it, only the player state is copied. When the service's list is a different
        // playlist, the method returns without changes. Otherwise the service's current track is
        // found in the new list: the service's index is kept if it still points at the current
        // item, and if not the item is searched by equality and then by URI. For example, if the
        // item at service index 2 now sits at index 3 of the new list, index 3 is chosen.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null)
            {
                Playlist.checkState();
                if (!audioServicePlaylist.isEqualTo(playlist))
                {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // -1 or a mismatch means the service's index cannot be trusted for the new
                    // list, so the current item is searched for instead.
                    if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentStream = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentStream != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentStream);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentStream.uri);
                            }
                        }
                    }
                    // An index that is not found stays -1 and fails this check, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playing or paused state so that
                // savePlaybackState records the right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Service object we use to bind to
     * the audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder's reference can yield null, and the later checks allow for a null
            // service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Force the UI to update itself in case we missed some intents
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this activity's list and
                    // plays it without the cache.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                    } else {
                        // For an equivalent list the activity adopts the service's instance, so
                        // the adapter, the service and this activity share one current index and
                        // state.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setUseCache(false);

                            // Replace the playlist in the adapter as well.
                            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // An explicit track index from the start intent takes precedence over plain
                    // auto-play. Both are cleared so playback starts once per bind. As in
                    // refreshPlaylistAdapter, it starts only when the service is stopped, or
                    // paused on a different playlist.
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (autoPlayTrackIndex >= 0) {
                        if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        shouldAutoPlay = false;
                    } else if (shouldAutoPlay) {
                        if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                            playTrack(0);
                        }
                        shouldAutoPlay = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // bindRequested stays set, so onStop still calls unbindService for this connection.
            serviceBound = false;
        }
    };

    /**
     * Service object we use to bind to
     * the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache file names are set and loading is started before CacheSyncTask runs,
            // because the task queries the cache state for every track.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache service is given its current file name before loading starts.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoad("Radio264564_cache.dat");
            // The task is given this activity so that it can read the playlist and both services
            // from its background thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio264564.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheConnectionHolder = null;
        }
    };

    /**
     * Copies the service's position into the bar and the time label, then reposts itself one
     * second later while the service is playing. Once playback stops it stops rescheduling, and
     * updatePlaybackUi starts it again. It posts on the seek bar when there is one, and on the
     * time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (progressBar != null) {
                int position = audioService.getPosition();
                // -1 means the position is not known, so the label shows 0:00.
                if (position != -1) {
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    // ProgressBar.setProgress clamps to its range, so -1 shows as an empty bar.
                    progressBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);  // Update once a second
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);  // Update once a second
                }
            }
        }
    };

    /**
     * This is called when the Activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        // Builds the controls from a ViewStub, wires the buttons and the list, restores the saved
        // state, reads the start extras and then either builds the playlist at once or asks the
        // manager for it.
        super.onCreate(icicle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264564_activity_title);
        // The stub is replaced by the radio controls layout, and NO_ID keeps the inflated root's
        // own id. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up once and given this activity as its click listener, which
        // onClick dispatches by view id.
        if (playButton == null)
        {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        // Show the playlist view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (themeIconColor == -1) {
            themeIconColor = AppInfo.getIconResId(this);
        }
        boolean hasTrackInfo = false;
        // The bundle restores the track info dialog, the pending fetch item, the title text and
        // the refresh flags. A restored title is written to the view immediately.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastMetadataHtml = icicle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            // A restored fetch item means a track info request was still open when the activity
            // was saved, so it counts like an open dialog when the playlist is loaded below.
            if (pendingTrackInfoItem != null) {
                hasTrackInfo = true;
            }
            trackTitle = icicle.getString("TrackInfoTitle");
            trackAlbum = icicle.getString("TrackInfoAlbum");
            trackArtist = icicle.getString("TrackInfoArtist");
            trackYear = icicle.getString("TrackInfoYear");
            trackShoutcast = icicle.getString("TrackInfoShoutcast");
            trackDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        // The start intent can name a track to play and can say whether the launch came from a
        // notification.
        boolean fromNotification = false;
        Intent startupIntent = getIntent();
        if (startupIntent != null) {
            autoPlayTrackIndex = startupIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startupIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a first launch. A launch from the notification, or a
        // recreation, keeps whatever the service is already doing.
        shouldAutoPlay = icicle == null && !fromNotification;
        // While the manager is already loading or expanding, starting another request is skipped
        // and its broadcast is awaited instead.
        if (!Radio264564_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio264564_track_types, R.array.Radio264564_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. With the dialog open or a fetch pending the maximum age
                // becomes 0.
                long maxAgeInMillis = showingTrackInfo || hasTrackInfo ? 0 : 86400000; // if showing track info, then don't auto-expand
                loadPlaylist(maxAgeInMillis);
            } else {
                // A list that does not need expansion is built synchronously from the four
                // resource arrays and shown at once, with repeat OFF and the current shuffle mode.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Radio264564/radio_playlist_1047550_483435_264564";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Radio264564_track_files, R.array.Radio264564_track_titles, R.array.Radio264564_track_descriptions, R.array.Radio264564_track_types);
                playlistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // After recreation the saved bundle already restored these flags, so they are
            // recomputed only on a fresh start.
            if (icicle == null)
            {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio264564_track_types, R.array.Radio264564_track_files);
            }
            // An expansion already under way shows the spinner, which the EXPANDED or ERROR
            // broadcast later hides.
            if (Radio264564_PlaylistManager.isExpanding(this))
            {
                showRefreshIndicator();
            }
        }
        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take its colours from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * With -1 the foreground colour is the text colour of the toolbar theme, and any other value
     * is used as given. The tint is then derived from that theme and colour, and the play, pause
     * and stop icons and both labels are recoloured with the foreground colour.
     */
    private void applyToolbarColor(final int color) {
        if (color == -1) {
            int currentThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is unset, and the previous foreground colour is
            // kept.
            if (currentThemeResId != 0) {
                toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, currentThemeResId));
            }
        } else {
            toolbarThemeColor = color;
        }
        toolbarAccentColor = toolbarThemeColor;
        int currentThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (currentThemeResId != 0) {
            toolbarAccentColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, currentThemeResId), toolbarThemeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int color) {
        // A swatch of -1 leaves the control bar background unchanged, but the control colours are
        // still reapplied.
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(color);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reconnect to the service (it will stay running if the
        // activity was closed)
        preferredPlayerType = PodcastPreferences.getPlayerType(this);
        // The audio bind is requested once per start. It is skipped while a connection exists or
        // is already pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindServiceIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.START", null, this, AudioService.class);
            bindServiceIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
            bindService(bindServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns false when the bind fails, which leaves cacheBound false and lets
        // the next onStart try again.
        if (!cacheBound) cacheBound = bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Filters match the default category and the five service actions that
        // AudioServiceReceiver handles.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev483435.app1047550.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev483435.app1047550.Radio264564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev483435.app1047550.Radio264564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev483435.app1047550.Radio264564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev483435.app1047550.Radio264564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev483435.app1047550.Radio264564.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Force the UI to update itself
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only manager-backed playlists are refreshed. An EXPANDED status re-expands from
        // resources, a SAVED status reloads the file, and any other status leaves the list as it
        // is.
        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Radio264564_PlaylistManager.loadStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86400000 ms, the same 24-hour limit onCreate uses.
                long maxAgeInMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeInMillis);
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
        // The scroll position and playback state are written on every pause, so
        // refreshPlaylistAdapter can restore the scroll position later.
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
        // The file is saved only while the manager is not already saving or expanding, so two
        // writes to the same file do not overlap.
        if  (playlistIsExpandable && !Radio264564_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // The task reads activity fields from a background thread, so it is cancelled before the
        // services it uses are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            // Detach our existing connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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
        // The cached views are dropped so that the lazy lookups find them again after the next
        // start.
        trackTitleView = null;
        progressBar = null;
        hideRefreshIndicator();
        // The blink is stopped with the time visible, so a paused screen does not come back with
        // the label hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled, so its callback will not post dialog changes to a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // The pending fetch item is stored only when one exists, because onCreate treats its
        // presence as an open request.
        if (pendingTrackInfoItem != null) {
            icicle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        icicle.putString("LastBad7Html", lastMetadataHtml);
        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view so that onPrepareDialog can scroll
        // back to it after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        icicle.putString("TrackInfoTitle", trackTitle);
        icicle.putString("TrackInfoAlbum", trackAlbum);
        icicle.putString("TrackInfoArtist", trackArtist);
        icicle.putString("TrackInfoYear", trackYear);
        icicle.putString("TrackInfoShoutcast", trackShoutcast);
        icicle.putString("TrackInfoDescription", trackDescription);
        icicle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        icicle.putBoolean("NeedRefreshAction", needRefreshAction);
        icicle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        icicle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle)
    {
        super.onRestoreInstanceState(icicle);
    }

    /**
     * Asks the manager to load the playlist file. maxAgeInMillis is passed through as
     * MAX_AGE_MILLISECS, and the outcome arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeInMillis)
    {
        Intent loadIntent = new Intent("com.mivorio.dev483435.app1047550.Radio264564.PlaylistManager.action.LOAD", null, this, Radio264564_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264564_playlist.json");
        loadIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(loadIntent);
    }

    /**
     * The playlist is handed to the manager's static slot before the SAVE intent starts, because
     * the manager saves that slot's contents.
     */
    private void savePlaylistToFile()
    {
        Intent saveIntent = new Intent("com.mivorio.dev483435.app1047550.Radio264564.PlaylistManager.action.SAVE", null, this, Radio264564_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264564_playlist.json");
        Radio264564_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Puts an empty playlist with this activity's id, modes and owner into the manager's slot,
     * then asks the manager to fill it from the four resource arrays and save it to the file. The
     * result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        // The intent is built on the application context rather than on this activity.
        Intent expandIntent = new Intent("com.mivorio.dev483435.app1047550.Radio264564.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio264564_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Radio264564/radio_playlist_1047550_483435_264564";
        playlistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();
        Radio264564_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264564_track_files);
        expandIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264564_track_titles);
        expandIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264564_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264564_track_types);
        expandIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264564_playlist.json");
        expandIntent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshIndicator();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards, then
     * scrolls to the "listIndex" saved by savePlaybackState (0 if none). With a bound service it
     * may also start playback once for the start intent.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio264564));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // If we have an audio service, and we are not currently playing the
        // requested track in that service, then play.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. Playback therefore starts when the service is stopped,
                // or when it is paused on a different playlist. When it is paused on this same
                // playlist, the request is dropped. Either way the pending index is consumed.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (shouldAutoPlay) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so the return leaves shouldAutoPlay as it is.
                return;
            }
            // Reached after either request, so one auto-play attempt clears the flag whether or
            // not it played.
            shouldAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index to the track, then gives the service the list and sends
     * it a play request for that index. The title view is dropped so the next updatePlaybackUi
     * shows the new title. If the service is not bound, a bind is requested and the connection
     * redraws the screen.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item comes from the adapter, so an index beyond its rows stops here, after the
        // playlist index has already been set.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setUseCache(false);
            Intent requestIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            requestIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", index);
            startService(requestIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(requestIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Repeat and shuffle are stored in this named preference file, separate from the activity's
     * own preferences.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev483435.app1047550.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the playlist, persists it as REPEAT_MODE, and shows a
     * toast only for a non-empty message. commit() writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor audioPrefsEditor = audioPrefs.edit();
            if (audioPrefsEditor != null) {
                audioPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
                audioPrefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service's playlist object is updated directly in addition to this one, so a list the
     * service holds separately also changes mode. The mode is persisted as PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor audioPrefsEditor = audioPrefs.edit();
            if (audioPrefsEditor != null) {
                audioPrefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                audioPrefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Order of preference is the activity's playlist, then the service's mode, then SEQUENTIAL.
     * The local starts as null, so the first check always passes.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first fully visible row (0 when none is fully visible, where the layout manager
     * reports -1) plus the playlist's state name and current index in the activity's preferences.
     * A playlist is expected to have a non-null playerState here.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1){
                first = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is kept in the toolbar with its icon, or removed entirely.
        if (showShareMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // When refresh is kept, an indicator request made before the menu existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class takes the inflater as well, with the final flag passed as false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that are not handled here, and the shuffle items (which leave processed false),
        // also go on to the base class.
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when there is a playlist to change.
                processed = playlist != null;
                if (processed) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                processed = playlist != null;
                if (processed) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                processed = playlist != null;
                if (processed) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share: {
                // While the service is active, the share text is "listening to" the service's
                // title, followed by the stream URL when the current item is a URL. Otherwise the
                // playlist's current item is formatted by buildNowPlayingText. If nothing was
                // found, the app name is used.
                String sendText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sendText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (sendText.length() > 0) {
                            sendText += " ";
                        }
                        sendText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    sendText = buildNowPlayingText(currentItem);
                }
                if (sendText.length() == 0) {
                    sendText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIconColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(sendIntent);
                processed = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved first, so the rebuilt list can return to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.stop:
            {
                // Without a bound service, the stop item does nothing but is still reported as
                // handled.
                if (audioService != null)
                {
                    Intent requestIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(requestIntent);
                }
                processed = true;
                break;
            }
            default:
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * False when either side is missing; otherwise true when the service's playlist is the same
     * playlist as this one.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Each entry uses its group id for the action and the track index as its item id, so
     * onContextItemSelected gets the track back from getItemId. An invalid index adds nothing at
     * all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone service, as reported by hasPhoneService.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 cannot be a track index, so it goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info stores the item and shows the progress dialog. onPrepareDialog(3) then starts
        // the fetch that fills dialog 2.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // When system settings are writable, the flow goes on to the storage
                    // permission. Otherwise it first sends the user to the write-settings screen,
                    // and onActivityResult(50) resumes from there.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Sharing one track uses buildNowPlayingText for that track, falls back to the app
                // name, and shows a toast when the playlist or the item is missing.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String sendText = buildNowPlayingText(audioItem);
                            if (sendText.length() == 0) {
                                sendText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIconColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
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
            // Downloads a non-live track and starts playback afterwards. The play request travels
            // as a PendingIntent that the cache service fires when the download is done.
            case 11:
                // Download the track into the cache and play it afterwards
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep this PendingIntent and the
                        // load PendingIntent distinct, because PendingIntents with equal intents
                        // and the same code would be shared.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX", Radio264564_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TITLE", title);
                        }
                        // A PendingIntent for reloading the playlist file travels with the play
                        // request.
                        Intent loadIntent = Radio264564_PlaylistManager.createLoadIntent(this, "Radio264564_playlist.json");
                        playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD start
                            // intent carries the same URI, autoplay flag and PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT", playPendingIntent);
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
            // Same download as group 11, but with autoplay off and no play request.
            case 12:
                // Download the track into the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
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
                // Cancel a download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15:
            {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop the current track
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewind the track to its start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the track now playing, the service seeks to 0 and the stored progress is
                    // reset. For any other track only the stored progress is reset, and that needs
                    // the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    // Rows are rebound only if something was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // start intent carries the URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Stores the request first, so the dialog callbacks and onRequestPermissionsResult can find
     * the track. When storage permission is missing, it shows a rationale dialog or asks at once,
     * using the group id as the request code. When permission is already granted, it sets the
     * sound immediately and clears the pending fields.
     */
    private void requestStoragePermission(int groupId, int trackId)
    {
        pendingRequestCode = groupId;
        pendingRequestType = trackId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                             switch (which) {
                                 case DialogInterface.BUTTON_POSITIVE:
                                     // The request code is the stored group, so
                                     // onRequestPermissionsResult maps 1, 2 and 3 to ringtone,
                                     // notification and alarm.
                                     ActivityCompat.requestPermissions(Radio264564.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                     break;
                                 case DialogInterface.BUTTON_NEGATIVE:
                                 default:
                                     // Permission was denied or request was cancelled
                                     pendingRequestCode = -1;
                                     pendingRequestType = -1;
                             }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, groupId);
            }
        }
        else
        {
            // Group 1 sets a ringtone, 2 a notification sound and 3 an alarm sound, and any other
            // group does nothing.
            switch (groupId)
            {
                case 1:
                    setAsRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * One listener serves both buttons, and it tells them apart by the which argument. The cancel
     * listener covers dismissal by back or by touching outside.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 take the track from pendingRequestType. Both pending fields are cleared
     * afterwards, whether the permission was granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Stores the request and offers to open the system write-settings screen for this package with
     * request code 50. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int groupId, int trackId)
    {
        pendingRequestCode = groupId;
        pendingRequestType = trackId;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev483435.app1047550"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Permission was denied or request was cancelled
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
        );
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }
        else
        {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * Shows live-stream info. The task fields are cleared at once, and the dialog work is posted
     * to the UI thread. The title gets the stream's song title after two line separators; the
     * Shoutcast block lists status, listeners, peaks, maximum and bitrate, one per line; artist,
     * album and year are blanked.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Post the updates to the UI thread so that the progress dialog can be
            // removed with removeDialog().
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // ShoutcastInfo.empty() is compared by identity, so only that exact instance
                    // counts as no info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + lf + lf + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // A status of 0 shows the offline text and any other value the online
                        // text.
                        trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lf +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lf +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lf +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lf +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs are created once per id and then prepared by onPrepareDialog each time they
     * are shown. Id 2 is the track info view and id 3 is the progress dialog for a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismissal paths clear the flag, so onSaveInstanceState no
                                // longer reopens the dialog after recreation.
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
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and clears its item. It
                        // is removed rather than dismissed so the next request creates a fresh
                        // one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the track fields. Each section (artist, album, year, Shoutcast,
        // description) is shown only when its text is non-empty, and is hidden with its heading
        // and line otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        title.setText(trackTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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

                // Shoutcast Information
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when there is a description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // delay execution a bit, otherwise it's not in the layout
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
        } else if (id == 3) {
            // Preparing the progress dialog is what starts the fetch. Live streams query stream
            // info; assets and other URIs read tag metadata through a task that calls back here.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                boolean isLive = item.type.isLiveStream();
                if (isLive) {
                    // A stream whose last request failed is not queried again. The dialog opens at
                    // once with only the item's title and description.
                    if (hasNewMetadata(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.PlayerListener onDontHaveShoutcastInfoListener = new StreamInfoTask.PlayerListener() {
                            @Override
                            public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                onTrackInfoLoaded(item, shoutcastInfo);
                            }
                            @Override
                            public void onError(String url, int code) {
                                // Storing the failing URL makes hasNewMetadata return false for it
                                // next time.
                                lastMetadataHtml = url;
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(onDontHaveShoutcastInfoListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    } else {
                        onTrackInfoLoaded(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback onFinishedFetchingMetadataListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Fields are written here, before the post. Only the dialog changes
                            // run on the handler's thread. A null info, a file without tags, reads as
                            // no tags.
                            final TrackInfo metadata = info != null ? info : new TrackInfo();
                            String lf = System.getProperty("line.separator");
                            trackTitle = metadata.title;
                            trackArtist = metadata.artist;
                            trackAlbum = metadata.album;
                            trackYear = metadata.year;
                            trackDescription = item.description;
                            if (metadata.description != null && metadata.description.length() > 0) {
                                if (trackDescription != null && trackDescription.length() > 0) {
                                    trackDescription += lf + lf + metadata.description;
                                } else {
                                    trackDescription = metadata.description;
                                }
                            }
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // Post the updates to the UI thread so that the progress
                                // dialog can be removed with removeDialog().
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
                    // For assets, the playlist folder is prefixed when set: folder "music" and URI
                    // "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(onFinishedFetchingMetadataListener);
                        trackInfoTask = assetMetadataTask;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamMetadataTask streamMetadataTask = new StreamMetadataTask(onFinishedFetchingMetadataListener);
                        trackInfoTask = streamMetadataTask;
                        streamMetadataTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item, for example after recreation without a saved item, the
                // progress dialog is simply removed.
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
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Returning from the write-settings screen resumes a pending ringtone request with the
            // storage permission step, or drops it when settings are still not writable.
            case 50:
            {
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRequestType != -1)
                    {
                        requestStoragePermission(pendingRequestCode, pendingRequestType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise the phone type must not
     * be NONE.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * resId is the track's index in the playlist. External storage must be mounted, live streams
     * are refused, and a ringtone is refused on devices without phone service. If the checks pass,
     * the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setAsRingtone(int resId, int type)
    {
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState))
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(resId))
                {
                    audioItem = playlist.getItem(resId);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String typeString = getRingtoneTypeName(type);
                        String reason = getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
        }
        else
        {
            String typeString = getRingtoneTypeName(type);
            String reason = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names, and any other type throws.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are non-empty, appends the URI for
     * URL items, and falls back to the URI when there is no title; the result is passed through
     * the listening_to format. For example, title "Song", album "A", no artist and year "1999"
     * give "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String title = itemTitle;
                    itemTitle = title + " (";
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtist) {
                            itemTitle += ", " + artist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        itemTitle += artist;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                nowPlayingText = itemTitle;
                if (item.isUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                itemTitle = item.uri;
                if (itemTitle != null && itemTitle.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Looks the time view up lazily, and ignores the call when the layout has none.
     */
    private void setTimeText(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String titleString)
    {
        // The text is recorded before the view lookup, so it is saved and restored even when no
        // view exists yet.
        statusText = titleString;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(titleString);
        }
    }

    /**
     * Expands the refresh item into its action view when the menu exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu can show the indicator later.
     */
    private void showRefreshIndicator()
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
     * The deferred request is cleared as well, so a hidden indicator is not replayed when the menu
     * is built.
     */
    private void hideRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service plays this playlist. An active service supplies the title (only
     * when the view reference was dropped), the time and a restart of progressUpdater; an inactive
     * one shows 0:00. The buttons follow the playing state.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Any queued update is removed before a new one is posted, so repeated calls
                    // do not stack several once-a-second updaters.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);  // Update once a second
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause is shown only while the service plays this playlist; in every other case play is
        // shown.
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One toast is reused, so a new message replaces the text instead of queuing another toast.
     */
    private Toast toast = null;

    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (audioService == null) {
                    return;
                }
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent requestIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Play resumes the playlist's current index, or index 0 when there is no playlist.
                requestIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                requestIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
                startService(requestIntent);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.pause:
                if (audioService == null) {
                    return;
                }
                requestIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(requestIntent);
                break;
            case R.id.stop:
                if (audioService == null) {
                    return;
                }
                requestIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(requestIntent);
                break;
            case R.id.prev: {
                // While this playlist is playing, previous and next go to the service. Otherwise
                // only the playlist's cursor moves and the rows are rebound.
                if (isPlayingPlaylist()) {
                    requestIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(requestIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    requestIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(requestIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the
                // new mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                // again. Without a playlist it starts from OFF.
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
                break;
            }
            default:
                break;
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cache files
     * and the audio service's playback state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio264564 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] o)
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            AudioCacheService audioCacheService = activity.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // Both cache settings are read once per run.
                boolean isWriteCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean matchesCurrentState = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, each track is compared against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem playlistCurrentTrack = matchesCurrentState ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    String currentItemUri;
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            currentItemUri = playlistItem.uri;
                            boolean matchesCurrentTrack = playlistItem.isSameAs(playlistCurrentTrack);
                            // Only tracks with a completed cache entry have their cache flags
                            // reconciled.
                            if (audioCacheService.isComplete(currentItemUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(currentItemUri);
                                if (cacheItem.cached) {
                                    // The cached flag is cleared when write caching is off, or
                                    // when the entry has no file name or its file is missing on
                                    // disk.
                                    if (!isWriteCacheEnabled || audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        audioCacheService.setFlag(currentItemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry is marked cached when its file exists and
                                    // caching is on, and is reset to NONE otherwise.
                                    if (isWriteCacheEnabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        audioCacheService.setFlag(currentItemUri, true);
                                    } else {
                                        audioCacheService.setStatus(currentItemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry for a downloadable,
                                // non-live track is downloaded. A track still marked PLAYING or
                                // STREAMING is set to STOPPED when it is no longer the service's
                                // current track.
                                if (isDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        audioCacheService.download(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchesCurrentState || !matchesCurrentTrack)) {
                                     audioCacheService.setStatus(currentItemUri, CacheItem.CacheState.STOPPED);
                                     changed = true;
                                }
                            }
                            // The current track of the service's playlist gets STREAMING or
                            // PLAYING while it plays, and PAUSED while it is paused.
                            if (matchesCurrentState && matchesCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(currentItemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(currentItemUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        // A stopped current track is left as it is and does not
                                        // count as a change.
                                        continue;
                                    }
                                    audioCacheService.setStatus(currentItemUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are reconciled. The continue
                    // statements skip entries that need no change, so changed reports only real
                    // updates.
                    int itemCount = playlist.size();
                    String currentItemUri;
                    for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            currentItemUri = playlistItem.uri;
                            if (audioCacheService.isComplete(currentItemUri)) {
                                CacheItem cacheItem = audioCacheService.getItem(currentItemUri);
                                if (cacheItem.cached) {
                                    if (!isWriteCacheEnabled || audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        audioCacheService.setFlag(currentItemUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWriteCacheEnabled && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        audioCacheService.setFlag(currentItemUri, true);
                                    } else {
                                        audioCacheService.setStatus(currentItemUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // The result is boxed because the raw AsyncTask works on Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object changedResult)
        {
            // This runs on the UI thread. Rows are rebound only when the run was not cancelled and
            // reported a change.
            boolean changed = (Boolean) changedResult;
            if (!isCancelled() && changed) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
