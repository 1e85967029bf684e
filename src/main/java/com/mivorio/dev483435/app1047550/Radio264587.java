/*
 * Shows a playlist of radio tracks in a RecyclerView and controls playback by binding to
 * AudioService and sending it intent actions. For a non-expandable playlist the list is built from
 * four resource arrays. An expandable one is loaded or expanded by Radio264587_PlaylistManager,
 * and the result comes back as a local broadcast. Three receivers are registered in onStart and
 * unregistered in onStop; they turn service state, position and now-playing text into the title,
 * time text, seek bar, play/pause buttons and list refreshes. A second bound service,
 * AudioCacheService, feeds CacheStatusTask, which reconciles each item's cache state with files on
 * disk. Context-menu actions share text, fetch track metadata into a dialog, and set ringtones
 * after a write-settings then storage permission chain.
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
 * The activity receives its own clicks: the play, pause and stop buttons call onClick with their
 * view ids. PlaylistAdapter reports row taps through onItemClick and builds row context menus
 * through onCreateContextMenu(ContextMenu, int), both using the row position as the track index.
 */
public class Radio264587
        extends
        MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Written only by onToolbarSwatchReady when it receives a background other than -1, and then
     * painted onto the music_controls strip.
     */
    private int        toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle. It is saved as "StatusText" and put back into
     * the title view in onCreate, so the title survives recreation. The Stopped and now-playing
     * handlers compare it with the no_track string to decide whether to blank the title.
     */
    private String     statusText;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    static private boolean         defaultEnabled     = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with this activity and the key "material".
     */
    static private ParentReachabilityChecker  sharedMenuState    =
            new ParentReachabilityChecker();


    @Override
    protected boolean isParentReachable() {
        return sharedMenuState.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from the activity_000_classes string array, not
        // from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264587_activity_title);
    }

    @Override
    protected void setContentView() {
         // audio_main must provide the music_controls stub, recycler, contentAdLayout and the ids
         // looked up later; onCreate depends on them.
         setContentView(com.mivorio.dev483435.app1047550.R.layout.audio_main);
    }

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so broadcasts only reach this screen between those two callbacks.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: super.onCreate sets the content view, the stub inflation then creates
        // the play/pause/stop and time views, and only after that can the buttons, recycler and
        // saved state be wired up and a playlist built.
        super.onCreate(savedInstanceState);

        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264587_activity_title);

        ViewStub musicControlsStub =
                (ViewStub) findViewById(
                        com.mivorio.dev483435.app1047550.R.id.music_controls);
        if (musicControlsStub != null) {
            // The stub is swapped to radio_controls before inflating. Passing -1 to setInflatedId
            // leaves the inflated root with whatever id the radio_controls layout gives it, which
            // onToolbarSwatchReady later looks up as music_controls.
            musicControlsStub.setLayoutResource(
                    com.mivorio.dev483435.app1047550.R.layout.radio_controls);
            musicControlsStub.setInflatedId(-1);
            View result = musicControlsStub.inflate();
            if (result == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if still null; updatePlayPauseButtons uses the same lazy
        // pattern, so either place can resolve them first.
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(com.mivorio.dev483435.app1047550.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(com.mivorio.dev483435.app1047550.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton =
                    (ImageButton) findViewById(com.mivorio.dev483435.app1047550.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Several later methods call recyclerView.getAdapter() without a null check, so the layout
        // must provide R.id.recycler; fixed size tells RecyclerView that adapter changes do not
        // resize the list itself.
        recyclerView =
                (RecyclerView)
                        findViewById(com.mivorio.dev483435.app1047550.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the icon as not yet looked up. The id found here is later passed to
        // AppInfo.getAppName for the share fallback text.
        if (iconResId == -1) {
            iconResId = AppInfo.getIconResId(this);
        }

        // True if the track info dialog was showing or being fetched
        boolean gettingTrackInfo = false;
        // The restore keys must match the ones written in onSaveInstanceState, including the
        // spelling "LastBad7Html". gettingTrackInfo becomes true when the info dialog was showing
        // or a fetch item was saved, and that later shortens the playlist max age to zero.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");

            // A saved fetch item means a metadata fetch was in progress. onPrepareDialog for id 3
            // reads pendingItem, so the fetch can start again once the progress dialog is
            // prepared.
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            // setTrackTitle writes statusText back to the same value and also puts it into the
            // title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean(
                            "StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack selects a track index to start, with -1 meaning none. autoPlayPending
        // (play track 0) is set only on a fresh start that did not come from a notification. Both
        // are consumed by whichever of onServiceConnected and updatePlaylistAdapter first sees a
        // playlist and a bound service.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending =
            savedInstanceState == null && !fromNotification;

        // If the manager is idle, the playlist is either requested from it (expandable) or built
        // here. If it is busy, the activity waits for its broadcast, and playlist stays null until
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
        if (!Radio264587_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            com.mivorio.dev483435.app1047550.R.array.Radio264587_track_types,
                            com.mivorio.dev483435.app1047550.R.array.Radio264587_track_files);
            // An expandable playlist is loaded (or expanded), otherwise built from resources
            if (playlistExpandable) {
                // The refresh action is needed for expandable playlists. The max age is 86400000
                // ms (one day) normally and 0 when track info was showing or being fetched.
                // Example: rotating with the info dialog open restores ShowingTrackInfo=true, so
                // gettingTrackInfo is true and loadPlaylist(0) is sent.
                needRefreshAction = true;
                loadPlaylist(
                        (!showingTrackInfo && !gettingTrackInfo)
                                ? 86400000L : 0L);
            }
            else {
                // The builder gets the same id string that expandPlaylist uses, and isSamePlaylist
                // comparisons with the service's copy rely on that id. The four resource arrays
                // are passed as parallel lists of files, titles, descriptions and types.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.id =
                        "Radio264587/radio_playlist_1047550_483435_264587";
                builder = builder.addTracks(this,
                        com.mivorio.dev483435.app1047550.R.array.Radio264587_track_files,
                        com.mivorio.dev483435.app1047550.R.array.Radio264587_track_titles,
                        com.mivorio.dev483435.app1047550.R.array.Radio264587_track_descriptions,
                        com.mivorio.dev483435.app1047550.R.array.Radio264587_track_types);
                builder.creationMode = Playlist.CreationMode.AUTOMATIC;
                // getShuffleMode runs while playlist is still whatever it was before this
                // assignment, so the mode comes from an earlier playlist, the service, or
                // SEQUENTIAL in that order.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                // updatePlaylistAdapter installs the adapter and may trigger auto-play if the
                // service is already bound, which is unusual this early but possible when onCreate
                // follows a rebinding.
                updatePlaylistAdapter();
            }
        }
        else {
            // Only a fresh start recomputes the flags here; after recreation both were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                        needRefreshAction =
                                Playlist.isExpandable(
                                        this,
                                        com.mivorio.dev483435.app1047550.R.array.Radio264587_track_types,
                                        com.mivorio.dev483435.app1047550.R.array.Radio264587_track_files);
            }
            // While the manager is still expanding, the refresh spinner is shown or deferred until
            // the menu exists.
            if (Radio264587_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the media stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is placed in contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadAd(this,
                (LinearLayout) findViewById(com.mivorio.dev483435.app1047550.R.id.contentAdLayout));

        WindowManager wm =
                (WindowManager) getSystemService(
                        Context.WINDOW_SERVICE);
        // The rotation is stored once, and stays -1 if no default display is returned.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colors from the toolbar theme;
        // onToolbarSwatchReady may later replace them with swatch colors.
        applyToolbarColors(-1);
    }

    private void applyToolbarColors(int swatchBackgroundTitleTextColor) {

        // -1 means: take the controls color from the toolbar theme
        if (swatchBackgroundTitleTextColor == -1) {
            // With -1, controlsColor becomes the theme's text color; any other value is used as
            // the color directly. If the theme attribute resolves to 0 on the -1 path,
            // controlsColor keeps its previous value, which starts as the field initializer.
            int toolbarTheme =
                    ThemeUtils.getThemeResId(
                            this,
                            com.mivorio.dev483435.app1047550.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlsColor =
                        ThemeUtils.getTextColor(
                                ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else {
            controlsColor =
                    swatchBackgroundTitleTextColor;
        }
        // The tint starts equal to controlsColor and is replaced only when a toolbar theme exists;
        // the views below are colored with controlsColor.
        controlsTintColor =
                controlsColor;
        int toolbarTheme =
                ThemeUtils.getThemeResId(
                        this,
                        com.mivorio.dev483435.app1047550.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlsTintColor =
                    ThemeUtils.getTintColor(
                            ThemeUtils.createThemedContext(this, toolbarTheme),
                            controlsColor);
        }

        ImageView iv;


        iv = (ImageView) findViewById(com.mivorio.dev483435.app1047550.R.id.play);
        if (iv != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its pixels with controlsColor, so
            // the glyph is recolored without a background box.
            iv.setColorFilter(
                    controlsColor,
                    PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(com.mivorio.dev483435.app1047550.R.id.pause);
        if (iv != null) {
            iv.setColorFilter(
                    controlsColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView tv;

        tv = (TextView) findViewById(com.mivorio.dev483435.app1047550.R.id.track_title);
        if (tv != null) {
            tv.setTextColor(controlsColor);
        }

        tv = (TextView) findViewById(com.mivorio.dev483435.app1047550.R.id.time_current);
        if (tv != null) {
            tv.setTextColor(controlsColor);
        }

        iv = (ImageView) findViewById(com.mivorio.dev483435.app1047550.R.id.stop);
        if (iv != null) {
            iv.setColorFilter(
                    controlsColor,
                    PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int background, int titleTextColor) {

        // A background of -1 means the swatch gave no background, so the controls strip keeps its
        // current color; the title text color is applied either way.
        if (background != -1) {
            toolbarColor =
                    background;

            LinearLayout ll =
                    (LinearLayout)
                            findViewById(com.mivorio.dev483435.app1047550.R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }


        }

        applyToolbarColors(titleTextColor);

    }

    private static String getEventName() {
        // Produces "radio_event" by lowercasing the type word and appending a suffix.
        return "Radio".toLowerCase() + "_event";

    }

    @Override
    protected void onStart() {

        // playerType is refreshed from preferences on each start.
        super.onStart();

        playerType =
                PodcastPreferences.getPlayerType(this);

        // serviceBinding guards the window between bindService and onServiceConnected, so a second
        // onStart during that window does not bind twice. onStop clears both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding =
                    true;
            // The START action carries player type 3. BIND_AUTO_CREATE creates AudioService if it
            // is not running, and onServiceConnected receives it through audioServiceConnection.
            Intent intent = new Intent(
                    "com.mivorio.dev483435.app1047550.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(
                    "com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE",
                    3);
            bindService(intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a failed bind leaves it false and a
        // later onStart tries again.
        if (!cacheBound) cacheBound = bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only when null; onStop unregisters it and nulls it, so
        // registration stays paired across start and stop cycles.
        if (audioServiceReceiver == null) {
            // These five actions are the ones AudioServiceReceiver compares against; a new
            // broadcast needs both a filter entry here and a branch there.
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev483435.app1047550.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver =
                    new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver =
                    new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver,
                        filter);
            }
        }

        // The five manager actions map to branches in PlaylistManagerReceiver. SAVED is registered
        // but does nothing there.
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev483435.app1047550.Radio264587.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev483435.app1047550.Radio264587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev483435.app1047550.Radio264587.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev483435.app1047550.Radio264587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev483435.app1047550.Radio264587.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver =
                    new PlaylistManagerReceiver();
            if (playlistReceiver != null)  {
                localBroadcastManager.registerReceiver(
                        playlistReceiver,
                        filter);
            }
        }

        // audioService is kept from an earlier connection across onStop, so this call can refresh
        // the controls before the new bind completes; on first start it does nothing because
        // audioService is null.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists re-sync on restart. EXPANDED triggers another expansion and
        // SAVED a reload with a one-day max age; any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus =
                    Radio264587_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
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

        // Stores the list scroll position and the current track before the activity may be stopped
        // or killed.
        savePlaybackState();

        // Reset so that only a retain that happens after this pause leaves configChanging true.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // Repeats the onCreate ad load once the superclass signals a delayed load.
        AdManager.loadAd(this,
                (LinearLayout) findViewById(com.mivorio.dev483435.app1047550.R.id.contentAdLayout));

    }

    @Override
    protected void onStop() {

        super.onStop();

        // Save the playlist unless the playlist manager is still busy with it
        if (playlistExpandable) {
            // A save is skipped while the manager is saving or expanding, because expansion was
            // already told to save afterwards.
            if (!Radio264587_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            // Cancelling with interruption lets doInBackground stop at its per-item isCancelled
            // check, and onPostExecute then skips the list refresh.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // A bind still in progress is unbound as well, because bindService has already registered
        // the connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next setTrackTitle or Stopped state look them up
        // again. It also makes updateNowPlaying set the title once more after the next start.
        trackTitleView = null;
        seekBar = null;
        // Stopping the blinker and forcing the time visible keeps it from staying invisible if the
        // blinker stopped on its hidden phase.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {

        // A metadata task still running is cancelled before destruction, so its callback does not
        // post dialog work after teardown.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets it
        // to false on the next pause.
        configChanging =
                true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fetch item is written only when one is pending; onCreate treats its presence as a
        // fetch that was in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingItem);
        }

        outState.putString("LastBad7Html",
                lastBadHtml);

        outState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; if it is not
        // captured, the key is absent and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {

                View v =
                        trackInfoView.findViewById(com.mivorio.dev483435.app1047550.R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY =
                            v.getScrollY();
                    outState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle",
                trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                trackInfoArtist);
        outState.putString("TrackInfoYear",
                trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText",
                statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private ServiceConnection audioServiceConnection =
            new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder carries a reference to the service, and get() may return null, so the
            // code below null-checks audioService. serviceBound is set regardless.
            audioService =
                    (AudioService) ((ServiceBinder) service)
                            .serviceRef
                            .get();
            serviceBound =
                    true;

            updateNowPlaying();

            // If this playlist is the service's and playback is paused, the time text starts
            // blinking right away, as the Paused broadcast would do.
            if (audioService != null) {
                if (isPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    // isSameAs is captured before any reassignment. There are three outcomes: a
                    // service with no tracks takes this playlist, a service holding the same
                    // playlist has its instance adopted here, and a different playlist leaves both
                    // untouched.
                    Playlist currentPlaylist =
                            audioService.getPlaylist();
                    boolean isSameAs =
                            playlist.isSamePlaylist(currentPlaylist);
                    if ((currentPlaylist
                            == null)
                            || (currentPlaylist.size() == 0)) {
                        // Nothing in the service yet, hand it our playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                    }
                    else if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Same playlist: use the service's instance
                        playlist =
                                currentPlaylist;
                        // Adopting the service's instance means index and state changes on either
                        // side are seen by both, and the adapter is switched to the same object.
                        audioService.playerType = 3;
                        audioService.setUseCache(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter)
                                        recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }

                    // The requested track plays only when the service is stopped, or paused on a
                    // different playlist, so a paused track of this same playlist is not
                    // restarted. Example: AutoPlayTrack=2 and the service is stopped, so
                    // playTrack(2) runs. Either way the request is consumed.
                    if (autoPlayTrackIndex >= 0) {
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !isSameAs)) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex =
                                -1;
                        autoPlayPending =
                            false;
                    }
                    else if (autoPlayPending) {
                        if (audioService.isStopped() ||
                                (audioService.isPaused() && !isSameAs)) {
                            playTrack(0);
                        }
                        autoPlayPending =
                            false;
                    }

                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound =
                    false;
        }
    };

    private ServiceConnection audioCacheServiceConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder service) {
                    // The cache service is asked to switch to its data file and load the
                    // per-activity cache data. CacheStatusTask is then started on each connection
                    // and cancelled in onStop.
                    audioCacheService =
                            (AudioCacheService) ((ServiceBinder) service)
                                    .serviceRef
                                    .get();
                    cacheBound =
                            true;

                    audioCacheService.setCurrentFile(
                            "audio_cache.dat");

                    audioCacheService.startLoad("Radio264587_cache.dat");
                    cacheStatusTask = new CacheStatusTask();
                    cacheStatusTask.radio = Radio264587.this;
                    cacheStatusTask.execute();


                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    cacheBound =
                            false;
                    // The dialog helper is dropped when the cache service goes away.
                    actionDialogHelper =
                            null;
                }
            };

    /**
     * pendingTask is the running metadata task, cancelled by the progress dialog's cancel and by
     * onDestroy. pendingItem is the item it is for, saved across recreation.
     */
    BackgroundTask pendingTask;
    AudioItem pendingItem;

    /**
     * -1 means no track was requested by the launching intent.
     */
    private int autoPlayTrackIndex =
            -1;

    private boolean autoPlayPending;

    private void expandPlaylist() {
        // Expansion is asynchronous. The manager's current playlist is seeded with an empty
        // playlist that carries only the id, modes and owner. The EXPAND intent passes the four
        // resource array ids and the save file name. The expanded list arrives as
        // PLAYLIST_EXPANDED in PlaylistManagerReceiver, which also hides the spinner shown here.
        Intent intent;
        intent =
                new Intent(
                        "com.mivorio.dev483435.app1047550.Radio264587.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Radio264587_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.id =
                "Radio264587/radio_playlist_1047550_483435_264587";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode =
                getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio264587_PlaylistManager.setCurrentPlaylist(
                builder.build());

        intent.putExtra(
                "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev483435.app1047550.R.array.Radio264587_track_files);
        intent.putExtra(
                "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev483435.app1047550.R.array.Radio264587_track_titles);
        intent.putExtra(
                "com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev483435.app1047550.R.array.Radio264587_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev483435.app1047550.R.array.Radio264587_track_types);
        intent.putExtra(
                "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME",
                "Radio264587_playlist.json");
        // The manager is told to write the expanded list to Radio264587_playlist.json, which is
        // why onStop skips its own save while expansion runs.
        intent.putExtra(
                "com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshAction();
    }

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private void updatePlaylistAdapter() {

        // Nothing is done before onCreate has set the recycler.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,      // Item click listener
                            this,      // Context menu listener
                            playlist,
                            com.mivorio.dev483435.app1047550.R.layout.audio_list_row_radio264587));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from "listIndex" in this activity's own preferences, written
        // by savePlaybackState, with 0 as default.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int defaultTrackNum = 0;
            defaultTrackNum =
                    prefs.getInt("listIndex", defaultTrackNum);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(defaultTrackNum);
            }
        }

        // Same auto-play rules as onServiceConnected. Whichever of the two runs with both a
        // playlist and a bound service consumes the request, so it plays at most once.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean isSameAs =
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSameAs)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending =
                        false;
                }
                else if (autoPlayPending) {
                    boolean isSameAs =
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSameAs)) {
                        playTrack(0);
                    }
                    autoPlayPending =
                        false;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as a row no longer bound to the adapter, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist index is set first and the item checked through the adapter. Then the service
     * gets the playlist and a play action carrying TRACK_INDEX. If audioService is null, only the
     * index changes.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter)
                        recyclerView.getAdapter();

        AudioItem item =
                adapter != null ?
                (AudioItem) adapter.getItem(position)
                        : null;

        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType =
                        3;

                audioService.setUseCache(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX",
                        position);

                startService(intent);

                // Clearing the cached title view makes updateNowPlaying write the new track's
                // title.
                trackTitleView = null;

                // Without a live binding, the play intent itself is used to bind, so
                // onServiceConnected later refreshes the controls.
                if (serviceBound) {
                    updateNowPlaying();
                }
                else {
                    serviceBinding =
                            true;
                    bindService(intent,
                            audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private AudioService audioService;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop;
     * serviceBinding covers the time from bindService until onStop. Both guard bindService and
     * unbindService pairing.
     */
    private boolean      serviceBound =
            false;
    private boolean      serviceBinding =
            false;

    private AudioCacheService audioCacheService;
    /**
     * Set from bindService's result and again on connection, cleared on disconnect and in onStop.
     */
    private boolean           cacheBound;

    private PlaylistManagerReceiver   playlistReceiver;
    private AudioServiceReceiver      audioServiceReceiver;
    private SetRingtoneReceiver       ringtoneReceiver;

    /**
     * Chooses the manager-driven path; it is saved and restored so recreation keeps the same path.
     */
    private boolean        playlistExpandable;
    private CacheStatusTask cacheStatusTask;

    /**
     * The URL whose stream-info fetch last reported an error. It is volatile so a write from
     * whichever thread runs the StreamInfoTask error callback is seen by isNewUrl.
     */
    volatile String lastBadHtml;

    /**
     * Filled from the default display in onCreate; stays -1 without a display.
     */
    private int displayRotation =
            -1;

    /**
     * radio is assigned before execute, and doInBackground reads the activity's playlist and
     * services through it on a background thread. onPostExecute then refreshes the list on the
     * main thread.
     */
    final class CacheStatusTask
            extends AsyncTask<Object, Void, Boolean> {

        Radio264587 radio;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Reconcile the cache status of each playlist item
            // with the files on disk and the player state.
            boolean changed =
                false;
            // Snapshots of the fields are taken once, so a playlist or service swapped in during
            // the run is not seen until the next run.
            Playlist playlist = radio.playlist;
            AudioService audioService = radio.audioService;

            if ((playlist != null) &&
                (radio.audioCacheService != null)) {

                // With the cache check disabled, actuallyCached is always false, so every flagged
                // item loses its flag and every DOWNLOADED item falls back to NONE.
                boolean cacheCheck =
                        CacheSettings.isCacheEnabled();
                boolean startDownload =
                        CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {

                    boolean sameAs =
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist());

                    // When the service holds another playlist, an empty item is used so no row
                    // matches the service's current item.
                    AudioItem currentItem =
                            sameAs
                                    ? audioService.getCurrentItem()
                                    : AudioItem.empty();

                    int count =
                            playlist.size();

                    for (int i = 0; i < count; ++i) {

                        if (isCancelled()) break;

                        AudioItem item =
                            playlist.getItem(i);
                        if (item == null) continue;

                        String path =
                                item.uri;

                        boolean audioServiceHasFile =
                                item.isSameAs(currentItem);

                        // Only entries the cache service reports as complete are examined, and
                        // getItem is then used without a null check.
                        if (radio.audioCacheService.isComplete(path)) {

                            CacheItem cacheItem =
                                    radio.audioCacheService.getItem(path);

                            // A flagged entry whose file is gone (or with the cache check off) has
                            // its flag cleared and counts as a change; a present file changes
                            // nothing.
                            if (cacheItem.cached) {

                                boolean actuallyCached =
                                        cacheCheck &&
                                                radio.isCachedFilePresent(cacheItem.fileName);

                                if (!actuallyCached) {

                                    radio.audioCacheService.setFlag(
                                            path,
                                            false);
                                    changed =
                                            true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // A DOWNLOADED entry that is not yet flagged gets the flag if its
                                // file exists and drops to NONE if not; both cases count as a
                                // change.
                                boolean actuallyCached =
                                        cacheCheck &&
                                                radio.isCachedFilePresent(cacheItem.fileName);

                                if (actuallyCached) {

                                    radio.audioCacheService.setFlag(
                                            path,
                                            true);

                                } else {

                                    radio.audioCacheService.setStatus(
                                            path,
                                            CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // The state comes from the cacheItem fetched before the updates above,
                            // so these branches act on the entry as it was read.
                            CacheItem.CacheState state =
                                    cacheItem.state;
                            // Queued entries are downloaded only with auto-download on, and only
                            // for downloadable items that are not live streams.
                            if (startDownload && state == CacheItem.CacheState.QUEUED) {

                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                }

                            } else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {

                                // Marked as playing, but no longer the current item
                                if (!sameAs || !audioServiceHasFile) {

                                    // Example: item 3 is marked STREAMING but the service now
                                    // plays item 5, so item 3 is set to STOPPED.
                                    radio.audioCacheService.setStatus(path,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Update current item's status
                        if (sameAs && audioServiceHasFile) {

                            // The current item's status follows the service: streaming gives
                            // STREAMING, playing gives PLAYING, paused gives PAUSED. In any other
                            // service state the item is skipped without counting as a change.
                            if (audioService.isPlaying()) {

                                if (audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(
                                            path,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setStatus(
                                            path,
                                            CacheItem.CacheState.PLAYING);
                                }
                            } else if (audioService.isPaused()) {

                                radio.audioCacheService.setStatus(
                                        path,
                                        CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }

                            changed = true;
                        }
                    }

                } else {

                    // Without a service, only cache flags are reconciled; PLAYING and STREAMING
                    // marks are left alone because there is no current item to compare with.
                    int count =
                            playlist.size();

                    for (int i = 0; i < count; ++i) {

                        if (isCancelled()) break;

                        AudioItem item =
                                playlist.getItem(i);
                       if (item == null) continue;

                        String path =
                                item.uri;

                        if (radio.audioCacheService.isComplete(path)) {

                            CacheItem cacheItem =
                                    radio.audioCacheService.getItem(path);

                            if (cacheItem.cached) {

                                boolean actuallyCached =
                                        cacheCheck &&
                                        radio.isCachedFilePresent(cacheItem.fileName);

                                if (actuallyCached) {
                                    // A flagged entry whose file is present needs no update, so
                                    // the item is skipped without setting changed.
                                    continue;
                                }

                                radio.audioCacheService.setFlag(
                                        path,
                                        false);
                                changed = true;

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean actuallyCached =
                                        cacheCheck &&
                                        radio.isCachedFilePresent(cacheItem.fileName);

                                if (actuallyCached) {

                                    radio.audioCacheService.setFlag(
                                            path,
                                            true);

                                } else {

                                    radio.audioCacheService.setStatus(
                                            path,
                                            CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }

            }

            // The boxed flag tells onPostExecute whether any entry was rewritten.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean success) {
            if (!isCancelled()) {
                // The whole list is redrawn rather than single rows, because any number of entries
                // may have changed.
                if (success && (radio.recyclerView != null)) {
                    RecyclerView.Adapter adapter =
                            radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

   /**
    * Filled by showTrackInfo or the TrackInfoCallback, shown by onPrepareDialog for id 2, and
    * saved and restored across recreation. trackInfoScrollY is the info dialog's scroll offset.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Set only while the menu keeps the refresh item; show and hide of the refresh action do
    * nothing to the menu while it is null.
    */
   private MenuItem refreshMenuItem;

   int iconResId =
            -1;

    /**
     * A spinner request made before the menu existed; onCreateOptionsMenu honours it, and
     * showRefreshAction or hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel listeners clear
     * it.
     */
    boolean                      showingTrackInfo;

    /**
     * May be replaced by the service's instance on connection or by the manager's playlist from a
     * broadcast.
     */
    private Playlist     playlist;

    private ActionDialogHelper actionDialogHelper;

    /**
     * The ringtone request waiting on permissions: type 1 ringtone, 2 notification, 3 alarm, plus
     * the track position; -1 means none is waiting.
     */
    private int pendingPermissionType =
            -1;
    private int pendingPermissionTrack =
            -1;



    /**
     * seekBar is looked up only in the Stopped state handler and is cleared in onStop;
     * currentTimeView and trackTitleView are found lazily by their setters.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Replaced from PodcastPreferences in each onStart.
     */
    private PlayerType playerType =
            PlayerType.STREAM;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is shown it is forced to the action bar with its icon; otherwise the item
        // is removed from the inflated menu.
        if (shareMenuVisible) {
                MenuItem item =
                    menu.findItem(R.id.share);

                if (item != null) {
                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                }

                if (item != null) {
                    item.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner request that came
        // before the menu existed is applied now, because the item only now exists.
        if (needRefreshAction) {

            refreshMenuItem =
                    menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }

        }
        else {

            refreshMenuItem =
                null;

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

        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.shuffle_mode_on:

                // The shuffle cases leave handled false, so the superclass also receives these
                // items.
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);

                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);

                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes on to the superclass.
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;


            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true; }
                break;


            case R.id.goto_current_track:
                // This item always shows the no_current_track message.
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list; the spinner is
                // shown by expandPlaylist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String text = "";

                // With active playback, the text is the service's now-playing text, unless it is
                // empty or the no_track placeholder, followed by the current URL for URL items.
                // Otherwise the playlist's current item goes through buildShareText, and empty
                // text falls back to the app name.
                if ((audioService != null) && (audioService.isActive())) {
                    String artist =
                            audioService.getNowPlayingText();
                    if (artist != null &&
                            artist.length() > 0 &&
                            !artist.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to,
                                artist);
                    }

                    AudioItem item2 =
                            audioService.getCurrentItem();
                    if (item2 != null && item2.isUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item2 =
                                playlist.getCurrentItem();
                        text = buildShareText(item2);
                    }
                }

                if (text.length() == 0) {
                    text = getString(
                            R.string.listening_to,
                            AppInfo.getAppName(this, iconResId));
                }

                Intent sendIntent =
                        new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        text);
                startActivity(sendIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlaylistActive() {
        // True only when the bound service holds this same playlist; the receivers and button
        // handlers use it to ignore another screen's playback.
        return ((audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(
                    audioService.getPlaylist())));
    }

    // Context menu group ids: 1 ringtone, 2 notification sound,
    // 3 alarm sound, 4 share, 6 track info
    @Override
    public final void onCreateContextMenu(
            ContextMenu menu,
            int position) {

        // Each entry uses the row position as its item id, so onContextItemSelected reads the
        // position back from getItemId. The group id picks the action. With the field values as
        // initialised, only track info and share are offered.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {

                AudioItem item =
                        playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6,
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    // Ringtone entries are offered only on devices with a phone radio.
                    if (isPhoneDevice()) {
                        menu.add(1,
                                position,
                                0,
                                R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4,
                            position,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;

        // The item id carries the row position set in onCreateContextMenu; -1 marks items not
        // created there, and those go to the superclass.
        int position =
                item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Track info stores the item and opens the progress dialog. Its onPrepareDialog starts the
        // fetch, which later replaces it with the info dialog.
        if (item.getGroupId() == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem =
                        playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (item.getGroupId()) {

            case 1:

                // Without the write-settings grant the user is first sent to the settings screen;
                // onActivityResult for code 50 then continues with the storage permission step.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(
                                1,
                                position);
                    } else {
                        requestWriteSettingsThenSet(
                                1,
                                position);
                    }
                }

                break;

            case 2:

                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(
                                2,
                                position);
                    } else {
                        requestWriteSettingsThenSet(
                                2,
                                position);
                    }
                }

                break;

            case 3:

                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(
                                3,
                                position);
                    } else {
                        requestWriteSettingsThenSet(
                                3,
                                position);
                    }
                }

                break;

            case 4:

                Intent sendIntent = null;

                // Shares a single row's text, falling back to the app name when buildShareText
                // gives empty text.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        if (audioItem != null) {
                            String text =
                                    buildShareText(audioItem);

                            if (text.length() == 0) {
                                text = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, iconResId));
                            }

                            sendIntent =
                                    new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    text);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 11:

                // Download into the cache, then play
                if (playlist != null) {
                    // The PLAY intent is wrapped in a PendingIntent that the cache service fires
                    // once the download finishes, and it carries a second PendingIntent that
                    // reloads the saved playlist file. Fresh IdGenerator request codes keep the
                    // two PendingIntents from being merged with earlier ones.
                    AudioItem audioItem =
                            playlist.getItem(item.getItemId());
                    if (audioItem != null) {

                        if ((audioItem.isDownloadable()) &&
                                (!audioItem.type.isLiveStream())) {

                            int requestCode =
                                    IdGenerator.nextId();
                            Playlist playlist =
                                    this.playlist;
                            String title =
                                    audioItem.title;

                            Intent intent =
                                    new Intent(
                                            "com.mivorio.dev483435.app1047550.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                            intent.putExtra(
                                    "com.mivorio.dev483435.app1047550.extra.TRACK_INDEX",
                                    position);
                            intent.putExtra(
                                    "com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE",
                                    3);

                            if (playlist != null) {
                                intent.putExtra(
                                        "com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID",
                                        playlist.id);
                            }

                            intent.putExtra(
                                    "com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio264587_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra(
                                        "com.mivorio.dev483435.app1047550.extra.TITLE",
                                        title);
                            }

                            Intent intent2 =
                                    Radio264587_PlaylistManager.createLoadIntent(
                                            this,
                                            "Radio264587_playlist.json");

                            intent.putExtra(
                                    "com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.nextId(),
                                            intent2,
                                            0));

                            PendingIntent pendingIntent =
                                    PendingIntent.getService(
                                            this,
                                            requestCode,
                                            intent,
                                            0);

                            if (pendingIntent != null) {

                                // With the cache service bound it is called directly; otherwise a
                                // DOWNLOAD action carries the URI, the auto-play flag and the same
                                // PendingIntent to be started later.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            audioItem.uri,
                                            false,
                                            true,
                                            pendingIntent);
                                } else {
                                    intent =
                                            new Intent(
                                                    "com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev483435.app1047550.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.mivorio.dev483435.app1047550.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT",
                                            pendingIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:
                // Download into the cache without playing
                if (playlist != null) {

                    // Downloads into the cache without playing, and only for downloadable items
                    // that are not live streams.
                    AudioItem audioItem =
                            playlist.getItem(position);
                    if (audioItem != null) {

                        if ((audioItem.isDownloadable()) &&
                                (!audioItem.type.isLiveStream())) {

                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev483435.app1047550.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev483435.app1047550.extra.AUTOPLAY",
                                        false);

                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case 13:

                // Cancel a download in progress
                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (audioCacheService != null) {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 14:
            case 15:

                // Both groups start the row's track exactly as a tap does.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case 16:
                // Pause
                if (audioService != null) {
                    // Pause acts only when this row is the current track of the service's own
                    // playlist, so it cannot pause another screen's playback.
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType =
                                        3;
                                audioService.setUseCache(false);

                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);

                            }
                        }
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null) {
                    // Same guard as pause: only the current track of this playlist stops the
                    // service.
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType =
                                        3;
                                audioService.setUseCache(false);

                                Intent intent = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);

                            }
                        }
                    }
                }
                break;

            case 18:
                // Reset the playback position to the beginning

                boolean started =
                        false;

                // For the current track, playback seeks to 0 and the stored progress is reset. For
                // any other row, only the stored progress is reset when the cache is bound.
                // Example: row 4 is current, so seekTo(0) and setProgress2(uri, 0) run and the
                // list redraws.
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType =
                                    3;
                            audioService.setUseCache(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(
                                    playlist.getUri(position),
                                    0);
                            }

                            started = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(
                                    playlist.getUri(position),
                                    0);
                            started = true;
                        }

                        if (started) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached file
                if (playlist != null) {
                    // Deletes the row's cached file directly when bound, or through a DELETE
                    // action to the cache service otherwise.
                    AudioItem audioItem =
                            playlist.getItem(item.getItemId());
                    if (audioItem != null) {

                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent =
                                    new Intent(
                                            "com.mivorio.dev483435.app1047550.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev483435.app1047550.extra.FROM_URI",
                                    audioItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;

            default:
                handled =
                        super.onContextItemSelected(item);
        }

        return handled;
    }


    private void requestStoragePermissionThenSet(int type, int track) {

        // The pending values let the rationale dialog and onRequestPermissionsResult act on the
        // same request. With the permission already granted, the sound is set immediately and the
        // pending values are cleared.
        pendingPermissionType =
                type;

        pendingPermissionTrack =
                track;

        int checkSelfPermission =
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (checkSelfPermission
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // After a previous denial a rationale is shown first. OK requests the permission
                // with the type as request code, and any other button or cancel drops the pending
                // request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(
                                    DialogInterface dialogInterface,
                                    int i) {

                                switch (i) {

                                    case DialogInterface.BUTTON_POSITIVE:

                                        ActivityCompat.requestPermissions(
                                                Radio264587.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionType
                                        );

                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:

                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;

                                        return;

                                    default:

                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;

                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );

                return;
            }

            // The request code is the action type, handled in onRequestPermissionsResult
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    type
            );
        }
        else {
            // The type maps to the RingtoneManager constant: 1 ringtone, 2 notification, 3 alarm.
            switch (type) {
                case 1:
                    setAsRingtone(
                            track,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(
                            track,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(
                            track,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType =
                    -1;
            pendingPermissionTrack =
                    -1;
        }

    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one click listener that tells them apart by the which argument; the
        // cancel listener covers back and outside taps.
        Dialog dialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setNegativeButton(android.R.string.cancel, okListener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {

        // The request code is the ringtone type given to requestPermissions. A grant sets the
        // stored track; an empty grant array, as with an interrupted request, sets nothing. The
        // pending values are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(
                            pendingPermissionTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(
                            pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(
                            pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
        }

        pendingPermissionType =
                -1;
        pendingPermissionTrack =
                -1;
    }

    private void requestWriteSettingsThenSet(int type, int track) {

        pendingPermissionType =
                type;
        pendingPermissionTrack =
                track;

            // OK opens the system write-settings screen for this package; the other button and
            // cancel drop the pending request.
            showConfirmDialog(
                    getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(
                                DialogInterface dialogInterface,
                                int which) {

                            switch (which) {

                                case DialogInterface.BUTTON_POSITIVE:

                                    // Let the user grant the write settings permission;
                                    // the result comes back in onActivityResult
                                    Intent intent =
                                            new Intent(
                                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package URI makes the settings screen open directly on
                                    // this app's entry.
                                    intent.setData(
                                            Uri.parse(
                                                    "package:com.mivorio.dev483435.app1047550"));
                                    // Code 50 is matched in onActivityResult to continue the
                                    // chain.
                                    startActivityForResult(
                                            intent,
                                            50);

                                    return;

                                case DialogInterface.BUTTON_NEGATIVE:

                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;

                                    return;

                                default:

                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;

                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
            );


    }

    private boolean canWriteSettings() {

        boolean canWriteSettings;
        // Before API 23 there is no runtime write-settings gate, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    void showTrackInfo(
            final AudioItem item, final ShoutcastInfo info) {
        // The fetch is over, so its task and item are cleared. The dialog work is posted to the
        // handler because this method is called from the stream-info callback.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    // Any info other than the instance ShoutcastInfo.empty() returns is treated as
                    // real stream data and compared by reference.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String p =
                                System.getProperty("line.separator");
                        String title = null;
                        // Example: a title "Station" and song "Track" give "Station", two line
                        // separators, then "Track". An empty song title leaves just the item
                        // title.
                        if (info.getSongTitle().length() > 0) {
                            title = item.title
                                    + p
                                    + p
                                    + info.getSongTitle();
                        }
                        else {
                            title = item.title;
                        }

                        trackInfoTitle =
                                title;


                        // Builds one line each for status (a non-zero status reads online),
                        // current and unique listeners, peak, max and bitrate, joined with the
                        // line separator.
                        trackInfoShoutcast =
                                getString(
                                    info.status != 0 ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline)
                                    + p +
                                getString(
                                    R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + p +
                                getString(
                                    R.string.metadata_peak_listeners,
                                    info.peakListeners) + p +
                                getString(
                                        R.string.metadata_max_listeners,
                                        info.maxListeners) + p +
                                getString(
                                    R.string.metadata_bitrate,
                                    info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription =
                        item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo =
                            true;

                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    private final Handler handler =
        new Handler();

    private boolean isNewUrl(String url) {
        // False for null or for the URL whose stream-info fetch last failed, so a failing stream
        // is not fetched again and its info is shown without stream data.
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * The inflated info dialog content, kept for onPrepareDialog to fill and for
     * onSaveInstanceState to read the scroll offset.
     */
    View trackInfoView;

    // Dialog ids: 2 shows track info, 3 is the progress while fetching it
    @Override
    protected Dialog onCreateDialog(int id) {

        // The dialogs are created once per id and then reused, so their content is filled in
        // onPrepareDialog.
        switch (id) {
            case 3:

                ProgressDialog dialog =
                        new ProgressDialog(this);
                dialog.setMessage(
                        getString(
                                R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets its item, so no info
                // dialog follows.
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(
                                    DialogInterface dialogInterface) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);

                                    pendingTask = null;
                                    pendingItem = null;

                                    removeDialog(3);
                                }
                            }
                        });

                return dialog;

            case 2:

                trackInfoView =
                        LayoutInflater
                                .from(this).inflate(
                                        R.layout.audio_track_info,
                                        null);

                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(
                                    DialogInterface dialogInterface,
                                    int i) {
                                // Both OK and cancel clear the flag, so the dialog is not treated
                                // as showing on the next save.
                                showingTrackInfo =
                                        false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo =
                                        false;
                            }
                        });

                Dialog dlg =
                        builder.create();

                return dlg;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, divider and text are shown only when its value is non-empty and
        // set to GONE otherwise; the title falls back to track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo) {

                if (trackInfoView != null) {

                    TextView textView =
                            (TextView)
                                    trackInfoView.findViewById(com.mivorio.dev483435.app1047550.R.id.title_text);
                    if (textView != null) {

                        if ((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0)) {

                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(
                                    getString(R.string.track_has_no_title));
                        }
                    }

                    View view0 =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View view1 =
                            trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)
                                    trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) &&
                            (trackInfoArtist.length() > 0)) {

                        if (view0 != null) {
                            view0.setVisibility(View.VISIBLE);
                        }

                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view0 != null) {
                            view0.setVisibility(View.GONE);
                        }
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view0 = trackInfoView.findViewById(R.id.album_heading);
                    view1 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) &&
                            (trackInfoAlbum.length() > 0)) {

                        if (view0 != null) {
                            view0.setVisibility(View.VISIBLE);
                        }

                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view0 != null) {
                            view0.setVisibility(View.GONE);
                        }
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view0 = trackInfoView.findViewById(R.id.year_heading);
                    view1 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) &&
                            (trackInfoYear.length() > 0)) {

                        if (view0 != null) {
                            view0.setVisibility(View.VISIBLE);
                        }

                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view0 != null) {
                            view0.setVisibility(View.GONE);
                        }
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view0 = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view1 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) &&
                             (trackInfoShoutcast.length() > 0)) {

                        if (view0 != null) {
                            view0.setVisibility(View.VISIBLE);
                        }

                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (view0 != null) {
                            view0.setVisibility(View.GONE);
                        }
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view0 = trackInfoView.findViewById(R.id.description_heading);
                    view1 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0)) {

                        if (view0 != null) {
                            view0.setVisibility(View.VISIBLE);
                        }

                        if (view1 != null) {
                            view1.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scroll =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout, when the text height
                            // is known; it restores the offset captured by onSaveInstanceState or
                            // 0 for a fresh fetch.
                            if (scroll != null) {
                                scroll.post(
                                        new Runnable() {

                                            @Override
                                            public final void run() {
                                                scroll.scrollTo(
                                                        0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    }
                    else {
                        if (view0 != null) {
                            view0.setVisibility(View.GONE);
                        }
                        if (view1 != null) {
                            view1.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3) {

            // Start the task that fetches the track info

            final AudioItem item =
                    pendingItem;

            // Live streams use StreamInfoTask unless their URL last failed, and that case shows
            // the item at once. Other items use AssetMetadataTask for assets and
            // StreamMetadataTask for URIs. Without an item, the progress dialog is removed and an
            // error is shown.
            if (item != null) {


                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {

                        pendingItem = item;

                        StreamInfoTask.PlayerListener callback =
                                new StreamInfoTask.PlayerListener() {

                                    @Override
                                    public void onShoutcastInfo(ShoutcastInfo info) {
                                        showTrackInfo(item, info);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                        // The failing URL is remembered so isNewUrl skips it next
                                        // time.
                                        lastBadHtml = url;
                                    }
                                };
                        StreamInfoTask task =
                                new StreamInfoTask(callback);

                        pendingTask = task;

                        task.execute(item.uri);


                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {

                    pendingItem = item;

                    TrackInfoCallback callback =
                            new TrackInfoCallback() {

                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                        // A null info leaves all fields null, so the title falls
                                        // back to the item's title and the other sections are
                                        // hidden.
                                        final String title = info != null ? info.title : null,
                                        album = info != null ? info.album : null,
                                        artist = info != null ? info.artist : null,
                                        year = info != null ? info.year : null;
                                    pendingTask = null;
                                    pendingItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {

                                            @Override
                                            public final void run() {
                                                removeDialog(3);

                                                trackInfoTitle =
                                                        (title != null && title.length() > 0)
                                                                ? title : item.title;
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

                        AssetMetadataTask task =
                                new AssetMetadataTask(callback);

                        pendingTask = task;

                        try {
                            String file =
                                    item.uri;
                            // Asset paths are relative to the playlist folder when it is set.
                            // Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
                            if ((playlist != null) &&
                                    (playlist.folder
                                    != null) &&
                                    (!"".equals(playlist.folder))) {
                                file = playlist.folder
                                        + "/" + file;
                            }

                            AssetFileDescriptor afd =
                                    getAssets().openFd(file);
                            task.execute(afd);

                        } catch (IOException e) {

                            // If the asset cannot be opened, the task is abandoned and the info
                            // dialog is shown without metadata, posted so it runs after this
                            // prepare call returns.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }

                            return;
                        }
                    } else {
                        StreamMetadataTask task =
                                new StreamMetadataTask(callback);

                        pendingTask = task;

                        // Remote items are read by URI in the background; the shared callback
                        // shows the result.
                        task.execute(item.uri);

                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {

                            // Reached when the progress dialog is prepared with no item, for
                            // instance after the fetch item was cleared.
                            removeDialog(3);

                            Toast.makeText(
                                    Radio264587.this,
                                    R.string.error_getting_track_info,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    private boolean configChanging;

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The settings screen gives no useful result code, so the grant is checked directly.
            // If it was granted and a request is pending, the storage step runs next; otherwise
            // the request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType
                            != -1 &&
                            pendingPermissionTrack
                                    != -1) {

                        requestStoragePermissionThenSet(
                            pendingPermissionType,
                            pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionType =
                            -1;
                    pendingPermissionTrack =
                            -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public class PlaylistManagerReceiver
            extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev483435.app1047550.Radio264587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced: the service is updated only if it holds
                // no playlist or the one this activity had, so another screen's playback is not
                // replaced.
                boolean updateService =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();

                Playlist newPlaylist =
                        Radio264587_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist =
                            newPlaylist;

                    // A loaded playlist always starts with repeat off and the shuffle mode read
                    // above from the previous playlist or the service.
                    playlist.repeatMode =
                            repeatMode;
                    playlist.shuffleMode =
                            shuffleMode;

                    // The service's track and state are carried into the new list first, then the
                    // adapter shows it, and finally it is written back to the manager's file.
                    syncServicePlaylist(playlist);

                    updatePlaylistAdapter();

                    savePlaylist();

                    if (updateService) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType =
                                3;
                    }

                    updateNowPlaying();

                    // Resumes the paused-time blinking when the new list is the service's and
                    // playback is paused.
                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev483435.app1047550.Radio264587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file, or one older than the max age, means the list is expanded from
                // resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev483435.app1047550.Radio264587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as LOADED, except there is no save, because the manager saves after
                // expanding, and the spinner is hidden whether or not a playlist came back.
                boolean updateService =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode =
                        getShuffleMode();

                Playlist newPlaylist =
                        Radio264587_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist =
                            newPlaylist;

                    playlist.repeatMode =
                            repeatMode;
                    playlist.shuffleMode =
                            shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistAdapter();

                    if (updateService) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType =
                                3;
                    }
                }

                hideRefreshAction();

            } else if ("com.mivorio.dev483435.app1047550.Radio264587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing more to do.
            } else if ("com.mivorio.dev483435.app1047550.Radio264587.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The status is a PlaylistStatus name, and valueOf fails on any other string. Only
                // an expansion error needs handling, to stop the spinner.
                String statusString =
                        intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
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

    // Takes the service's current track and state over into a freshly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service's index is mapped into a fresh list only when the service holds the same
        // playlist (by id) and not the activity's current instance. Example: the service index is
        // -1 while it plays item X, found at 6 in the new list, so index 6 is set. A different
        // playlist returns early and the service is left alone.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist =
                    audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int playIndex =
                            servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the item the service
                    // reports as current; otherwise the current item is searched in the new list,
                    // first as an item and then by URI.
                    if (playIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playIndex = newPlaylist.indexOf(audioItem);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }

                // The service's playback state is copied, so savePlaybackState and the list show
                // the right state.
                newPlaylist.playerState =
                        audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType =
                    3;
        }
    }

    public class SetRingtoneReceiver
            extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing more to do.
            }
            else if ("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR".equals(action)) {
                // Nothing more to do.
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only broadcasts about our own playlist are of interest
            if (!isPlaylistActive()) return;

            // The state arrives as a PlaybackState name, and valueOf fails on a missing or unknown
            // name. Every state ends with a list redraw so the row markers follow.
            if ("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action)) {

                String stateString =
                        intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");

                intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // The seek bar is found here if missing and reset, along with the time, so
                        // a stopped track shows zero.
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the no_track placeholder.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    case Preparing:
                        // Preparing shows the new title right away and resets progress, so the
                        // previous track's time does not linger.
                        AudioService audioService = Radio264587.this.audioService;
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action)) {

                // The position is formatted by TimeFormatter; without a seek bar only the time
                // text is updated.
                if (seekBar != null) {
                    int trackSeekPosition =
                            intent.getIntExtra(
                                    "com.mivorio.dev483435.app1047550.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(trackSeekPosition);
                    setCurrentTimeText(
                            TimeFormatter.format(
                                    trackSeekPosition));
                } else {
                    int trackSeekPosition =
                            intent.getIntExtra(
                                    "com.mivorio.dev483435.app1047550.extra.SEEK_POSITION",
                                    0);
                    setCurrentTimeText(
                            TimeFormatter.format(
                                    trackSeekPosition));
                }

            } else if ("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; while the service is stopped, any
                // other title is blanked instead of replaced.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action)) {
                String error =
                        intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");
                // Service errors are shown in the title line in place of the track name.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends
            BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void updateNowPlaying() {
        // Only this playlist's playback updates the controls. The title is set only when the view
        // is not cached yet. While playing, progressUpdater is re-posted one second out, and
        // earlier postings are removed first so only one loop runs.
        if ((audioService != null) && isPlaylistActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int trackPosition =
                        audioService.getPosition();
                if (trackPosition != -1) {
                    setCurrentTimeText(
                            TimeFormatter.format(trackPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void loadPlaylist(long maxAgeMillis) {

        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is
        // missing or older than maxAgeMillis.
        Intent intent =
                new Intent(
                        "com.mivorio.dev483435.app1047550.Radio264587.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio264587_PlaylistManager.class);

        intent.putExtra(
                "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME",
                "Radio264587_playlist.json");
        intent.putExtra(
                "com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);

    }

    private void savePlaylist() {

        Intent intent =
                new Intent(
                        "com.mivorio.dev483435.app1047550.Radio264587.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Radio264587_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME",
                "Radio264587_playlist.json");
        // The manager saves its static current playlist, so this one is set before the service
        // starts.
        Radio264587_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();

            // Play hands the playlist to the service with its current index, or 0 without a
            // playlist, and player type 3.
            if (id == com.mivorio.dev483435.app1047550.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType =
                            3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    int currentTrack =
                            playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX",
                            currentTrack);

                    intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE",
                            3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == com.mivorio.dev483435.app1047550.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.mivorio.dev483435.app1047550.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == com.mivorio.dev483435.app1047550.R.id.prev) {

                // With this playlist active the service moves tracks; otherwise only the local
                // index moves and the list redraws, without starting playback.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {

                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == com.mivorio.dev483435.app1047550.R.id.next) {

                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {

                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and shows the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each press cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // starting from OFF without a playlist.
                Playlist.RepeatMode mode =
                        playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {

                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));

                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));

                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));

                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String text) {

        // The mode goes to the service, the local playlist and the shared player preferences as
        // its enum name; commit writes synchronously.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode =
                    mode;
        }

        SharedPreferences prefs =
                getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor =
                    prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {

        // Both the local playlist and the service's copy are updated, because they can be
        // different objects when the service plays another list.
        Playlist.ShuffleMode shuffleMode = mode;

        if (playlist != null) {
            playlist.shuffleMode =
                    shuffleMode;
        }

        Playlist servicePlaylist =
                (audioService != null ?
                        audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode =
                    shuffleMode;
        }

        SharedPreferences prefs =
                getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor =
                    prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // The local starts null, so the fallback chain always runs: the local playlist first, then
        // the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode =
            null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode =
                    playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode =
                        audioService.getShuffleMode();
            }
            else {
                shuffleMode =
                    Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private SharedPreferences getPlayerPreferences() {
        // A fixed file name, shared with any code that reads the same preference file.
        return getSharedPreferences(
                "com.mivorio.dev483435.app1047550.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {

        if (layoutManager != null) {
            // The first fully visible row is stored, using 0 when none is fully visible, and
            // restored by updatePlaylistAdapter. The player state name and current index are
            // stored too when a playlist exists.
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor =
                        prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // False without a bound cache service or file name; otherwise true only when the file
        // exists at the service's path.
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Blinks the current time while paused
    private BlinkTimer progressBlinker =
            new BlinkTimer(
                    new Runnable()
                    {
                        // Each tick flips visibility; blinkState starts false, so the first tick
                        // hides the time. The BlinkTimer decides the tick rate.
                        @Override
                        public final void run() {
                            if (currentTimeView != null) {
                                if (blinkState) {
                                    currentTimeView.setVisibility(View.VISIBLE);
                                } else {
                                    currentTimeView.setVisibility(View.INVISIBLE);
                                }
                                blinkState = !blinkState;
                            }
                        }
                    });

    private boolean blinkState = false;

    private Runnable progressUpdater =
            new Runnable()
            {
                // While playing, this re-posts itself every 1000 ms, on the seek bar if present or
                // on the time view. A position of -1 shows "0:00". The loop ends by itself once
                // playback stops.
                @Override
                public final void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int milliSecs =
                                    audioService.getPosition();
                            if (milliSecs != -1) {
                                seekBar.setProgress(milliSecs);
                                setCurrentTimeText(
                                        TimeFormatter.format(milliSecs));
                            } else {
                                seekBar.setProgress(milliSecs);
                                setCurrentTimeText(
                                        "0:00");
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000L);
                            }
                        } else {
                            int milliSecs =
                                    audioService.getPosition();
                            if (milliSecs != -1) {
                                setCurrentTimeText(
                                        TimeFormatter.format(milliSecs));
                            } else {
                                setCurrentTimeText(
                                        "0:00");
                            }
                            if (audioService.isPlaying()) {
                                currentTimeView.postDelayed(progressUpdater, 1000L);
                            }
                        }
                    }
                }
            };

    private Toast toast = null;
    /**
     * One Toast is reused, so quick repeated mode changes replace the text instead of queueing
     * toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast =
                        Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private int      controlsColor =
            -536870913;
    private int      controlsTintColor =
            -536870913;

    private void showRefreshAction() {
        // With the menu item present the action view is expanded at once; otherwise the request
        // waits in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady =
                    false;
        }
        else {
            // Menu not created yet, show it once it is
            startProgressWhenReady =
                     true;
        }
    }

    private void hideRefreshAction() {
        // Any deferred request is dropped as well, so a later menu creation does not show the
        // spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(
                    refreshMenuItem);
        }
        startProgressWhenReady =
                false;
    }

    private void setCurrentTimeText(final String timeString) {
        // The view is found once and cached; onStop does not clear it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev483435.app1047550.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(final String trackTitle) {

        // The text is recorded even when the view is missing, so it can still be saved and
        // restored.
        statusText =
            trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivorio.dev483435.app1047550.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }

    }

    private void updatePlayPauseButtons(boolean playing) {


        // Pause shows only when playing and the service holds this playlist; otherwise play is
        // shown.
        if (playing && isPlaylistActive()) {
            if (playButton == null) {
                playButton =
                        (ImageButton) findViewById(com.mivorio.dev483435.app1047550.R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton =
                        (ImageButton) findViewById(com.mivorio.dev483435.app1047550.R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else {

            if (playButton == null) {
                playButton =
                        (ImageButton) findViewById(com.mivorio.dev483435.app1047550.R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton =
                        (ImageButton) findViewById(com.mivorio.dev483435.app1047550.R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // Set the ringtone, notification, or alarm
    // sound to the track at the specified position
    private void setAsRingtone(int track, int type) {

        // External storage must be mounted. Live streams are refused, and a ringtone needs a phone
        // device, while notification and alarm sounds do not. The item, folder and type go to
        // SetRingtoneService, whose result comes back through SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {

                        boolean isPhoneDevice =
                                isPhoneDevice();

                        if (isPhoneDevice ||
                                (type !=
                                        RingtoneManager.TYPE_RINGTONE)) {

                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE",
                                    type);

                            startService(intent);
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }

                    }
                }
                else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types are named; any other value throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException(
                "Invalid type: " + type);
    }


    /**
     * Gates for the context-menu entries and their handlers; as initialised, only sharing is on,
     * and shareMenuVisible keeps the toolbar share item.
     */
    private boolean ringtoneAllowed =
            false;
    private boolean notificationAllowed =
            false;
    private boolean alarmAllowed =
            false;
    private boolean shareAllowed =
            true;

    private boolean shareMenuVisible =
            true;

    private boolean  isPhoneDevice() {
        // A missing TelephonyManager counts as a phone, so the ringtone option stays available.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private String buildShareText(AudioItem item) {

        // Title, followed by album, artist and year in parentheses
        // where present, and the uri for shareable items
        String text = "";

        // Example: title "Song", album "LP" and year "1999" give "Song (LP, 1999)"; artist alone
        // gives "Song (Artist)"; URL items add a space and the URI. Without a title, the URI alone
        // is used.
        if (item != null) {
            String title =
                    item.title;
            if (title != null && title.length() > 0) {

                String album =
                        item.album;
                String artist =
                        item.artist;
                String year =
                        item.year;

                boolean haveAlbum =
                        album != null && album.length() > 0;
                boolean haveArtist =
                        artist != null && artist.length() > 0;
                boolean haveYear =
                        year != null && year.length() > 0;

                if (haveAlbum ||
                        haveArtist ||
                        haveYear) {

                    text =
                            title + " (";
                    if (haveAlbum) {
                        text += album;
                        if (haveArtist) {
                            text += ", " +
                                    artist;
                        }
                        if (haveYear) {
                            text += ", " +
                                    year;
                        }
                    }
                    else if (haveArtist) {
                        text += artist;
                        if (haveYear) {
                            text += ", " +
                                    year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                else {
                    text = title;
                }


                if (item.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }


            }
            else {
                String path =
                        item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result is always passed through the listening_to format, even when the text inside
        // is empty.
        text = getString(
                R.string.listening_to,
                text);

        return text;
    }
}
