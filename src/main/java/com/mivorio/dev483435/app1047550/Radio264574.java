/*
 * Runs a radio playlist screen: it builds or loads the playlist, lists it in a RecyclerView, and
 * sends play, pause, stop and skip requests to a bound AudioService, while a bound
 * AudioCacheService keeps each row's cache record. Expandable playlists are loaded, saved and
 * expanded through Radio264574_PlaylistManager, whose broadcasts swap in the new playlist. Service
 * state comes back as local broadcasts that update the title, time and buttons. Preparing progress
 * dialog 3 starts a background metadata task, and its result fills the trackInfo fields that
 * dialog 2 displays. onStart binds the services and registers the receivers, and onStop releases
 * them.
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
 * This activity is its own click listener for the player buttons and the listener for the list
 * adapter's item clicks and context menus. onClick, onItemClick and onCreateContextMenu therefore
 * receive events from views that this class only wires up.
 */
public class Radio264574 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
        {

    private static boolean defaultEnabled = true;

    
    /**
     * Reachability comes from one static checker shared by every instance of this screen, queried
     * with the key "material".
     */
    protected boolean isParentReachable() {
        return sharedMenuState.isReachable(this, "material");
    }

    
    /**
     * The parent class names are read from the activity_000_classes string array resource on every
     * call. Nothing is cached here.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264574_activity_title);
    }

    /**
     * A fixed type label, returned alongside the title that getActivityTitleForAnalytics reads
     * from resources.
     */
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    
    /**
     * A value of -1 in either argument means no swatch colour is available. A real background is
     * stored in toolbarColor and painted on the music_controls layout if one is found. The text
     * colour, real or -1, always goes on to applyToolbarColor, which resolves -1 from the toolbar
     * theme.
     */
    protected void onToolbarSwatchReady(int colorBackground, int colorText) {
        if (colorBackground != -1) {
            toolbarColor = colorBackground;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(colorText);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both are set in onCreate. layoutManager also lets savePlaylistPosition record the first
     * fully visible row and lets refreshAdapter scroll back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so every Radio264574 instance queries the same checker in isParentReachable.
     */
    private static MivorioActivity.ParentReachabilityChecker sharedMenuState = new MivorioActivity.ParentReachabilityChecker();
    /**
     * Lowercases "Radio" and appends "_event", so every call returns "radio_event" and nothing
     * else affects the result.
     */
    private static String getEventName() {
        String eventName = ("Radio").toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Holds the last real background from onToolbarSwatchReady and stays at its default until a
     * swatch with a colour other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Both start at the same fixed value. applyToolbarColor replaces them; onCreate runs it with
     * -1, so the toolbar theme supplies them until a swatch arrives.
     */
    private int controlsColor = -536870913;
    private int controlsTintColor = -536870913;

    /**
     * Resolves the controls colour and applies it to the play, pause and stop icons and to the
     * title and time text. A textColor of -1 means take the text colour of a context themed with
     * the toolbar_theme attribute; when that attribute resolves to 0, controlsColor keeps its
     * previous value. SRC_IN keeps each icon's shape and replaces its pixels with the colour. Each
     * view is looked up by id and skipped if absent, so calling this before the controls exist
     * leaves them untouched.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int defaultTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (defaultTheme != 0) {
                controlsColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, defaultTheme));
            }
        }
        else {
            controlsColor = textColor;
        }

        // The tint starts equal to the controls colour and is replaced by the theme's tint only
        // when toolbar_theme resolves. The theme id is looked up again because defaultTheme exists
        // only inside the -1 branch.
        controlsTintColor = controlsColor;
        int blendTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (blendTheme != 0) {
            controlsTintColor = ThemeUtils.getTintColor(ThemeUtils.createThemedContext(this, blendTheme), controlsColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlsColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlsColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    
    /**
     * Sets up the screen in a fixed order: views and buttons first, then state restored from the
     * bundle, then the autoplay decision from the intent, then the playlist. The playlist is
     * either requested from the playlist manager when it is expandable, or built at once from
     * resource arrays. The restored fields must be read before the playlist branch, because the
     * age limit passed to requestPlaylistLoad depends on showingTrackInfo and on the restored
     * GettingTrackInfo item.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the three local receivers through it, and
        // onStop unregisters them with the same manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264574_activity_title);

        // The music_controls stub is replaced by the radio_controls layout. Setting the inflated
        // id to NO_ID lets the inflated root keep its own id instead of taking music_controls. If
        // no stub is found, the button lookups below still run against whatever the layout holds.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View progressControls = stub.inflate();

            if (progressControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are null on a fresh instance. They are looked up after inflation so
        // they find the controls from radio_controls, and clicks on them go to onClick.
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

        // A view with the recycler id must exist, because the next line dereferences it. Fixed
        // size tells RecyclerView that changes to the items do not change the list's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app icon has not been resolved yet. The resolved id is later passed to
        // AppInfo.getAppName when share text falls back to the app's name.
        if (iconResId == -1) {
            iconResId = AppInfo.getIconResId(this);
        }

        // These keys must match those written in onSaveInstanceState. A missing key yields false,
        // null or the given default, for example 0 for TrackInfoScrollY.
        String bad7Html = null;
        AudioItem gettingTrackInfoItem = null;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restores the last live-stream URI whose shoutcast lookup came back empty, so that
            // isNewBadHtml still skips that URI after recreation.
            bad7Html = savedInstanceState.getString("LastBad7Html");
            lastBadHtml = bad7Html;

            // A non-null item means a details lookup was running when state was saved. It becomes
            // pendingItem again and lowers the playlist age limit requested below from one day to
            // 0.
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingItem = gettingTrackInfoItem;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Putting the saved now-playing text straight back into the title view also leaves
            // trackTitleView set, so updateControls will not overwrite it when the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Remembers a refresh spinner that was requested before the menu existed;
            // onCreateOptionsMenu shows it once refreshItem is known.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayPending, which later starts index 0, is set only on a fresh start whose intent
        // lacks fromNotification. AutoPlayTrack requests a specific index, with -1 meaning none,
        // and it is honoured even when autoPlayPending is false. For example, AutoPlayTrack 4
        // plays index 4 once both the playlist and the service are ready.
        boolean skipAutoplay = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            skipAutoplay = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !skipAutoplay;

        // When the manager is already loading or expanding, no new request is sent and the result
        // arrives by broadcast. On a fresh start the expandable flags are computed here because
        // there is no bundle to supply them. The spinner is shown only for an expansion.
        if (Radio264574_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio264574_track_types, R.array.Radio264574_track_files);
            }

            if (Radio264574_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }
        else {
            // An expandable playlist is requested from Radio264574_playlist.json through the
            // manager, with an age limit of 1000*60*60*24 ms, which is 86,400,000 ms or one day,
            // or 0 while track info is shown or pending. A PLAYLIST_NOT_LOADED reply makes the
            // receiver call expandPlaylist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264574_track_types, R.array.Radio264574_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(showingTrackInfo || gettingTrackInfoItem != null ? 0 : 1000 * 60 * 60 * 24);
            }
            else {
                // Otherwise the playlist is built synchronously from the four resource arrays. It
                // uses the same id string that expandPlaylist gives its template, so both paths
                // produce playlists with one id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio264574/radio_playlist_1047550_483435_264574";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Radio264574_track_files, R.array.Radio264574_track_titles, R.array.Radio264574_track_descriptions, R.array.Radio264574_track_types);
                tracksBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = this.getClass().getName();
                // refreshAdapter binds the list and settles autoplay only if the service is
                // already connected. Otherwise onServiceConnected applies the same autoplay rules
                // later.
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout once here, and onDelayedAdLoad repeats the same call
        // later.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    /**
     * The playlist shown in the list. It is replaced when the manager reports a load or expansion,
     * and onServiceConnected swaps it for the service's instance when the two match.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected, null before the first connection, and cleared
     * again in onDestroy. Handlers check it for null before sending intents.
     */
    private AudioService audioService;
    /**
     * Created on each cache-service connection; onStop cancels it and clears the field.
     */
    private PlaylistLoadTask loadTask;
    /**
     * cacheBinding marks a bind in flight and cacheBound a finished one. onStart binds only when
     * both are false, and onStop unbinds when either is true.
     */
    private boolean cacheBound = false;
    private boolean cacheBinding = false;
    private AudioCacheService audioCacheService;
    private ActionDialogHelper actionDialogHelper;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the playlist index of a request
     * waiting on a permission prompt. -1 in both means nothing is waiting.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart. The player intents in this class stamp
     * the fixed type 3 instead of this value.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Runs in the background after the cache service connects. It reconciles each item's cache
     * record with files on disk and with the service's current playback, then repaints the list
     * once if any record changed. It reads radio's fields from a worker thread, so radio must be
     * assigned before execute. Cancellation is checked before each item.
     */
    final class PlaylistLoadTask extends AsyncTask<Object, Object, Object> {
        Radio264574 radio;
        protected Object doInBackground(Object... params) {
            boolean repaintRows = false;

            // Nothing happens unless both the playlist and the cache service exist. With a
            // service, the disk check is followed by playback-state syncing; without one, only the
            // disk check runs.
            if (radio.playlist != null && radio.audioCacheService != null) {
                // When CacheSettings reports caching disabled, the file-exists test below is false
                // for every item. Cached flags are then cleared and DOWNLOADED records reset to
                // NONE.
                boolean enforceCacheLimit = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                String uri;
                boolean isCurrentTrack;
                boolean itemMatches;
                AudioItem currentItem;
                CacheItem.CacheState state;

                AudioService service = radio.audioService;
                if (service != null) {
                    // isCurrentTrack says whether the service holds this playlist. When it does
                    // not, currentItem is AudioItem.empty(), and the playback branches below also
                    // require isCurrentTrack, so no row is marked as playing.
                    isCurrentTrack = radio.playlist.isSamePlaylist(service.getPlaylist());
                    if (isCurrentTrack) {
                        currentItem = service.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    int count = radio.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = radio.playlist.getItem(i);
                        // Null entries are skipped rather than ending the loop, so later items are
                        // still checked.
                        if (item == null) {
                            continue;
                        }
                        uri = item.uri;
                        itemMatches = item.isSameAs(currentItem);

                        // Only items with a complete cache record are reconciled against the disk
                        // and against stale playback states.
                        if (radio.audioCacheService.isComplete(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(uri);

                            // Visual update to match files on disk
                            if (cacheItem.cached) {
                                // A flagged item whose file is missing loses its flag. For
                                // example, if the cached file was removed, the flag is cleared and
                                // the list is repainted.
                                boolean cacheFileExists = enforceCacheLimit && radio.isCachedFileOnDisk(cacheItem.fileName);
                                if (!cacheFileExists) {
                                    radio.audioCacheService.setFlag(uri, false);
                                    repaintRows = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An unflagged DOWNLOADED record becomes flagged when its file
                                // exists and falls back to NONE when it does not. Either outcome
                                // repaints.
                                boolean cacheFileExists = enforceCacheLimit && radio.isCachedFileOnDisk(cacheItem.fileName);
                                if (cacheFileExists) {
                                    radio.audioCacheService.setFlag(uri, true);
                                }
                                else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                repaintRows = true;
                            }

                            state = cacheItem.state;
                            // With auto-download on, queued items start downloading, except live
                            // streams and items that report themselves not downloadable.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                boolean canDownload = item.isDownloadable() && !item.type.isLiveStream();
                                if (canDownload) {
                                    radio.audioCacheService.download(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentTrack || !itemMatches) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    repaintRows = true;
                                }
                            }

                        }

                        // The current item's record mirrors the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused, and unchanged when stopped. This
                        // runs for items without a complete record as well.
                        if (isCurrentTrack && itemMatches) {
                            if (service.isPlaying()) {
                                if (service.isStreaming()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    repaintRows = true;
                                }
                                else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    repaintRows = true;
                                }
                            }
                            else if (service.isPaused()) {
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                repaintRows = true;
                            }
                        }
                    }
                }
                else {
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        uri = item.uri;
                        if (radio.audioCacheService.isComplete(uri)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(uri);

                            // Visual update to match files on disk
                            if (cacheItem.cached) {
                                boolean cacheFileExists = enforceCacheLimit && radio.isCachedFileOnDisk(cacheItem.fileName);
                                if (!cacheFileExists) {
                                    radio.audioCacheService.setFlag(uri, false);
                                    repaintRows = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheFileExists = enforceCacheLimit && radio.isCachedFileOnDisk(cacheItem.fileName);
                                if (cacheFileExists) {
                                    radio.audioCacheService.setFlag(uri, true);
                                }
                                else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                repaintRows = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService ac = radio.audioCacheService;
            }

            // The boxed flag is the Object that onPostExecute receives and unboxes.
            return new Boolean(repaintRows);
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Runs on the main thread. One notifyDataSetChanged covers every changed row, and a
         * cancelled task skips it even if records changed.
         */
        protected void onPostExecute(Object repaintRows) {
            if (!isCancelled() && ((Boolean) repaintRows).booleanValue()) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * The three buttons are found in onCreate after inflation. updatePlayButtons looks play and
     * pause up again if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Stays null until the Stopped handler looks it up, and onStop clears it again. Until then,
     * progress and position updates change only the time text.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText. When there is no seek bar, it also carries the queued
     * progressUpdater callbacks.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Flipped by each blinkTimer tick to alternate the time text between visible and invisible
     * while paused.
     */
    private boolean blinkState = false;
    /**
     * Inflated in onCreateDialog(2), filled by onPrepareDialog, and read in onSaveInstanceState to
     * capture the scroll offset.
     */
    View trackInfoView;
    /**
     * Restored from the bundle and applied to the scroll view when dialog 2 is prepared with a
     * description; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2. It is written by showTrackInfo and the metadata callback and saved
     * across recreation. A null or empty field hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata task for dialog 3. Cancelling the dialog cancels it, and so does
     * onDestroy.
     */
    BackgroundTask pendingTask;
    /**
     * The item whose details dialog 3 should fetch. The DETAILS entry sets it before
     * showDialog(3), and it is cleared when a result is shown.
     */
    AudioItem pendingItem;
    /**
     * The last live-stream URI whose shoutcast lookup returned nothing. It is volatile, so a write
     * from any thread is visible to the main thread's isNewBadHtml check.
     */
    volatile String lastBadHtml;
    /**
     * Same pairing as the cache flags: serviceBinding covers a bind in flight, including the bind
     * in playTrack, and onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the row context menu. With these values only the details entry and Share are
     * added, and the toolbar share action is pinned.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * True when the resource arrays describe a playlist that must go through the manager. It
     * selects the file-backed paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved and restored with
     * the instance.
     */
    private boolean needRefreshAction;
    private boolean autoPlayPending;
    private boolean configChanging;
    /**
     * Null until the menu is built and whenever refresh is not offered. While it is null,
     * showRefreshing defers through startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there. Task
     * callbacks use it to touch views and dialogs.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;
    boolean showingTrackInfo;
    /**
     * -1 means no specific track was requested; a value of 0 or more is consumed by the first
     * autoplay check that has a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;
    private int iconResId = -1;

    // True if the cache service resolves this file name to an existing file
    private boolean isCachedFileOnDisk(String fileName) {
        // A null cache service or an empty name yields false without touching the disk. Otherwise
        // the cache service maps the name to a path that is then tested.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Binds both services and registers the three local receivers, each only if that is not
     * already done, so a second onStart without onStop adds nothing. The player bind uses the
     * START action with player type 3, and BIND_AUTO_CREATE creates the service if needed.
     * updateControls does nothing here unless the service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService so that onStop unbinds even if the connection has
            // not arrived yet.
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // set up an audio broadcast receiver
            IntentFilter filter;

            // The five actions that AudioServiceReceiver handles. TRACK_CHANGED is registered, but
            // its branch there does nothing.
            filter = new IntentFilter("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            // set up a ringtone broadcast receiver
            IntentFilter filter;

            // Success and failure broadcasts from SetRingtoneService, which setAsRingtone starts.
            filter = new IntentFilter("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // set up a playlist manager broadcast receiver
            IntentFilter filter;

            // The five manager outcomes handled by PlaylistManagerReceiver. The receiver does
            // nothing for PLAYLIST_SAVED.
            filter = new IntentFilter("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Coming back from stopped with an expandable playlist resumes ads. It then re-expands if the
     * manager's last status is EXPANDED, or reloads with a one-day age limit if it is SAVED; any
     * other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            switch (Radio264574_PlaylistManager.getStatus(this)) {
                case EXPANDED:
                    expandPlaylist();
                    break;

                case SAVED:
                    requestPlaylistLoad(1000 * 60 * 60 * 24);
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
     * Stores the first fully visible row and the playlist's state every time the screen loses
     * focus, so a later refreshAdapter can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        configChanging = false;
    }

        
        /**
         * Repeats onCreate's ad load into the same contentAdLayout once the base class triggers a
         * delayed load.
         */
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdManager.loadAd(this, adLayout);
        }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The reconciliation task is cancelled, both services are unbound, the receivers
     * are unregistered, and the blink and progress callbacks are stopped. Flags and fields are
     * reset so the next onStart binds and registers again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio264574_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing trackTitleView makes updateControls reread the now-playing text on the next
        // connection. Clearing seekBar makes the Stopped handler look it up again.
        trackTitleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // The time text is made visible in case a blink left it hidden, and any queued
        // progressUpdater is removed from the view.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        hideRefreshing();
    }

    /**
     * Cancels any running metadata lookup and drops the pending item and the service reference
     * before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause sets the
     * flag back to false.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is captured only while
     * track info is showing and trackInfoView has a scroll view; otherwise TrackInfoScrollY is
     * left out and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    protected void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    private void expandPlaylist() {
        // Builds an empty template playlist with this activity's id and modes. The manager fills
        // it from the four resource arrays and saves it to Radio264574_playlist.json when done.
        Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio264574_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio264574/radio_playlist_1047550_483435_264574";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Playlist template = builder.build();
        // The template reaches the manager through its static slot, not through the intent. The
        // PLAYLIST_EXPANDED handler reads the filled playlist back from the same slot.
        Radio264574_PlaylistManager.setCurrentPlaylist(template);

        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264574_track_files);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264574_track_titles);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264574_track_descriptions);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264574_track_types);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264574_playlist.json");
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast or onStop calls
        // hideRefreshing.
        showRefreshing();
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards. It then scrolls to the row saved by savePlaylistPosition. With a
     * playlist and a service it also settles autoplay: a requested index wins and is consumed,
     * otherwise index 0 plays if autoPlayPending is set. Playback starts only if the service is
     * stopped, or paused on another playlist. For example, if it is paused on this same playlist,
     * nothing starts but the request is still cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264574));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is 0 when no position has been saved, which shows the top of the list.
            final int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisList) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
                return;
            }
            else if (!autoPlayPending) {
                return;
            }
            boolean isPlayingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisList) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
        /**
         * Makes index current in the local playlist. Then, only if the adapter has an item there
         * and the service is connected, it hands the playlist to the service and starts the play
         * action with TRACK_INDEX. If the service is not bound yet, the same intent is also used
         * to bind; otherwise the controls refresh at once. Without a connected service, the index
         * change is the only effect.
         */
        private void playTrack(int index) {
            if (playlist != null) {
                playlist.setCurrentIndex(index);
            }
            // The adapter lookup dereferences recyclerView, which onCreate sets.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
            if (item != null && audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setUseCache(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the view reference makes the next updateControls read the now-playing
                // text again for the new track.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }

    /**
     * Repeat and shuffle choices are kept in this named preferences file, apart from the
     * activity-private file that holds the list position.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences("com.mivorio.dev483435.app1047550.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, stores its enum name under
     * REPEAT_MODE with a synchronous commit, and shows a toast only when a message is given. Menu
     * choices pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The shuffle mode is written onto the service's playlist object instead of through a service
     * method. The enum name is stored under PLAYLIST_MODE, and a toast appears only for a
     * non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist templatePlaylist = null;
        if (audioService != null) {
            templatePlaylist = audioService.getPlaylist();
        }
        if (templatePlaylist != null) {
            templatePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Takes the mode from the local playlist, then from the service, then falls back to
     * SEQUENTIAL. For example, with neither a playlist nor a connection it returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION). With a
     * playlist, it also stores the player state's name and the current index, all in one commit.
     */
    private void savePlaylistPosition() {
        if (layoutManager == null) {
            return;
        }

        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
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
     * Inflates the radio menu and then trims it: share is pinned to the toolbar or removed, and
     * refresh is kept only while needRefreshAction is set. A spinner requested before the menu
     * existed is shown now that refreshItem is known.
     */
    @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.radio_list_options_menu, menu);

            if (shareMenuVisible) {
                MenuItem shareMenuItem = menu.findItem(R.id.share);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (shareMenuItem != null) {
                        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
            else {
                menu.removeItem(R.id.share);
            }

            if (needRefreshAction) {
                refreshItem = menu.findItem(R.id.refresh);
                if (startProgressWhenReady) {
                    showRefreshing();
                }
            }
            else {
                refreshItem = null;
                menu.removeItem(R.id.refresh);
            }

            return super.onCreateOptionsMenu(inflater, menu, false);
        }

    @Override
        public boolean onPrepareOptionsMenu(Menu menu) {

            return super.onPrepareOptionsMenu(menu);
        }

    /**
     * Repeat items act only when a playlist exists. Shuffle items act without one and leave
     * handled false, so they also reach super. goto_current_track only shows a toast here, and
     * unknown ids fall through to super.
     */
    @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled = false;

            switch (item.getItemId()) {

                case R.id.goto_current_track: {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                    handled = true;
                    break;
                }

                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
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

                case R.id.shuffle_mode_off:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    break;

                case R.id.shuffle_mode_on:
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    break;

                // The scroll row is saved before expandPlaylist rebuilds the list, so
                // refreshAdapter can return to it afterwards.
                case R.id.refresh:
                    savePlaylistPosition();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Share text prefers what the service is playing: its now-playing text unless it
                // equals no_track, plus the URI when the item is a URL. Next comes the playlist's
                // current item, and last the app name. For example, now-playing "Song" on a URL
                // item gives listening_to("Song"), a space, then the URI.
                case R.id.share: {
                    String shareText = "";

                    if (audioService != null && audioService.isActive()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 &&
                                !title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }

                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AppInfo.getAppName(this, iconResId));
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(sendIntent);

                    handled = true;
                    break;
                }

                // The stop request goes to the service whatever playlist it holds; the item counts
                // as handled even without a connection.
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    handled = true;
                    break;

                default:
                    break;
            }

            return handled || super.onOptionsItemSelected(item);
        }

    /**
     * True only when both exist and the service holds this playlist. Service broadcasts, the skip
     * buttons and updateControls use it to decide whether they concern this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each entry carries the row position as its item id and the action as its group id, which
     * onContextItemSelected switches on; group 6 is the details entry. An invalid position adds
     * nothing, and a null item at a valid position still gets the sound and share entries under a
     * generic header.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Create the Context Menu
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                        position,
                        0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, because setAsRingtone refuses
            // ringtones without one.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1,  // RINGTONE
                        position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2,  // NOTIFICATION_SOUND
                        position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3,  // ALARM_SOUND
                        position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4,  // SHARE
                        position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 goes straight to super, so only entries built with a position are handled here.
     * Groups 1 to 3 set a sound, first checking write-settings access; the other groups share,
     * show details, cache, play or delete the row's item. Unknown groups go to super, and
     * everything else reports handled.
     */
    @Override
        public boolean onContextItemSelected(MenuItem item) {
            int position = item.getItemId();
            if (position == -1) {
                return super.onContextItemSelected(item);
            }

            switch (item.getGroupId()) {
                case 1:  // RINGTONE
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:  // NOTIFICATION_SOUND
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:  // ALARM_SOUND
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // Sharing a row uses buildShareText for that item, with toasts for a missing item
                // or playlist instead of an intent.
                case 4:  // SHARE
                    if (shareAllowed) {
                        Intent intent = null;

                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildShareText(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, iconResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:  // DETAILS
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingItem must be set before showDialog, because showDialog
                            // prepares the dialog synchronously and onPrepareDialog(3) reads it to
                            // choose the lookup.
                            pendingItem = audioItem;
                            showDialog(3);  // Does the work on prepare dialog
                        }
                    }
                    break;

                // Builds a PendingIntent that starts playback of this row through AudioService
                // with player type 3, the playlist id, the manager's action prefix, the title if
                // any, and a nested PendingIntent that loads the playlist file. It goes to the
                // cache service along with the download. Each PendingIntent takes a fresh request
                // code from IdGenerator so it is not merged with an earlier one built from an
                // equal intent.
                case 11:  // DOWNLOAD_AND_PLAY
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            Playlist templatePlaylist = this.playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
                            if (templatePlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID", templatePlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX", Radio264574_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TITLE", title);
                            }

                            Intent playlistIntent = Radio264574_PlaylistManager.createLoadIntent(this, "Radio264574_playlist.json");
                            playIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound, the call is made directly.
                                // Otherwise a DOWNLOAD intent carries the same URI, autoplay true
                                // and the same PendingIntent to start it.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Same download path without autoplay; live streams and items that are not
                // downloadable are skipped.
                case 12:  // CACHE
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent fallback.
                case 13:  // STOP_CACHING
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:  // PLAY_THIS_TRACK
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Cueing runs the same playTrack path as playing, so the track starts playing.
                case 15:  // CUE_THIS_TRACK
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pausing applies only when the row is the current track of the playlist the
                // service holds; other rows are ignored.
                case 16:  // PAUSE_THIS_TRACK
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:  // STOP_THIS_TRACK
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setUseCache(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the current track, the service seeks to 0 and the cached progress is reset.
                // For any other row only the cached progress is reset, which needs the cache
                // service. Rows are repainted only when something was reset.
                case 18:  // STARTOVER_THIS_TRACK
                    if (audioService != null && playlist != null) {
                        boolean result;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            result = true;
                            audioService.playerType = 3;
                            audioService.setUseCache(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                        }
                        else {
                            if (audioCacheService != null) {
                                result = true;
                                audioCacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            else {
                                result = false;
                            }
                        }

                        if (result) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the row's cached copy, directly when bound or through a DELETE intent
                // otherwise.
                case 19:  // DELETE
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", audioItem.uri);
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

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the sound is set
     * at once and the pending pair cleared. If not, the system prompt is shown, preceded by an
     * explanation dialog when the platform advises one. The sound type doubles as the request
     * code, so onRequestPermissionsResult knows which sound to set; for example, an alarm request
     * uses code 3.
     */
    private void setAsSoundWithPermission(int soundType, int position) {
        this.pendingPermissionType = soundType;
        this.pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously. After the user
                // sees the explanation, request the permission.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is returned in the callback's
                                        // requestCode argument
                                        ActivityCompat.requestPermissions(Radio264574.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the explanation drops the pending request, so
                                        // a later grant from elsewhere does nothing.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);  // this is returned in the callback's requestCode argument
            }
        }
        else {
            // Maps the menu's sound types to RingtoneManager constants: 1 ringtone, 2
            // notification, 3 alarm. Other values set nothing but still clear the pending pair.
            switch (soundType) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons use the same listener, which switches on the button that was pressed.
     * Dismissing the dialog without a button, such as with back, goes to onCancel.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener onOK,
            DialogInterface.OnCancelListener onCancel
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOK)
                .setNegativeButton(android.R.string.cancel, onOK)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the sound types from setAsSoundWithPermission. A grant sets that
     * sound for the remembered track; a denial, or an empty result from an interrupted prompt,
     * does nothing. The pending pair is cleared in every case, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (requestCode) {
                        case 1:
                            setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                            break;

                        case 2:
                            setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                            break;

                        case 3:
                            setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * OK opens the system page for this package's write-settings access with request code 50.
     * onActivityResult then checks the outcome and resumes the request held in the pending pair.
     */
    private void requestWriteSettingsPermission(int soundType, int position) {
        pendingPermissionType = soundType;
        pendingPermissionTrack = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev483435.app1047550"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * From API 23 (Android 6.0), changing system settings needs a per-app grant, which
     * Settings.System.canWrite reports. Earlier versions need no such grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean allowed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        else {
            allowed = true;
        }
        return allowed;
    }

    /**
     * Clears the pending lookup, then on the main thread fills the track-info fields from the item
     * and the shoutcast details and replaces dialog 3 with dialog 2. Artist, album and year are
     * always blank on this path, and the scroll offset restarts at 0. Live streams and the
     * asset-failure fallback both end here.
     */
    void showTrackInfo(
            final AudioItem item,
            final ShoutcastInfo info
    ) {
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Details count only when they are non-null and not the shared empty instance,
                    // compared by identity. For example, song title "X" on item "Radio" gives
                    // "Radio", two line separators, then "X".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online. Listener,
                        // peak, maximum and bitrate lines follow, each separated by the platform
                        // line separator.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + crlf
                                +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf
                                +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf
                                +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + crlf
                                +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);  // Does the work on prepare dialog
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from the last URI whose shoutcast lookup came back
     * empty. For example, after an empty result for U, a second details request for U skips the
     * network and shows the item alone.
     */
    private boolean isNewBadHtml(String new7Html) {
        boolean isNewHTML = false;
        if (new7Html != null && !new7Html.equals(lastBadHtml)) {
            isNewHTML = true;
        }
        return isNewHTML;
    }

    /**
     * Dialog 2 is the track-info sheet built around trackInfoView; OK or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops a running
     * lookup. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // The cancel handler acts only on a running task. With none, the dialog is
                        // simply dismissed and pendingItem stays set.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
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
     * Runs each time a dialog is shown. For 2 it copies the trackInfo fields into the view,
     * showing the title or a no-title text and hiding each optional section whose text is null or
     * empty. For 3 it starts the lookup for pendingItem; with no item, dialog 3 is removed through
     * a posted runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // With showingTrackInfo false the view is left as it was last filled.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleTextView.setText(trackInfoTitle);
                            }
                            else {
                                titleTextView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // The artist, album, year, shoutcast and description sections follow one
                        // pattern: a non-empty value shows the heading, the divider line and the
                        // text, and anything else hides all three.
                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }

                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }

                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }

                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }

                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }

                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }

                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }

                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }

                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // The saved scroll offset is applied only when a description is
                                // present. The scroll is posted, so it runs after this prepare
                                // call once the new text is in the view.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }

                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            // Initialize track info progress dialog
            case 3: {
                // Live streams query shoutcast details through StreamInfoTask unless their URI
                // last came back empty. Other items read tag metadata, from the asset's file
                // descriptor for bundled assets or from the URI otherwise. The task is stored in
                // pendingTask so cancelling dialog 3 can stop it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.PlayerListener listener = new StreamInfoTask.PlayerListener() {
                                public void onShoutcastInfo(final ShoutcastInfo info) {
                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // An empty result records the URI, so the next
                                                // details request for it skips the lookup and shows
                                                // the item alone.
                                                if (info == null || info == ShoutcastInfo.empty()) {
                                                    lastBadHtml = item.uri;
                                                }
                                                showTrackInfo(item, info);
                                            }
                                        });
                                    }
                                }
                                public void onError(String url, int code) { }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoCallback listener;
                        listener = new TrackInfoCallback() {
                            public void onTrackInfo(final TrackInfo metadata) {
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The lookup is finished, so the pending state is
                                            // cleared before the progress dialog is removed and
                                            // the sheet is shown.
                                            pendingTask = null;
                                            pendingItem = null;
                                            removeDialog(3);
                                            if (metadata != null) {
                                                String title = metadata.title;
                                                // A non-empty tag title is appended to the item
                                                // title with " - ". For example, item "Morning" and
                                                // tag "Intro" give "Morning - Intro". An empty tag
                                                // title leaves the item title alone.
                                                if (title.length() > 0) {
                                                    title = item.title + " - " + title;
                                                    trackInfoTitle = title;
                                                }
                                                else {
                                                    title = item.title;
                                                    trackInfoTitle = title;
                                                }
                                                trackInfoAlbum = metadata.album;
                                                trackInfoArtist = metadata.artist;
                                                trackInfoDescription = item.description;
                                                trackInfoYear = metadata.year;
                                            }
                                            else {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                            }

                                            showingTrackInfo = true;
                                            showDialog(2);  // Does the work on prepare dialog
                                        }
                                    });
                                }

                            }
                        };

                        // Asset paths are relative to the playlist's folder when it has a
                        // non-empty one. For example, folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3". If the asset cannot be opened, the item is shown without
                        // metadata.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            pendingTask = assetTask;
                            try {
                                String path = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    path = assetFolder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        } else {
                            StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed in a later main-thread step instead of inside this prepare call.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);  // Not getting track info anymore
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Code 50 comes back from the write-settings page. If access is now granted and a request is
     * pending, it resumes through setAsSoundWithPermission, which may still ask for storage
     * permission; otherwise the pending request is dropped. Every result also reaches super.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        setAsSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Counts as a phone unless a TelephonyManager reports PHONE_TYPE_NONE, so a missing manager
     * still counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager tm  = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid item, an item that is not
     * a live stream, and phone support when a ringtone is wanted, and shows a toast for the first
     * failure. Then SetRingtoneService does the work from the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsRingtone(int position, int what) {
        boolean hasSDCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (hasSDCard) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(what)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean hasPhoneService = hasPhoneService();
                    if (!hasPhoneService && what == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE", what);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(what)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here, and any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int what) {
        String name;
        switch (what) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                // Bad parameter
                throw new IllegalArgumentException("Invalid type: " + what);
        }
        return name;
    }

    /**
     * Builds the title plus a parenthesised, comma-separated list of whichever of artist, album
     * and year are set, then appends the URI for URL items; without a title only the URI is used.
     * The result is always wrapped in listening_to. For example, title "Song", artist "A" and year
     * "1999" give "Song (A, 1999)".
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                shareText = title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    shareText += " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                if (audioItem.isUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Play always targets the playlist's current index, or 0 without a playlist, after handing the
     * playlist to the service; pause and stop act on whatever the service holds. Prev and next go
     * through the service only when it holds this playlist; otherwise they just move the local
     * current index and repaint. Shuffle toggles between two modes, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(startIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(startIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(startIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Without a playlist, repeat counts as OFF, so the first tap asks for ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
            }
        }
    }

    /**
     * Expands the refresh item's action view. Before the menu exists, it sets
     * startProgressWhenReady instead so onCreateOptionsMenu can show it later.
     */
    private void showRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Also clears the deferred flag, so a menu built afterwards does not show the spinner.
     */
    private void hideRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Does nothing unless the service holds this playlist. While the player is active it sets the
     * title (only if the title view has not been looked up yet) and the position, or 0:00 when the
     * position is -1. While playing, it removes any queued progressUpdater before posting one, so
     * only one update chain runs.
     */
    private void updateControls() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        boolean isPlayerActive = audioService.isActive();
        if (isPlayerActive) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int trackPosition = audioService.getPosition();
            if (trackPosition != -1) {
                setTimeText(TimeFormatter.format(trackPosition));
            } else {
                setTimeText("0:00");
            }

            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Asks the manager to load Radio264574_playlist.json with the given age limit; the outcome
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxPlaylistAge) {
        Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.action.LOAD", null, this, Radio264574_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264574_playlist.json");
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /**
     * The playlist goes through the manager's static slot before the SAVE intent is sent, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.action.SAVE", null, this, Radio264574_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264574_playlist.json");

        Radio264574_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
    /**
     * Play and pause swap visibility: pause shows only while playing and the service holds this
     * playlist, so playback from another playlist leaves play visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean areEffectivelyPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (areEffectivelyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (areEffectivelyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * One Toast is created and reused, so a new message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The last title shown, saved across recreation. The Stopped and now-playing handlers also
     * compare it with no_track to decide whether to blank the title.
     */
    private String statusText;
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Hands the loaded playlist to the service, keeping the current track where the service still plays it
    private void applyPlaylist(Playlist newPlaylist) {
        // When the service holds a playlist other than the current one, the new playlist is
        // applied only if it has the same id. Its current index is then taken from the service's
        // playlist, or found by searching for the service's item by value and then by URI. For
        // example, if the item is found at 5, index 5 becomes current. The service's playback
        // state is copied over before setPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * On connection, the service reference comes from the binder's serviceRef, the controls
     * refresh, and a paused session of this playlist starts the blink. Then screen and service
     * settle on one playlist: if the service's playlist is non-empty and has the same id, the
     * screen adopts the service's instance; if it is null or empty, the service gets the screen's.
     * The same autoplay rules as refreshAdapter follow.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            // Start the blink timer
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Radio264574.this.playlist.isSamePlaylist(playlist)) {

                        // Adopting the service's instance keeps the index and state it is playing
                        // visible in the list.
                        Radio264574.this.playlist = playlist;

                        audioService.playerType = 3;
                        audioService.setUseCache(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(Radio264574.this.playlist);
                    audioService.playerType = 3;
                    audioService.setUseCache(false);
                }

                boolean isPlayingThisList = Radio264574.this.playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingThisList;
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                else if (!autoPlayPending) {
                    return;
                }
                if (canAutoPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * After binding, the cache service is given audio_cache.dat as its current file and starts
     * loading Radio264574_cache.dat. A new PlaylistLoadTask then reconciles the rows; a reconnect
     * starts another task and replaces loadTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startLoad("Radio264574_cache.dat");
            loadTask = new PlaylistLoadTask();
            loadTask.radio = Radio264574.this;
            loadTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            actionDialogHelper = null;
        }
    };
    /**
     * LOADED and EXPANDED both adopt the manager's playlist with repeat OFF and the current
     * shuffle mode, pass it to the service, and rebind the list. Only LOADED saves it again and
     * refreshes the controls, and only EXPANDED stops the spinner. NOT_LOADED falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            boolean isPlayingThisPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist templatePlaylist;
            if ("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so the comparison uses the old playlist; a
                // service with no playlist counts as playing this one.
                isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                templatePlaylist = Radio264574_PlaylistManager.getCurrentPlaylist();
                if (templatePlaylist != null) {
                    playlist = templatePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateControls();

                    // Start the blink timer
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Could not load
                expandPlaylist();
            } else if ("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after saving
            } else if ("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getShuffleMode();
                templatePlaylist = Radio264574_PlaylistManager.getCurrentPlaylist();
                if (templatePlaylist != null) {
                    playlist = templatePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshing();
            } else if ("com.mivorio.dev483435.app1047550.Radio264574.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");
                if (errorText != null) {
                    // valueOf throws for a status name outside the enum. Only an expansion error
                    // needs action here, which is stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                    }
                }
            }
        }
    }
    /**
     * Reposts itself every 1000 ms while the service plays, on the seek bar when one is known and
     * on the time view otherwise, and the chain ends by not reposting. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setTimeText(TimeFormatter.format(trackPosition));
                    } else {
                        seekBar.setProgress(trackPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        setTimeText(TimeFormatter.format(trackPosition));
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
     * Each tick flips the time text between visible and invisible. Callers that stop the timer
     * also set the view visible, since it may stop in the hidden phase.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED updates the
     * buttons, blink, seek bar and time for the new state and then repaints the list.
     * POSITION_CHANGED moves the time display, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
     * shows the error text as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");
                intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);
                // valueOf throws when STATE is missing or names no playback state, so the sender
                // must always include it.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);

                        // Start the blink timer
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int trackPosition = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(trackPosition);
                    setTimeText(TimeFormatter.format(trackPosition));
                }
                else {
                    int trackPosition = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(trackPosition));
                }
            }
            else if ("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Real text that arrives while the service is stopped
                // becomes empty when the current title is something other than no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }
}
