/*
 * Shows a list of audio tracks defined by string-array resources and drives playback through a
 * bound AudioService, with an AudioCacheService and a playlist-manager service for loading,
 * expanding and saving the playlist. onCreate either builds a fixed playlist directly or, when the
 * track list is expandable, asks the manager service to load a saved copy or expand a new one. The
 * result comes back as a local broadcast to PlaylistManagerReceiver, which installs the playlist
 * and refreshes the RecyclerView adapter. onStart binds both services and registers three local
 * receivers, and onStop saves, unbinds and unregisters them, so each start/stop pair sets up and
 * tears down that shared state. Audio-service broadcasts drive the title, time text, play/pause
 * buttons and blinking time display. Long-press menu items start track-info lookups, ringtone
 * setting behind a permission chain, sharing and cache actions.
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

/** An activity that allows the user to pick audio tracks from a list */
public class Radio264566
		extends
			  MivorioActivity
		implements
				View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ContextMenuListener
{

	/** Background color of the player controls, taken from the toolbar swatch */
	private int toolbarColor;
	/**
	 * Starting value for the color of the player icons and texts; applyColors overwrites it with
	 * the toolbar theme's text color, or with the color passed in from onToolbarSwatchReady, and
	 * keeps it only when no toolbar theme attribute resolves.
	 */
	private int toolbarThemeColor = -536870913;
	/**
	 * Derived in applyColors by tinting toolbarThemeColor through the toolbar theme; when no theme
	 * resolves it is simply a copy of toolbarThemeColor.
	 */
	private int toolbarTextColor = -536870913;

	private static boolean defaultEnabled = true;

	/** Shared by all instances of this activity */
	private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

	/**
	 * Parent class names come from a string-array resource, so the list can change per build
	 * without touching this class.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the checker shared by every instance of this activity, passing this
		// activity and a fixed key string.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	/* -------------------------------------------------------------- */
	/* Analytics */

	/**
	 * Gets the activity title, for analytics and common menu options menu
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The same title resource is used for the toolbar in onCreate, so analytics and the
		// on-screen title stay in step.
		return this.getString(R.string.Radio264566_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		// Fixed type label; getEventPrefix lowercases the same word to build "radio_event".
		return "Radio";
	}

	/* -------------------------------------------------------------- */
	/* Layout */

	@Override
	protected void setContentView()
	{
		// The layout must contain the recycler, the music_controls stub, contentAdLayout and the
		// player views looked up by id below; the recycler is used without a null check right
		// after it is looked up in onCreate.
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		// Stored in a field because onStart registers and onStop unregisters the three receivers
		// through it; it must be set here, before the first onStart.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set activity title for title bars and task lists
		this.setToolbarTitle(R.string.Radio264566_activity_title);

		// Inflate our control panel
		{
			// The controls are inflated from a stub so the shared audio_main layout can host the
			// radio-specific control panel; the block is skipped when the stub is absent, for
			// example when it was already inflated.
			ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
			if (viewStub != null)
			{
				viewStub.setLayoutResource(R.layout.radio_controls);
				// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead
				// of taking a new one from the stub.
				viewStub.setInflatedId(-1);
				View root = viewStub.inflate();
				if (root == null)
				{
					// Hides the stub if inflation produced no root, so no empty space is left in
					// the layout.
					viewStub.setVisibility(View.GONE);
				}
			}

			// Each button is looked up only if the field is still empty, and every listener is
			// this activity, whose onClick dispatches on the view id.
			if (this.playButton == null)
			{
				this.playButton = (ImageButton)this.findViewById(R.id.play);
			}
			if (this.playButton != null)
			{
				this.playButton.setOnClickListener(this);
			}

			if (this.pauseButton == null)
			{
				this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
			}
			if (this.pauseButton != null)
			{
				this.pauseButton.setOnClickListener(this);
			}

			if (this.stopButton == null)
			{
				this.stopButton = (ImageButton)this.findViewById(R.id.stop);
			}
			if (this.stopButton != null)
			{
				this.stopButton.setOnClickListener(this);
			}
		}

		// Find and wire up our "Recycler"
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// Rows do not change the recycler's own size, so the recycler can skip a full relayout
		// when the adapter contents change.
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// themeColor uses -1 as "not yet set"; the first onCreate fills it from AppInfo, and it is
		// later passed to AppInfo.getAppName when building share text.
		if (this.themeColor == -1)
		{
			this.themeColor = AppInfo.getIconResId(this);
		}

		boolean wantTracksImmediate;
		// On re-creation the track-info state, the pending lookup item, the status text and the
		// refresh flags are read back under the same keys onSaveInstanceState writes.
		if (savedState != null)
		{
			wantTracksImmediate = savedState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = wantTracksImmediate;
			this.lastBadHtml = savedState.getString("LastBad7Html");
			this.pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
			// A lookup that was in progress when the activity was torn down counts as wanting
			// track data now, which selects the zero maximum age for loadPlaylist below.
			if (this.pendingItem != null) { wantTracksImmediate = true; }
			this.trackInfoTitle = savedState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedState.getString("TrackInfoArtist");
			this.trackInfoYear = savedState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedState.getString("StatusText");
			// Puts the last title text back on screen straight away; setTrackTitle also re-records
			// it in statusText.
			if (this.statusText != null)
			{
				this.setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			wantTracksImmediate = false;
		}

		Intent intent = this.getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// -1 means no track was requested; refreshAdapter or onServiceConnected starts the
			// given track later, once both the playlist and the service exist.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Automatic playback is wanted only on a fresh launch: a re-creation (savedState present)
		// or an opening from the notification gives false.
		this.shouldAutoPlay = (savedState == null && !fromNotification);

		// When the manager is already loading or expanding, no second request is sent; the result
		// still arrives through PlaylistManagerReceiver once onStart has registered it.
		if (!Radio264566_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The expandable check reads the track types and files arrays; an expandable list
			// needs the manager service and the refresh action, a plain one is built here
			// synchronously.
			this.playlistExpandable = Playlist.isExpandable(this,
															 R.array.Radio264566_track_types,
															 R.array.Radio264566_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				if (!this.showingTrackInfo && !wantTracksImmediate)
				{
					// 24*60*60*1000 = 86,400,000 ms, a one-day maximum age for the saved playlist;
					// when the track-info dialog is showing or wanted, 0 is passed instead.
					this.loadPlaylist(24*60*60*1000L);
				}
				else
				{
					this.loadPlaylist(0L);
				}
			}
			else
			{
				// The fixed playlist uses the same id string as expandPlaylist, and the same
				// creation, shuffle, repeat and owner settings.
				Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
				b.id = "Radio264566/radio_playlist_1047550_483435_264566";
				Playlist.PlaylistBuilder b2 = b.addTracks(this,
									  R.array.Radio264566_track_files,
									  R.array.Radio264566_track_titles,
									  R.array.Radio264566_track_descriptions,
									  R.array.Radio264566_track_types);
				b2.creationMode = Playlist.CreationMode.AUTOMATIC;
				// During onCreate both playlist and audioService are still null, so
				// getPlaylistMode falls through to SEQUENTIAL here.
				b2.shuffleMode = this.getPlaylistMode();
				b2.repeatMode = Playlist.RepeatMode.OFF;
				b2.ownerClassName = this.getClass().getName();
				this.playlist = b2.build();

				// audioService is not bound yet at this point, so refreshAdapter only creates the
				// adapter and restores the scroll position; any autoplay happens later in
				// onServiceConnected.
				this.refreshAdapter();
			}
		}
		else
		{
			if (savedState == null)
			{
				// On a fresh launch while the manager is busy, the flags still have to be computed
				// because no saved Bundle supplies them.
				this.playlistExpandable = Playlist.isExpandable(this,
																 R.array.Radio264566_track_types,
																 R.array.Radio264566_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Radio264566_PlaylistManager.isExpanding(this))
			{
				// Shows the spinner for an expansion already in progress; if the menu does not
				// exist yet, showRefreshIndicator defers it through startProgressWhenReady.
				this.showRefreshIndicator();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display disp = windowManager.getDefaultDisplay();
		if (disp != null)
		{
			this.displayRotation = disp.getRotation();
		}

		// -1 tells applyColors to take the colors from the toolbar theme, since no swatch has
		// arrived yet.
		this.applyColors(-1);
	}

	/**
	 * -1 is the sentinel for "use the theme", so a color argument of -1, which as ARGB is opaque
	 * white, is also read as that sentinel. The icons get the color through SRC_IN, which keeps
	 * each icon's shape and replaces its pixels with the flat color.
	 */
	private void applyColors(int toolbarBgColor)
	{
		if (toolbarBgColor == -1)
		{
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				Context context = ThemeUtils.createThemedContext(this, themeId);
				this.toolbarThemeColor = ThemeUtils.getTextColor(context);
			}
		}
		else
		{
			this.toolbarThemeColor = toolbarBgColor;
		}
		this.toolbarTextColor = this.toolbarThemeColor;
		// The theme is resolved again so the text color can be tinted from whichever
		// toolbarThemeColor was chosen above, whether it came from the theme or from the argument.
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			Context context = ThemeUtils.createThemedContext(this, themeId);
			this.toolbarTextColor = ThemeUtils.getTintColor(context, this.toolbarThemeColor);
		}

		// Apply to drawables with setColorFilter
		ImageView iv = (ImageView)this.findViewById(R.id.play);
		if (iv != null) iv.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		iv = (ImageView)this.findViewById(R.id.pause);
		if (iv != null) iv.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)this.findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(this.toolbarThemeColor);
		tv = (TextView)this.findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(this.toolbarThemeColor);
		iv = (ImageView)this.findViewById(R.id.stop);
		if (iv != null) iv.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
	}


	@Override
	protected boolean getHandleCustomWindowColor()
	{
		// false leaves window coloring to the base class default path.
		return false;
	}

	/** Called by the toolbar manager once a theme color swatch has been fetched. */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch was found, so the controls keep their current background and only the
		// icon and text colors are refreshed.
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;
			LinearLayout lv = (LinearLayout)this.findViewById(R.id.music_controls);
			if (lv != null)
			{
				lv.setBackgroundColor(this.toolbarColor);
			}
		}

		// textColor is passed as is, so a swatch callback without a text color (-1) makes
		// applyColors fall back to the toolbar theme.
		this.applyColors(textColor);
	}

	/**
	 * Returns the event prefix for analytics logging.
	 */
	private static String getEventPrefix()
	{
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/* ------------------------------------------------------------------------------------------ */
	/* Activity lifecycle */

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start so a player type changed in the preferences takes effect when the
		// user comes back.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Bind to audio service
		if (!this.serviceBound && !this.serviceBinding)
		{
			this.serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev483435.app1047550.audio.action.START", null, this, AudioService.class);
			// Make certain we get the right player interface
			intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes the result of bindService, so a bind that fails leaves it false and the
		// next onStart tries again.
		if (!this.cacheBound) this.cacheBound = this.bindService(new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

		// Set up to hear messages from the audio service
		if (this.audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev483435.app1047550.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev483435.app1047550.broadcast.ERROR");
			// Local broadcasts reach only receivers in this process, so only the app's own
			// services can drive these handlers.
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null)
			{
				// Register locally, for sending intents from the service
				localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev483435.app1047550.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null)
			{
				// Register locally, for sending intents from the service
				localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.Radio264566.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev483435.app1047550.Radio264566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev483435.app1047550.Radio264566.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev483435.app1047550.Radio264566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev483435.app1047550.Radio264566.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null)
			{
				// Register locally, for sending intents from the service
				localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// Make sure the play/pause buttons are in the correct state
		this.updatePlayerUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist depends on manager state: an EXPANDED status triggers a
		// fresh expansion, a SAVED status a reload with a one-day age limit, and any other status
		// does nothing.
		if (this.playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus ps = Radio264566_PlaylistManager.getStatus(this);
			if (ps == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (ps == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(24*60*60*1000L);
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

		// Saved here so the scroll position and current track survive even if the process is
		// killed after the activity leaves the foreground.
		this.savePlaybackState();

		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
		// framework retains this instance.
		this.retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
		// Uses the same ad container as onCreate, so a delayed ad fills the existing slot.
		AdManager.loadAd(this, adLayout);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when it came from the manager and no save or expansion is
		// running, so two writes of the playlist file do not overlap.
		if (this.playlistExpandable && !Radio264566_PlaylistManager.isSavingOrExpanding(this))
		{
			this.savePlaylist();
		}

		// cancel(true) stops the sync loop early, since it checks isCancelled on each track.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding when bound or when a bind is still pending. Both flags are cleared, so onStart
		// binds again.
		if (this.serviceBound || this.serviceBinding)
		{
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		// The cache connection is unbound separately because it has its own flag and can be bound
		// when the audio service is not.
		if (this.cacheBound)
		{
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}

		if (this.audioServiceReceiver != null)
		{
			// Unregister locally
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			// Unregister locally
			localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null)
		{
			// Unregister locally
			localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Nulling the cached views makes setTrackTitle and updatePlayerUi look them up again, and
		// a null trackTitleView also makes updatePlayerUi rewrite the title.
		this.trackTitleView = null;
		this.seekBar = null;

		// Leaves the time display visible and the spinner collapsed, so the next start does not
		// inherit a half-finished animation.
		this.hideRefreshIndicator();
		this.resetBlinker();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running metadata lookup so its callback does not post dialog work for an
		// activity that is going away.
		if (this.currentTask != null)
		{
			this.currentTask.cancel(true);
			this.currentTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the framework is retaining state across a configuration change; the value
		// returned is whatever the base class supplies.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle saveState)
	{
		super.onSaveInstanceState(saveState);

		// Written only when a lookup is pending; onCreate treats an absent entry as null.
		if (this.pendingItem != null)
		{
			saveState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		saveState.putString("LastBad7Html", this.lastBadHtml);

		saveState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise the last stored trackInfoScrollY is not re-saved.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View sv = this.trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				this.trackInfoScrollY = sv.getScrollY();
				saveState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		saveState.putString("TrackInfoTitle", this.trackInfoTitle);
		saveState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		saveState.putString("TrackInfoArtist", this.trackInfoArtist);
		saveState.putString("TrackInfoYear", this.trackInfoYear);
		saveState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		saveState.putString("TrackInfoDescription", this.trackInfoDescription);

		saveState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		saveState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		saveState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		saveState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle saveState)
	{
		super.onRestoreInstanceState(saveState);

	}

	/* ------------------------------------------------------------------------- */
	/* Playlist expander */

	private void expandPlaylist()
	{
		// Builds a playlist template with the id and modes but no tracks, hands it to the manager
		// through its static setter before startService, and passes the four string-array ids and
		// the save file name. Since SAVE_AFTER_EXPANDING is true, the later PLAYLIST_EXPANDED
		// handler does not save again, unlike the load path.
		Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264566.PlaylistManager.action.EXPAND",
									  null, this.getApplicationContext(), Radio264566_PlaylistManager.class);
		
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
		b.id = "Radio264566/radio_playlist_1047550_483435_264566";
		b.creationMode = Playlist.CreationMode.AUTOMATIC;
		b.shuffleMode = this.getPlaylistMode();
		b.repeatMode = Playlist.RepeatMode.OFF;
		b.ownerClassName = this.getClass().getName();
		Radio264566_PlaylistManager.setCurrentPlaylist(b.build());

		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264566_track_files);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264566_track_titles);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264566_track_descriptions);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264566_track_types);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264566_playlist.json");
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);
		
		// Starts the spinner right away, or defers it to onCreateOptionsMenu if the menu is not
		// created yet.
		this.showRefreshIndicator();
	}

	/* --------------------------------------------------------------------------------------------- */

	private void refreshAdapter()
	{
		// Can be reached from a broadcast before the recycler exists; without it there is nothing
		// to update.
		if (this.recyclerView == null) { return; }

		// The first call creates the adapter with this activity as both click and context-menu
		// listener; later calls only swap in the current playlist so the adapter and its listeners
		// are reused.
		if (this.recyclerView.getAdapter() == null)
		{
			// Specify an adapter too
			PlaylistAdapter adapter = new PlaylistAdapter(this,
														  this,
														  this,
														  this.playlist,
														  R.layout.audio_list_row_radio264566);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null) { adapter.setPlaylist(playlist); }
		}

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex is the first fully visible row stored by savePlaybackState, 0 when nothing
			// was stored.
			int listIndex = prefs.getInt("listIndex", 0);

			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		// Start the requested track if the service isn't busy with another playlist
		if (this.playlist != null && this.audioService != null)
		{
			if (this.autoPlayTrack >= 0)
			{
				boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame))
				{
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				// Make sure this doesn't trigger playback later
				this.shouldAutoPlay = false;
			}
			else if (this.shouldAutoPlay)
			{
				boolean isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSame))
				{
					this.playTrack(0);
				}

				this.shouldAutoPlay = false;
			}
		}
	}

	/* ---------------------------------------------------------------------------------------------- */
	/* Play list support */

	@Override
	public final void onItemClick(int position)
	{
		// Start playing when row is clicked
		if (position < 0) { return; }
		this.playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the playlist's current index before anything else so the list highlight follows even
	 * when the service is not available; playback itself needs a row item from the adapter and a
	 * service reference.
	 */
	private void playTrack(int index)
	{
		// Set the current item
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) { item = (AudioItem)adapter.getItem(index); }

		if (item != null)
		{
			// Ensure the playlist is loaded
			if (this.audioService != null)
			{
				// The service is given this playlist before the play intent is sent, so the track
				// index in the intent refers to this list.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				this.audioService.setUseCache(false);

				// Start the player service
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", index);
				this.startService(intent);

				// Force these to update
				this.trackTitleView = null;

				// If the service is not bound, the play intent is reused to bind, and the UI
				// refreshes from onServiceConnected; otherwise the UI is refreshed at once.
				if (!this.serviceBound)
				{
					this.serviceBinding = true;
					this.bindService(intent,
									 this.audioConnection,
									 Context.BIND_AUTO_CREATE);
				}
				else
				{
					this.updatePlayerUi();
				}
			}
		}
	}

	/* ---------------------------------------------------------------------------------------------- */
	/* Shuffling and repeating */

	/**
	 * Gets the sharedpreferences for this activity
	 */
	private SharedPreferences getPrefs()
	{
		// A named preferences file shared by name, unlike getPreferences, which is private to this
		// activity class and holds the scroll and track state.
		return this.getSharedPreferences("com.mivorio.dev483435.app1047550.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The mode is pushed to the service, this playlist and the preferences; commit writes
	 * synchronously, and a null or empty message skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null)
		{
			this.playlist.repeatMode = mode;
		}
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			this.showToast(msg);
		}
	}

	/**
	 * Both this playlist and the service's playlist are updated, since after onServiceConnected
	 * they can be different objects for the same list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String msg)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = shuffle;
		}
		if (this.audioService != null)
		{
			Playlist playlist = this.audioService.getPlaylist();
			if (playlist != null)
			{
				playlist.shuffleMode = shuffle;
			}
		}
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			this.showToast(msg);
		}
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			// Priority order: this playlist's mode, then the service's mode, then SEQUENTIAL when
			// neither exists.
			if (this.playlist != null)
			{
				mode = this.playlist.shuffleMode;
			}
			else
			{
				if (this.audioService != null)
				{
					mode = this.audioService.getShuffleMode();
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Records the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
	 * player state and current index when a playlist exists.
	 */
	private void savePlaybackState()
	{
		if (this.layoutManager != null)
		{
			int firstCompletelyVisible =
				this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisible == RecyclerView.NO_POSITION)
			{
				firstCompletelyVisible = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstCompletelyVisible);

					if (this.playlist != null)
					{
						editor.putString("playerState",
										 this.playlist.playerState.name());
						editor.putInt("currentTrack",
									   this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/* ------------------------------------------------------------------------------- */
	/* Options menu */

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing on, the share item is forced into the action bar with its icon; otherwise
		// it is removed so it does not appear in the overflow.
		if (this.shareMenuEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; if an expansion began before the
		// menu existed, its deferred spinner is started now.
		if (this.needRefreshAction)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
			{
				this.showRefreshIndicator();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Uses the base class's three-argument overload with the already inflated menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/** Handles click on an options menu item */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		int itemId = item.getItemId();
		switch (itemId)
		{
		// This screen never reports a current track here, so the item always just shows a message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding, because the replaced adapter contents
			// restore it from the stored listIndex in refreshAdapter.
			this.savePlaybackState();
			this.expandPlaylist();
			getEventPrefix();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;

		// Repeat items count as handled only when a playlist exists; otherwise the base class
		// receives the item.
		case R.id.repeat_mode_all:
			if (this.playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null)
			{
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;

		case R.id.share:
			String track_text = "";

			// While the service is active, the text is the formatted now-playing title, unless it
			// is empty or the no-track text, followed by a space and the uri when the current item
			// is a URL. With no active service, the playlist's current item is formatted instead.
			if (this.audioService != null && this.audioService.isActive())
			{
				String title = this.audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
				{
					track_text = this.getString(R.string.listening_to, title);
				}

				AudioItem track = this.audioService.getCurrentItem();
				if (track != null && track.isUrl())
				{
					if (track_text.length() > 0) { track_text += " "; }
					track_text += track.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				track_text = this.getNowPlayingText(this.playlist.getCurrentItem());
			}

			// Falls back to the app name when no track text was produced, so the share sheet never
			// gets an empty text.
			if (track_text.length() == 0)
			{
				track_text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, track_text);
			startActivity(sendIntent);
			handled = true;
			break;

		// Shuffle items return false after switching, so the base class also sees the selection.
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		// The base class is consulted only for items this switch did not handle.
		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the service's playlist is the same list as this one, according to
		// Playlist.isSamePlaylist.
		return (this.audioService != null && this.playlist != null &&
						this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	/* ---------------------------------------------------------------------------------------------- */
	/* Context menu ("long press") for entries in the list */

	/** Creates context menu for a playlist entry */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		// The menu item id carries the row index and the group id carries the action, which
		// onContextItemSelected reads back. With the flags as initialised in this class, only the
		// track-info entry (for a non-null item) and the share entry are added.
		if (this.playlist == null) { return; }
		if (!this.playlist.isValidIndex(index))
		{
			return;
		}

		AudioItem selected = this.playlist.getItem(index);

		if (selected != null)
		{
			menu.setHeaderTitle(selected.title);
			menu.add(CONTEXT_TRACK_INFO_MENU_GROUPID, index, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (this.ringtoneEnabled && this.hasTelephony())
		{
			menu.add(CONTEXT_SETASRINGTONE_MENU_GROUPID, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (this.notificationEnabled)
		{
			menu.add(CONTEXT_SETASNOTIFICATION_MENU_GROUPID, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (this.alarmEnabled)
		{
			menu.add(CONTEXT_SETASALARM_MENU_GROUPID, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (this.shareEnabled)
		{
			menu.add(CONTEXT_SHARE_MENU_GROUPID, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Handle item selection
		int index = item.getItemId();
		if (index == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
		// Only records the item and shows the progress dialog; the lookup itself is started in
		// onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
		case CONTEXT_TRACK_INFO_MENU_GROUPID:
			if (this.playlist != null)
			{
				AudioItem track = this.playlist.getItem(index);
				if (track != null)
				{
					track.type.isLiveStream();
					this.pendingItem = track;
					this.showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		case CONTEXT_SETASRINGTONE_MENU_GROUPID:
			// Setting a sound takes two steps: write-settings access first, then storage
			// permission, and only then startSetRingtone. The group id doubles as the permission
			// request code so the result handlers know which sound type was asked for.
			if (this.ringtoneEnabled)
			{
				if (this.canWriteSettings())
				{
					this.ensureStoragePermission(CONTEXT_SETASRINGTONE_MENU_GROUPID, index);
				}
				else
				{
					this.ensureWriteSettingsPermission(CONTEXT_SETASRINGTONE_MENU_GROUPID, index);
				}
			}
			break;

		case CONTEXT_SETASNOTIFICATION_MENU_GROUPID:
			if (this.notificationEnabled)
			{
				if (this.canWriteSettings())
				{
					this.ensureStoragePermission(CONTEXT_SETASNOTIFICATION_MENU_GROUPID, index);
				}
				else
				{
					this.ensureWriteSettingsPermission(CONTEXT_SETASNOTIFICATION_MENU_GROUPID, index);
				}
			}
			break;

		case CONTEXT_SETASALARM_MENU_GROUPID:
			if (this.alarmEnabled)
			{
				if (this.canWriteSettings())
				{
					this.ensureStoragePermission(CONTEXT_SETASALARM_MENU_GROUPID, index);
				}
				else
				{
					this.ensureWriteSettingsPermission(CONTEXT_SETASALARM_MENU_GROUPID, index);
				}
			}
			break;

		case CONTEXT_SHARE_MENU_GROUPID:
			if (this.shareEnabled)
			{
				// Shares the formatted text of the long-pressed track, falling back to the app
				// name, and toasts when the playlist or the item is missing.
				Intent intent = null;
				if (this.playlist != null)
				{
					AudioItem track = this.playlist.getItem(index);
					if (track != null)
					{
						String track_text = this.getNowPlayingText(track);
						if (track_text.length() == 0)
						{
							track_text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, track_text);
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

		// Downloadable non-live tracks get a play intent for the audio service that names the
		// track index, playlist id, manager prefix, title and a PendingIntent for reloading the
		// saved playlist. That intent is wrapped in a PendingIntent the cache service fires when
		// the download finishes. Each PendingIntent gets a fresh request code from IdGenerator,
		// because PendingIntents that differ only in extras would otherwise match and replace one
		// another.
		case CONTEXT_CACHE_DOWNLOAD_PLAY_GROUPID:
			if (this.playlist != null)
			{
				AudioItem track = this.playlist.getItem(index);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream())
				{
					final int PENDING_INTENT_AUTOPLAY = IdGenerator.nextId();

					// Use a PendingIntent so the cache service can start playback once downloaded
					Playlist reloadPlaylist = this.playlist;
					String reloadTitle = track.title;
					Intent reloadIntent = new Intent("com.mivorio.dev483435.app1047550.audio.action.PLAY", null, this, AudioService.class);
					reloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", index);
					reloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
					if (reloadPlaylist != null)
					{
						reloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_ID", reloadPlaylist.id);
					}
					reloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_MANAGER_PREFIX", Radio264566_PlaylistManager.getActionPrefix());
					if (reloadTitle != null && !reloadTitle.isEmpty())
					{
						reloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TITLE", reloadTitle);
					}
					Intent loadIntent = Radio264566_PlaylistManager.createLoadIntent(this, "Radio264566_playlist.json");
					reloadIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

					PendingIntent autoplayIntent = PendingIntent.getService(this, PENDING_INTENT_AUTOPLAY, reloadIntent, 0);
					if (autoplayIntent != null)
					{
						if (this.audioCacheService != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent that carries the autoplay
							// PendingIntent.
							this.audioCacheService.startDownload(track.uri, false, true, autoplayIntent);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT", autoplayIntent);
							this.startService(intent);
						}
						getEventPrefix();
						this.getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Same download path without autoplay; live streams and non-downloadable items are
		// ignored.
		case CONTEXT_CACHE_DOWNLOAD_GROUPID:
			if (this.playlist != null)
			{
				AudioItem track = this.playlist.getItem(index);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream())
				{
					if (this.audioCacheService != null)
					{
						this.audioCacheService.download(track.uri);
					}
					else
					{
						Intent intent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", track.uri);
						intent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false);
						this.startService(intent);
					}
				}
			}
			break;

		// Cancelling requires a bound cache service, since no intent path is used for it.
		case CONTEXT_CACHE_CANCEL_GROUPID:
			if (this.playlist != null && this.audioCacheService != null)
			{
				AudioItem track = this.playlist.getItem(index);
				if (track != null)
				{
					this.audioCacheService.cancelDownload(track.uri);
				}
			}
			break;

		case CONTEXT_ENQUEUE_MENU_GROUPID:
		case CONTEXT_ENQUEUE_AT_FRONT_MENU_GROUPID:
			this.playTrack(index);
			getEventPrefix();
			this.getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the long-pressed row is the current track of the list the
		// service is playing.
		case CONTEXT_PAUSE_MENU_GROUPID:
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
			{
				this.audioService.playerType = 3;
				this.audioService.setUseCache(false);
				Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			break;

		case CONTEXT_STOP_MENU_GROUPID:
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
			{
				this.audioService.playerType = 3;
				this.audioService.setUseCache(false);
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			break;

		// For the current track of the playing list the player also seeks to 0, and the cache
		// progress is reset when the cache service is bound. For any other track only the cache
		// progress is reset, which needs the bound cache service. The adapter redraws only when
		// something changed.
		case CONTEXT_RESET_PROGRESS_GROUPID:
			if (this.audioService != null && this.playlist != null)
			{
				boolean changed = false;
				boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (isCurrent && this.playlist.isCurrentIndex(index))
				{
					this.audioService.playerType = 3;
					this.audioService.setUseCache(false);
					this.audioService.seekTo(0);
					if (this.audioCacheService != null)
					{
						this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
					}
					changed = true;
				}
				else if (this.audioCacheService != null)
				{
					this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
					changed = true;
				}
				if (changed)
				{
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) { adapter.notifyDataSetChanged(); }
				}
			}
			break;

		// A bound cache service deletes the cached file directly; otherwise a DELETE intent is
		// sent with the track uri.
		case CONTEXT_CACHE_CLEAR_GROUPID:
			if (this.playlist != null)
			{
				AudioItem track = this.playlist.getItem(index);
				if (track != null)
				{
					if (this.audioCacheService != null)
					{
						this.audioCacheService.deleteCache(track.uri);
					}
					else
					{
						Intent intent = new Intent("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", track.uri);
						this.startService(intent);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every group handled above returns true even when its guard skipped the action, so the
		// base class never sees those items.
		return true;
	}

	/**
	 * The request and row are stored first because the permission dialog and the result callback
	 * arrive later. Without permission, a rationale dialog precedes the system request when
	 * Android asks for one; with permission, the sound is set at once and the pending values are
	 * cleared.
	 */
	private void ensureStoragePermission(int requestCode, int index)
	{
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionArg = index;

		boolean needRequest = ContextCompat.checkSelfPermission(this,
																 Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
		if (needRequest)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
								 new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The stored request code is passed to the system, so
							// onRequestPermissionsResult sees the same menu group id.
							ActivityCompat.requestPermissions(Radio264566.this,
															  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
															  Radio264566.this.pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Any answer other than OK clears the pending request, so a later
							// result callback has nothing to act on.
							Radio264566.this.pendingPermissionRequest = -1;
							Radio264566.this.pendingPermissionArg = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Radio264566.this.pendingPermissionRequest = -1;
						Radio264566.this.pendingPermissionArg = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
												  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												  requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
			case CONTEXT_SETASRINGTONE_MENU_GROUPID:
				this.startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_SETASNOTIFICATION_MENU_GROUPID:
				this.startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_SETASALARM_MENU_GROUPID:
				this.startSetRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			this.pendingPermissionRequest = -1;
			this.pendingPermissionArg = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onYesNo, DialogInterface.OnCancelListener onCancel)
	{
		// The same listener serves both buttons and switches on the button id it receives; a back
		// press or outside touch goes to onCancel.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onYesNo)
				.setNegativeButton(android.R.string.cancel, onYesNo)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// On a cancelled request the grant array is empty and nothing happens.
		// pendingPermissionArg is not saved in the Bundle, so it is -1 if the activity was
		// re-created while the system dialog was up. The pending values are cleared in every case,
		// including requests passed to the base class.
		switch (requestCode)
		{
		// If request is canceled, the result arrays are empty.
		case CONTEXT_SETASRINGTONE_MENU_GROUPID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				this.startSetRingtone(this.pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case CONTEXT_SETASNOTIFICATION_MENU_GROUPID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				this.startSetRingtone(this.pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case CONTEXT_SETASALARM_MENU_GROUPID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				this.startSetRingtone(this.pendingPermissionArg, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionArg = -1;
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50; onActivityResult continues with the storage step after the user returns.
	 */
	private void ensureWriteSettingsPermission(final int requestCode, int index)
	{
		this.pendingPermissionRequest = requestCode;
		this.pendingPermissionArg = index;

		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
						 new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				 switch (which)
				 {
				 case DialogInterface.BUTTON_POSITIVE:
					 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					 intent.setData(Uri.parse("package:com.mivorio.dev483435.app1047550"));
					 Radio264566.this.startActivityForResult(intent, 50);
					 break;
				 case DialogInterface.BUTTON_NEGATIVE:
				 default:
					 Radio264566.this.pendingPermissionRequest = -1;
					 Radio264566.this.pendingPermissionArg = -1;
					 break;
				 }
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				Radio264566.this.pendingPermissionRequest = -1;
				Radio264566.this.pendingPermissionArg = -1;
			}
		});
	}

	private boolean canWriteSettings()
	{
		// Before Android M, write-settings access came with the install-time permission, so it is
		// reported as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}

	/** Called from background task once info has been collected about a track */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// May be called from a task callback off the main thread, so the fields are cleared at
		// once and all dialog work is posted to the handler, which runs on the thread that built
		// the activity.
		this.currentTask = null;
		this.pendingItem = null;
		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Radio264566.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					Radio264566.this.applyTrackInfo(item, info);
					// A new lookup opens the description at the top instead of at the offset kept
					// from an earlier dialog.
					Radio264566.this.trackInfoScrollY = 0;	//	Don't start at previous location
					Radio264566.this.showingTrackInfo = true;
					Radio264566.this.showDialog(DIALOG_TRACK_INFO);
					Radio264566.this.isNewTrackHtml(item.uri);
				}
			});
		}
	}

	/**
	 * lastBadHtml holds the last stream URL whose lookup reported an error. For example, after a
	 * failed lookup of a URL, a second request for that same URL returns false and onPrepareDialog
	 * shows empty stream info without querying the server again.
	 */
	private boolean isNewTrackHtml(String uri)
	{
		// Only try to get data once
		return (uri != null && !uri.equals(this.lastBadHtml));
	}

	/** Fills in the track info fields from the item and the stream server info, if any */
	private void applyTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		// The empty singleton is compared by reference, so only a real server answer fills the
		// stream section. With an item titled "Station" and a song title "Song", the title becomes
		// "Station", a blank line, then "Song". The status block lists online or offline (by
		// status != 0), current and unique listeners, peak, maximum and bitrate, one per line.
		if (info != null && info != ShoutcastInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			}
			else
			{
				this.trackInfoTitle = item.title;
			}
			this.trackInfoShoutcast = new StringBuilder()
					.append(this.getString(info.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(this.getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(this.getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(newline)
					.append(this.getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(newline)
					.append(this.getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		// Stream lookups give no artist, album or year, so those sections are blanked and
		// onPrepareDialog hides them.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialogs are managed by id: removeDialog discards the instance, so the next showDialog
		// builds a fresh one here before onPrepareDialog runs.
		Dialog dialog = null;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true).setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override public void onClick(DialogInterface dialog, int which)
						{
							// Closing the dialog by OK or cancel clears showingTrackInfo, so a
							// later re-creation does not reopen it.
							Radio264566.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							Radio264566.this.showingTrackInfo = false;
						}
					})
					.create();
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(Radio264566.this.getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup and forgets the pending
				// item, so its result never opens the info dialog.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (Radio264566.this.currentTask != null)
						{
							Radio264566.this.currentTask.cancel(true);
							Radio264566.this.currentTask = null;
							Radio264566.this.pendingItem = null;
							Radio264566.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}  
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog, so the texts are refreshed each time; each section's heading,
		// divider and text are shown only when its text is non-empty.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			if (this.showingTrackInfo)
			{
				if (this.trackInfoView != null)
				{
					TextView info;

					info = (TextView)this.trackInfoView.findViewById(R.id.title_text);
					if (info != null)
					{
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						{
							info.setText(this.trackInfoTitle);
						}
						else
						{
							info.setText(this.getString(R.string.track_has_no_title));
						}
					}

					View jv1 = this.trackInfoView.findViewById(R.id.artist_heading);
					View jv2 = this.trackInfoView.findViewById(R.id.artist_line);
					info = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
					{
						if (jv1 != null) { jv1.setVisibility(View.VISIBLE); }
						if (jv2 != null) { jv2.setVisibility(View.VISIBLE); }
						if (info != null) { info.setText(this.trackInfoArtist); info.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (jv1 != null) { jv1.setVisibility(View.GONE); }
						if (jv2 != null) { jv2.setVisibility(View.GONE); }
						if (info != null) { info.setVisibility(View.GONE); }
					}

					jv1 = this.trackInfoView.findViewById(R.id.album_heading);
					jv2 = this.trackInfoView.findViewById(R.id.album_line);
					info = (TextView)this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
					{
						if (jv1 != null) { jv1.setVisibility(View.VISIBLE); }
						if (jv2 != null) { jv2.setVisibility(View.VISIBLE); }
						if (info != null) { info.setText(this.trackInfoAlbum); info.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (jv1 != null) { jv1.setVisibility(View.GONE); }
						if (jv2 != null) { jv2.setVisibility(View.GONE); }
						if (info != null) { info.setVisibility(View.GONE); }
					}

					jv1 = this.trackInfoView.findViewById(R.id.year_heading);
					jv2 = this.trackInfoView.findViewById(R.id.year_line);
					info = (TextView)this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
					{
						if (jv1 != null) { jv1.setVisibility(View.VISIBLE); }
						if (jv2 != null) { jv2.setVisibility(View.VISIBLE); }
						if (info != null) { info.setText(this.trackInfoYear); info.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (jv1 != null) { jv1.setVisibility(View.GONE); }
						if (jv2 != null) { jv2.setVisibility(View.GONE); }
						if (info != null) { info.setVisibility(View.GONE); }
					}

					jv1 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					jv2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
					info = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
					{
						if (jv1 != null) { jv1.setVisibility(View.VISIBLE); }
						if (jv2 != null) { jv2.setVisibility(View.VISIBLE); }
						if (info != null) { info.setText(this.trackInfoShoutcast); info.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (jv1 != null) { jv1.setVisibility(View.GONE); }
						if (jv2 != null) { jv2.setVisibility(View.GONE); }
						if (info != null) { info.setVisibility(View.GONE); }
					}

					jv1 = this.trackInfoView.findViewById(R.id.description_heading);
					jv2 = this.trackInfoView.findViewById(R.id.description_line);
					info = (TextView)this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
					{
						if (jv1 != null) { jv1.setVisibility(View.VISIBLE); }
						if (jv2 != null) { jv2.setVisibility(View.VISIBLE); }
						if (info != null)
						{
							info.setText(this.trackInfoDescription);
							info.setVisibility(View.VISIBLE);
							final ScrollView sc = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
							if (sc != null)
							{
								// Restore the previous scroll position once laid out
								sc.post(new Runnable()
								{
									@Override
									public void run()
									{
										sc.scrollTo(0, Radio264566.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (jv1 != null) { jv1.setVisibility(View.GONE); }
						if (jv2 != null) { jv2.setVisibility(View.GONE); }
						if (info != null) { info.setVisibility(View.GONE); }
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			{
				// Start getting info
				final AudioItem item = this.pendingItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// Only query the stream server for new tracks
						if (this.isNewTrackHtml(item.uri))
						{
							this.pendingItem = item;
							StreamInfoTask.PlayerListener listener = new StreamInfoTask.PlayerListener()
							{
								@Override
								public void onShoutcastInfo(ShoutcastInfo info)
								{
									Radio264566.this.showTrackInfo(item, info);
								}

								@Override
								public void onError(String url, int code)
								{
									Radio264566.this.lastBadHtml = url;
								}
							};

							StreamInfoTask task = new StreamInfoTask(listener);
							this.currentTask = task;
							task.execute(new String[] {item.uri});
						}
						else
						{
							this.showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						this.pendingItem = item;
						TrackInfoCallback listener = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								// A null result still shows the dialog, with the item title
								// standing in and the other fields blank.
								final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
								if (Radio264566.this.handler != null)
								{
									Radio264566.this.handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											Radio264566.this.currentTask = null;
											Radio264566.this.pendingItem = null;
											Radio264566.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
											Radio264566.this.trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
											Radio264566.this.trackInfoAlbum = album;
											Radio264566.this.trackInfoArtist = artist;
											Radio264566.this.trackInfoYear = year;
											Radio264566.this.trackInfoShoutcast = "";
											Radio264566.this.trackInfoDescription = item.description;
											Radio264566.this.trackInfoScrollY = 0;  //  Don't start at previous location
											Radio264566.this.showingTrackInfo = true;
											Radio264566.this.showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};

						if (item.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(listener);
							this.currentTask = task;
							try
							{
								//  Convert the filename to assets path
								String trackFile = item.uri;
								// Asset items are named relative to the playlist folder; with
								// folder "audio" and uri "a.mp3" the path opened is "audio/a.mp3",
								// and with no folder the uri is used as is.
								String dataFolder = this.playlist != null ? this.playlist.folder : null;
								if (dataFolder != null && !"".equals(dataFolder))
								{
									trackFile = dataFolder + "/" + trackFile;
								}
								AssetFileDescriptor descriptor = this.getAssets().openFd(trackFile);

								task.execute(new AssetFileDescriptor[] {descriptor});
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the dialog still appears with
								// the item's own title and description.
								e.printStackTrace();

								this.currentTask = null;
								this.pendingItem = null;
								if (this.handler != null)
								{
									this.handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											Radio264566.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
											Radio264566.this.applyTrackInfo(item, null);
											Radio264566.this.trackInfoScrollY = 0;
											Radio264566.this.showingTrackInfo = true;
											Radio264566.this.showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							StreamMetadataTask task = new StreamMetadataTask(listener);
							this.currentTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else if (this.handler != null)
				{
					// With no pending item, for example after a re-creation that restored the
					// dialog state, the info gathered earlier is shown again as it stands.
					this.handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Remove progress (dismiss won't take unless it's the topmost one)
							Radio264566.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

							// Now show track info
							Radio264566.this.showingTrackInfo = true;
							Radio264566.this.showDialog(DIALOG_TRACK_INFO);
						}
					});      
				}
			}
			break;
		}
	}

	/* ---------------------------------------------------------------------------------------------- */
	/* Handle return from the write settings screen */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code passed by ensureWriteSettingsPermission. If access is now granted
		// and the pending values are still set, the storage-permission step follows; if not, the
		// request is dropped.
		if (requestCode == 50)
		{
			if (this.canWriteSettings())
			{
				if (this.pendingPermissionRequest != -1 && this.pendingPermissionArg != -1)
				{
					// Returned from context menu
					this.ensureStoragePermission(this.pendingPermissionRequest,
												 this.pendingPermissionArg);
				}
			}
			else
			{
				this.pendingPermissionRequest = -1;
				this.pendingPermissionArg = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/* ---------------------------------------------------------------------------------------------- */
	/* Set ringtone, etc */

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only a phone type of NONE
		// reports none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Starts the ringtone service to set a track as a ringtone, etc. */
	private void startSetRingtone(int index, int ringtoneType)
	{
		// Checks run in order: external storage mounted, playlist present, index valid, not a live
		// stream, and for ringtones a telephony-capable device. Only then are the item, the
		// playlist folder and the sound type sent to SetRingtoneService; each failed check shows
		// its own toast.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (this.playlist != null)
			{
				AudioItem item = null;
				if (this.playlist.isValidIndex(index))
				{
					item = this.playlist.getItem(index);
				}

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev483435.app1047550.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are named; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE: return this.getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION: return this.getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM: return this.getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * For a titled item the optional album, artist and year are appended in brackets,
	 * comma-separated. With title "T", album "A", no artist and year "Y" the text is "T (A, Y)",
	 * and URL items get a space and the uri appended. An untitled item falls back to its uri, and
	 * a null item to "", all wrapped in the listening_to string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String title_text = "";
		if (item != null)
		{
			String track_text = item.title;
			if (track_text != null && track_text.length() > 0)
			{
				String album_text = item.album;
				String artist_text = item.artist;
				String year_text = item.year;
				boolean hasAlbum = (album_text != null && album_text.length() > 0);
				boolean hasArtist = (artist_text != null && artist_text.length() > 0);
				boolean hasYear = (year_text != null && year_text.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					track_text += " (";
					if (hasAlbum)
					{
						track_text += album_text;
						if (hasArtist)
						{
							track_text += ", " + artist_text;
						}
						if (hasYear)
						{
							track_text += ", " + year_text;
						}
					}
					else if (hasArtist)
					{
						track_text += artist_text;
						if (hasYear)
						{
							track_text += ", " + year_text;
						}
					}
					else if (hasYear)
					{
						track_text += year_text;
					}
					track_text += ")";
				}
				if (item.isUrl())
				{
					title_text = (track_text.length() > 0 ? track_text + " " : track_text) + item.uri;
				}
				else
				{
					title_text = track_text;
				}
			}
			else 
			{
				String item_text = item.uri;
				if (item_text != null && item_text.length() > 0)
				{
					title_text = item.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, title_text);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int id = view.getId();
		// Play hands the service this playlist and starts it at the playlist's current index, or 0
		// when there is no playlist.
		if (id == R.id.play)
		{
			if (this.audioService != null)
			{
				// Start playing using the playlist
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;

				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.mivorio.dev483435.app1047550.extra.TRACK_INDEX", (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
				intent.putExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 3);
				this.startService(intent);

				getEventPrefix();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this list, previous and next go to the service; otherwise
			// only the local current index moves and the list is redrawn, without starting
			// playback.
			if (this.isPlayingPlaylist())
			{
				Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			else if (this.playlist != null)
			{
				//	Just update the playlist position
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
		else if (id == R.id.next)
		{
			if (this.isPlayingPlaylist())
			{
				Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
			else if (this.playlist != null)
			{
				//	Just update the playlist position
				this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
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
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, judged by getPlaylistMode, and shows a toast
			// naming the new state.
			if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				String msg = this.getString(R.string.audio_shuffle_is_on);
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
			}
			else
			{
				String msg = this.getString(R.string.audio_shuffle_is_off);
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no playlist the
			// cycle starts from OFF.
			Playlist.RepeatMode mode = (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF);
			switch (mode)
			{
			case OFF:
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/* ------------------------------------------------------------------------------------------ */
	/* Indicator for refresh in progress */

	private void showRefreshIndicator()
	{
		// The refresh item's action view is expanded while work runs; if the menu item does not
		// exist yet, the flag makes onCreateOptionsMenu do it later.
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
		}
		else
		{
			this.startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a later menu creation does not restart the
	 * spinner.
	 */
	private void hideRefreshIndicator()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.startProgressWhenReady = false;
	}

	/* ------------------------------------------------------------------------------------------ */
	/* Player UI */

	private void updatePlayerUi()
	{
		// Acts only while the service plays this playlist. The title is rewritten only when
		// trackTitleView was reset, and a position of -1 shows "0:00". Pending updater callbacks
		// are removed before posting a new one a second later, so repeated calls do not stack
		// updaters.
		if (this.audioService != null && this.isPlayingPlaylist())
		{
			if (this.audioService.isActive())
			{
				if (this.trackTitleView == null)
				{
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				int pos = this.audioService.getPosition();
				if (pos != -1)
				{
					this.setTimeText(TimeFormatter.format(pos));
				}
				else
				{
					this.setTimeText("0:00");
				}
				// Start the progress updater
				if (this.audioService.isPlaying())
				{
					if (this.timeCurrentView != null)
					{
						this.timeCurrentView.removeCallbacks(this.progressUpdater);
						this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
					}
				}
			}
			else
			{
				this.setTimeText("0:00");
			}
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * The manager replies with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand a new list instead.
	 */
	private void loadPlaylist(long maxAgeMs)
	{
		Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264566.PlaylistManager.action.LOAD",
									  null, this, Radio264566_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264566_playlist.json");
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		this.startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static setter before the service is
	 * started, so the SAVE action finds the list to write.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev483435.app1047550.Radio264566.PlaylistManager.action.SAVE",
									  null, this, Radio264566_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.FILENAME", "Radio264566_playlist.json");
		Radio264566_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Shows either the play or the pause button
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only while the service is playing this list; in every other case play shows,
		// so exactly one of the two is visible when both views exist.
		boolean active = (playing && this.isPlayingPlaylist());

		if (this.playButton == null)
		{
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null)
		{
			if (active)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null)
		{
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null)
		{
			if (active)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One Toast instance is reused, so a quick series of messages replaces the text instead of
	 * queueing toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void setTimeText(String time)
	{
		if (this.timeCurrentView == null)
		{
			this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null)
		{
			this.timeCurrentView.setText(time);
		}
	}

	/**
	 * statusText is what onSaveInstanceState stores and what the Stopped handling compares against
	 * the no-track string.
	 */
	private void setTrackTitle(String text)
	{
		this.statusText = text;
		if (this.trackTitleView == null)
		{
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(text);
		}
	}

	/** Returns true if the cached file for the given name exists */
	private boolean isCachedFile(String uriString)
	{
		// The cache service maps the name to a file path, and only an existing file counts; a null
		// or empty name, or an unbound cache service, gives false.
		return this.audioCacheService != null && uriString != null && uriString.length() > 0
				&& new File(this.audioCacheService.getFilePath(uriString)).exists();
	}

	/** Stops the blinking of the time display and makes it visible */
	private void resetBlinker()
	{
		// After stop() the view is forced visible, since the blinker may have left it hidden.
		if (this.blinker != null && this.timeCurrentView != null)
		{
			this.blinker.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up lazily because onStop clears the field.
	 */
	private void resetProgress()
	{
		if (this.seekBar == null)
		{
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null)
		{
			this.seekBar.setProgress(0);
		}
		this.setTimeText("0:00");
	}

	/** Blinks the time display, used while paused */
	private void startBlinker()
	{
		if (this.blinker != null)
		{
			this.blinker.start();
		}
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	private static Playlist.RepeatMode getRepeatMode()
	{
		// Always OFF, so every playlist installed by PlaylistManagerReceiver starts with repeat
		// off.
		return Playlist.RepeatMode.OFF;
	}

	/** Gives the new playlist the current track and state of the playlist the service is playing */
	private void applyPlaylist(Playlist playlist)
	{
		// Carries the service's current track into a newly loaded copy of the same list. The
		// service's own index is reused when its item matches the service's current item;
		// otherwise the new list is searched for that item, then for its uri. For example, with
		// the service index at -1 and the playing item found at 5 in the new list, index 5 is
		// selected. A different list returns early without handing it to the service.
		if (this.audioService != null && playlist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.isEqualTo(this.playlist))
				{
					if (!servicePlaylist.isSamePlaylist(playlist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
					{
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null)
						{
							index = playlist.indexOf(item);
							if (index == -1)
							{
								index = playlist.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has a playlist, even when no
				// index change was needed.
				playlist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(playlist);
			this.audioService.playerType = 3;
		}
	}

	private static boolean isSeekable()
	{
		return false;
	}

	private static boolean hasTimeDisplay()
	{
		return true;
	}

	private static boolean hasNowPlayingText()
	{
		return true;
	}

	private static boolean isCachingEnabled()
	{
		// Its false value is what setUseCache receives in onServiceConnected.
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Runs on a background thread against fields of the activity, which must be assigned to
	 * activity before execute. It reconciles each track's cache record with the files on disk and
	 * with the player's state, and returns whether any record changed so onPostExecute can redraw
	 * the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Void,Boolean>
	{
		Radio264566 activity;

		/* ------------------------------------------------------------------------------------------ */
		/* AsyncTask implementation */

		@Override
		protected final Boolean doInBackground(Object... params)
		{
			boolean updated = false;
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;
			AudioCacheService audioCacheService = activity.audioCacheService;
			// Synchronize cache with playlist
			if (playlist != null && audioCacheService != null)
			{
				boolean cacheOn = CacheSettings.isCacheEnabled();
				boolean downloadOn = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null)
				{
					boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					// When the service plays another list, the empty item stands in for the
					// current track, so no row of this list is treated as current.
					AudioItem current = (isPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !this.isCancelled(); i++)
					{
						AudioItem audio = playlist.getItem(i);
						if (audio == null) { continue; }

						String uriString = audio.uri;
						boolean isCurrent = audio.isSameAs(current);

						// Only tracks the cache service reports as complete are reconciled; a
						// record flagged cached whose file is gone, or with caching off, loses its
						// flag.
						if (audioCacheService.isComplete(uriString))
						{
							CacheItem cacheItem = audioCacheService.getItem(uriString);
							if (cacheItem.cached)
							{
								// Flagged as cached but no file, so clear the flag
								if (!cacheOn || !activity.isCachedFile(cacheItem.fileName))
								{
									audioCacheService.setFlag(uriString, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Set the flag if the file exists, else reset the state
								if (!cacheOn || !activity.isCachedFile(cacheItem.fileName))
								{
									// A DOWNLOADED record becomes NONE when its file is missing or
									// caching is off, and gets the cached flag when the file
									// exists.
									audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
								}
								else
								{
									audioCacheService.setFlag(uriString, true);
								}
								updated = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads resume only with auto-download on; tracks left
							// PLAYING or STREAMING that are no longer current are marked STOPPED.
							if (downloadOn && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (audio.isDownloadable() && !audio.type.isLiveStream())
								{
									audioCacheService.download(audio.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING ||
									 cacheState == CacheItem.CacheState.STREAMING) && (!isPlaylist || !isCurrent))
							{
								// The current track is handled below
								audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						if (isPlaylist && isCurrent)
						{
							// For current track, how is it playing?
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
								}
								else
								{
									audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
								}
							}
							else
							{
								if (!audioService.isPaused())
								{
									continue;
								}
								audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
							}
							updated = true;
						}
					}
				}
				else
				{
					// Without a bound audio service only the cached-flag and file checks run,
					// because no track can be current.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !this.isCancelled(); i++)
					{
						AudioItem audio = playlist.getItem(i);
						if (audio == null) { continue; }

						String uriString = audio.uri;

						if (audioCacheService.isComplete(uriString))
						{
							CacheItem cacheItem = audioCacheService.getItem(uriString);
							if (cacheItem.cached)
							{
								// Flagged as cached but no file, so clear the flag
								if (!cacheOn || !activity.isCachedFile(cacheItem.fileName))
								{
									audioCacheService.setFlag(uriString, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// Set the flag if the file exists, else reset the state
								if (!cacheOn || !activity.isCachedFile(cacheItem.fileName))
								{
									audioCacheService.setStatus(uriString, CacheItem.CacheState.NONE);
								}
								else
								{
									audioCacheService.setFlag(uriString, true);
								}
								updated = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService cacheService = audioCacheService;
			}

			// The boxed result is unboxed in onPostExecute.
			return new Boolean(updated);
		}

		@Override
		protected final void onPostExecute(Boolean sumResult)
		{
			// A cancelled task, a false result or a missing recycler skips the redraw.
			if (!this.isCancelled() && sumResult && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/** A service connection for binding to the audio service */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iservice)
		{
			// Get a reference to the local service object
			audioService = (AudioService)((ServiceBinder)iservice).serviceRef.get();
			serviceBound = true;

			hasTimeDisplay();
			// Force this to update the first time
			updatePlayerUi();

			// Restarts the blinking time display when the service was left paused on this list.
			if (audioService != null && Radio264566.this.isPlayingPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinker();
			}

			// Ensure the playlist is loaded
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0)
				{
					// When the service already holds a non-empty copy of this list, its object
					// replaces this playlist, so the activity and the service share one instance;
					// with no or an empty service playlist, this one is given to the service.
					if (playlist.isSamePlaylist(p))
					{
						// Use the playlist the service is already playing
						playlist = p;
						audioService.playerType = 3;
						audioService.setUseCache(isCachingEnabled());
						isCachingEnabled();

						// Refresh the adapter
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(p);
						}
					}
				}
				else
				{
					// No playlist was loaded
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setUseCache(isCachingEnabled());
				}
				isCachingEnabled();

				// Start playing the selected track, as in refreshAdapter only if the service is
				// stopped, or paused on another playlist
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// Same start rule as refreshAdapter. The return after handling autoPlayTrack skips
				// the shouldAutoPlay branch, so at most one track is started per connection.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !isSame))
					{
						Radio264566.this.playTrack(Radio264566.this.autoPlayTrack);
					}
					Radio264566.this.autoPlayTrack = -1;
					// Make certain this doesn't trigger playback again
					Radio264566.this.shouldAutoPlay = false;
					return;
				}
				if (shouldAutoPlay)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !isSame))
					{
						Radio264566.this.playTrack(0);
					}
					// Make certain this doesn't trigger playback again
					Radio264566.this.shouldAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder iservice)
		{
			// Get a reference to the local service object
			audioCacheService = (AudioCacheService)((ServiceBinder)iservice).serviceRef.get();
			cacheBound = true;

			// The cache data files are named before loading, then the sync task starts with the
			// activity set before execute; onStop cancels it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.startLoad("Radio264566_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio264566.this;
			cacheTask.execute();
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Both bound state and the helper reference are dropped when the cache service goes
			// away.
			cacheBound = false;
			trackInfoHelper = null;
			isCachingEnabled();
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Don't change UI if not playing a playlist
			if (!Radio264566.this.isPlayingPlaylist()) return;
			if ("com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".equals(action))
			{
				String stateValue = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.STATE");
				intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a missing or unknown state name, so the service must
				// always send a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
				switch (state)
				{
				// Preparing shows the new title, the pause button and a zeroed position; Stopped
				// clears the progress and blanks the title unless it already shows the no-track
				// text.
				case Preparing:
					if (audioService != null)
					{
						Radio264566.this.setTrackTitle(audioService.getNowPlayingText());
					}
					Radio264566.this.updatePlayPauseButtons(true);
					Radio264566.this.resetBlinker();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					Radio264566.this.setTimeText("0:00");
					break;

				case Stopped:
					Radio264566.this.resetProgress();
					Radio264566.this.updatePlayPauseButtons(false);
					Radio264566.this.resetBlinker();
					if (Radio264566.this.statusText != null && !Radio264566.this.statusText.equals(Radio264566.this.getString(R.string.no_track)))
					{
						Radio264566.this.setTrackTitle("");
					}
					break;

				// Playing refreshes the title, time and updater through updatePlayerUi; Paused
				// shows the play button and starts the blinking time display.
				case Playing:
					isSeekable();
					hasTimeDisplay();
					Radio264566.this.updatePlayerUi();
					Radio264566.this.updatePlayPauseButtons(true);
					Radio264566.this.resetBlinker();
					break;

				case Paused:
					Radio264566.this.updatePlayPauseButtons(false);
					Radio264566.this.startBlinker();
					break;

				default:
					break;
				}

				// The list is redrawn after every state change so rows reflect the new playing
				// state.
				RecyclerView.Adapter adapter = Radio264566.this.recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
			else if ("com.mivorio.dev483435.app1047550.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Radio264566.this.seekBar != null)
				{
					// The seek position is shown as text as well as on the seek bar, and as text
					// alone when this layout has no seek bar.
					int pos = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
					Radio264566.this.seekBar.setProgress(pos);
					Radio264566.this.setTimeText(formatTime(pos));
				}
				else
				{
					hasTimeDisplay();
					int pos = intent.getIntExtra("com.mivorio.dev483435.app1047550.extra.SEEK_POSITION", 0);
					Radio264566.this.setTimeText(formatTime(pos));
				}
			}
			else if ("com.mivorio.dev483435.app1047550.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				hasNowPlayingText();
				String text = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track string. A non-empty text arriving while the
				// service is stopped is blanked, unless the title already shows the no-track text.
				if (text != null && text.length() != 0)
				{
					if (Radio264566.this.audioService != null && Radio264566.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Radio264566.this.statusText != null
							&& !Radio264566.this.statusText.equals(Radio264566.this.getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = Radio264566.this.getString(R.string.no_track);
				}
				Radio264566.this.setTrackTitle(text);        
			}
			else if ("com.mivorio.dev483435.app1047550.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text; a broadcast without a message changes nothing.
				String message = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");
				if (message != null)
				{
					Radio264566.this.setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCachingEnabled();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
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
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// isPlaylist is computed against the old playlist before the swap, and a service with
			// no playlist counts as using it. getPlaylistMode is also read before the swap, so the
			// new list keeps the current shuffle mode, while repeat is set to OFF.
			if ("com.mivorio.dev483435.app1047550.Radio264566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// See if the service is already using this playlist
				boolean isPlaylist = (Radio264566.this.audioService != null &&
									  (Radio264566.this.audioService.getPlaylist() == null ||
									   Radio264566.this.audioService.getPlaylist().isSamePlaylist(Radio264566.this.playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playbackMode = Radio264566.this.getPlaylistMode();

				Playlist playlist = Radio264566_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio264566.this.playlist = playlist;
					Radio264566.this.playlist.repeatMode = repeatMode;
					Radio264566.this.playlist.shuffleMode = playbackMode;

					// Make sure current track is correct
					Radio264566.this.applyPlaylist(Radio264566.this.playlist);

					// Refresh the adapter
					Radio264566.this.refreshAdapter();

					// The loaded list is saved back, so the modes just applied are written to the
					// playlist file.
					Radio264566.this.savePlaylist();

					if (isPlaylist)
					{
						// Update the service
						Radio264566.this.audioService.setPlaylist(Radio264566.this.playlist);
						Radio264566.this.audioService.playerType = 3;
					}

					isSeekable();
					hasTimeDisplay();
					// Make sure play/pause buttons are correct
					Radio264566.this.updatePlayerUi();
					if (Radio264566.this.audioService != null && Radio264566.this.isPlayingPlaylist() &&
						Radio264566.this.audioService.getState() == AudioService.PlaybackState.Paused)
					{
						Radio264566.this.startBlinker();
					}
					isCachingEnabled();
				}
			}
			else if ("com.mivorio.dev483435.app1047550.Radio264566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist, so build it
				Radio264566.this.expandPlaylist();
			}
			else if ("com.mivorio.dev483435.app1047550.Radio264566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// See if the service is already using this playlist
				boolean isPlaylist = (Radio264566.this.audioService != null &&
									  (Radio264566.this.audioService.getPlaylist() == null ||
									   Radio264566.this.audioService.getPlaylist().isSamePlaylist(Radio264566.this.playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playbackMode = Radio264566.this.getPlaylistMode();

				// Same installation as for a load but without a save, since the expansion request
				// already asks the manager to save; the spinner is hidden even when no playlist
				// came back.
				Playlist playlist = Radio264566_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio264566.this.playlist = playlist;
					Radio264566.this.playlist.repeatMode = repeatMode;
					Radio264566.this.playlist.shuffleMode = playbackMode;

					// Make sure current track is correct
					Radio264566.this.applyPlaylist(Radio264566.this.playlist);

					// Refresh the adapter
					Radio264566.this.refreshAdapter();

					if (isPlaylist)
					{
						// Update the service
						Radio264566.this.audioService.setPlaylist(Radio264566.this.playlist);
						Radio264566.this.audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				Radio264566.this.hideRefreshIndicator();
			}
			else if ("com.mivorio.dev483435.app1047550.Radio264566.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev483435.app1047550.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Only an expansion error hides the spinner; load and save errors return
					// without changing the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						Radio264566.this.hideRefreshIndicator();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/* -------------------------------------------------------------- */
	/* Variables */

	/** Rotation of display at last orientation change */
	private int displayRotation = -1;
	/** If set to a valid index, once the service binds this track will be started playing */
	private int autoPlayTrack = -1;
	/** Set to true if playback should start once the service is bound */
	private boolean shouldAutoPlay;
	/** True while the activity is being retained across a configuration change */
	private boolean retainingInstance;

	/** If true, this widget has no fixed playlist, and it needs to be loaded from a service */
	private boolean playlistExpandable;
	/** If true, the refresh action item will be added to the action bar */
	private boolean needRefreshAction;
	/** If the refresh indicator should be shown once the menu item exists */
	private boolean startProgressWhenReady;
	/**
	 * Set in onCreateOptionsMenu and null when the menu has no refresh item, which makes
	 * showRefreshIndicator defer the spinner.
	 */
	private MenuItem refreshItem;

	/**
	 * -1 until onCreate fills it from AppInfo; a retained value is kept.
	 */
	int themeColor = -1;

	/** Tracks the request that led up to needing permission from user */
	private int pendingPermissionRequest = -1;
	/** Tracks the parameter that led up to needing permission from user */
	private int pendingPermissionArg = -1;

	/** The playlist we're going to use */
	private Playlist playlist;
	/** The configured way to play a stream */
	private PlayerType playerType = PlayerType.STREAM;

	/** Displays status information on screen */
	private Toast toast = null;
	/**
	 * Created in the cache connection callback and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private TextView timeCurrentView;
	private SeekBar seekBar;

	/** Whether the time display is shown on the next blink */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed, so posted work runs on that thread's looper; the
	 * lookup callbacks use it to reach the main thread.
	 */
	private final Handler handler = new Handler();

	/** On-screen view to display current track title */
	private TextView trackTitleView;
	/** Last status text shown as the track title */
	private String statusText;

	/** Layout controls with per-item menus */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/** True if track info should be shown */
	boolean showingTrackInfo;
	/** The inflated view, if any */
	private View trackInfoView;
	private ActionDialogHelper trackInfoHelper;
	/**
	 * Scroll offset of the description in the track-info dialog; 0 for each new lookup, restored
	 * from the Bundle after re-creation.
	 */
	int trackInfoScrollY;
	// Info that has been retrieved for the track info
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// Track that metadata is being retrieved on
	AudioItem pendingItem;
	/**
	 * The lookup task in flight; cleared when a result arrives, when the progress dialog is
	 * cancelled, or in onDestroy.
	 */
	BackgroundTask currentTask;
	/**
	 * Written from the stream-info error callback, which can run on another thread, and read on
	 * the main thread by isNewTrackHtml.
	 */
	volatile String lastBadHtml;

	/** Service for playing audio */
	private AudioService audioService;
	/** True if binding to the service has been fired off */
	private boolean serviceBinding = false;
	/** True if the audio service has been bound */
	private boolean serviceBound = false;
	/** Service for getting and managing cached audio */
	private AudioCacheService audioCacheService;
	/** True if the audio cache service has been bound */
	private boolean cacheBound;

	/** If tracks in the list can be set as ringtones, notification sounds, etc */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Controls the share entry in the long-press menu; shareMenuEnabled controls the options-menu
	 * share item.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/** Dialog ids */
	public static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
	 */
	public static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Group ids also serve as permission request codes in ensureStoragePermission, so the three
	 * sound-setting values must stay distinct from one another.
	 */
	private static final int CONTEXT_SETASRINGTONE_MENU_GROUPID = 1;
	private static final int CONTEXT_SETASNOTIFICATION_MENU_GROUPID = 2;
	private static final int CONTEXT_SETASALARM_MENU_GROUPID = 3;
	private static final int CONTEXT_SHARE_MENU_GROUPID = 4;
	private static final int CONTEXT_TRACK_INFO_MENU_GROUPID = 6;
	private static final int CONTEXT_CACHE_DOWNLOAD_PLAY_GROUPID = 11;
	private static final int CONTEXT_CACHE_DOWNLOAD_GROUPID = 12;
	private static final int CONTEXT_CACHE_CANCEL_GROUPID = 13;
	private static final int CONTEXT_ENQUEUE_MENU_GROUPID = 14;
	private static final int CONTEXT_ENQUEUE_AT_FRONT_MENU_GROUPID = 15;
	private static final int CONTEXT_PAUSE_MENU_GROUPID = 16;
	private static final int CONTEXT_STOP_MENU_GROUPID = 17;
	private static final int CONTEXT_RESET_PROGRESS_GROUPID = 18;
	private static final int CONTEXT_CACHE_CLEAR_GROUPID = 19;

	/** Toggles the time display while blinking */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (Radio264566.this.timeCurrentView != null)
			{
				// Show/hide the time display
				if (Radio264566.this.blinkVisible)
				{
					Radio264566.this.timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					Radio264566.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});


	/**
	 * Reschedules itself one second later while the service is playing, on the seek bar when
	 * present and on the time view otherwise, and stops once playback stops; a position of -1
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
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
						setTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Schedule another update
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					hasTimeDisplay();
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(formatTime(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Schedule another update
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
