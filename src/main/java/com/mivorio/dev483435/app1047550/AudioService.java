/*
 * Holds at most one MediaPlayer: play releases the old one, builds a new one for the chosen track
 * and prepares it asynchronously, and the prepared, completion and error callbacks move playback
 * on from there. Every state change goes through setState, which mirrors it into the playlist,
 * broadcasts STATE_CHANGED and keeps the service in the foreground unless it is stopped. A track's
 * source is picked in order: a cached copy that exists on disk, then an asset under the playlist's
 * folder, else its address streamed. A PLAY for a playlist not yet held is parked until a static
 * hook delivers that list.
 */
package com.mivorio.dev483435.app1047550;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Screens bind to it to read its state and start it with the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it tells them what happens by local broadcasts
 * and shows what plays in a notification. A downloaded copy of a track is played in place of
 * the original.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Preparing spans prepareAsync to onPrepared; only Stopped means no track is loaded.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.mivorio.dev483435.app1047550.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY", ACTION_PAUSE = PREFIX + "audio.action.PAUSE", ACTION_STOP = PREFIX + "audio.action.STOP",
		ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS", ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String CHANNEL = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, which the playlist managers' statics tell about lists they load. */
	private static volatile AudioService instance;

	/** The kind of player the screen asked for (PLAYER_TYPE): 3 for a station, 0 for audio. */
	public int playerType;

	/**
	 * Created on the main thread with the service, so handOn's posts run there, the same thread
	 * onStartCommand changes the pending fields on.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * streaming is true only when the last source set was the item's address.
	 */
	private boolean useCache, streaming;
	private String nowPlayingText;
	/** A PLAY request for a playlist that is being loaded. */
	private String pendingPlaylistId;
	/**
	 * -1 tells play to use the current track, or the first.
	 */
	private int pendingTrack = -1;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// handOn drops lists while no instance is set.
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Channels exist only from API 26; below that NotificationCompat ignores the channel id.
		if (Build.VERSION.SDK_INT >= 26)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	public void onDestroy()
	{
		release();
		// Cleared only if it still points here, so a newer instance is not lost.
		if (instance == this) instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unknown action falls through and only returns START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			// The previous player type is kept when the extra is absent.
			playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
			int track = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
			// Loading happens only when both the id and the load intent are given and the held
			// list has another id; otherwise the track plays from the held list, e.g. the same id
			// with track 2 plays track 2 at once.
			if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				// Another screen's list: its manager loads it and onPlaylistLoaded plays the track.
				pendingPlaylistId = playlistId;
				pendingTrack = track;
				try
				{
					load.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					// Clears the wait so a late load under that id is not played.
					pendingPlaylistId = null;
					error(getString(R.string.error_no_playlist));
				}
			}
			else play(track);
		}
		else if (ACTION_PAUSE.equals(action)) pause();
		else if (ACTION_STOP.equals(action)) stop();
		else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action))
		{
			// With no list or an empty one, previous and next do nothing.
			if (playlist != null && playlist.size() > 0)
			{
				if (ACTION_NEXT.equals(action)) playlist.next(Playlist.AdvanceReason.MANUAL);
				else playlist.previous();
				// If the move leaves the index on a paused track, play resumes it rather than
				// restarting.
				play(playlist.getCurrentIndex());
			}
		}
		// The service is not recreated after being killed, so a parked PLAY is lost then.
		return START_NOT_STICKY;
	}

	/** A playlist manager loaded a fresh list from its file; it may be the one a PLAY waits for. */
	public static void onPlaylistLoaded(final Playlist playlist) { handOn(playlist, true); }

	/** A playlist manager expanded a list anew, so a load waited for under its id won't come. */
	public static void onPlaylistExpanded(final Playlist playlist) { handOn(playlist, false); }

	/**
	 * Matching is by id alone; loaded false only ends the wait, while loaded true also takes the
	 * list and plays the parked track.
	 */
	private static void handOn(final Playlist playlist, final boolean loaded)
	{
		final AudioService service = instance;
		if (service == null || playlist == null) return;
		service.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// A list with no id or another id is ignored, e.g. a load of "b" while waiting for
				// "a" changes nothing.
				if (playlist.id == null || !playlist.id.equals(service.pendingPlaylistId)) return;
				service.pendingPlaylistId = null;
				if (!loaded) return;
				service.setPlaylist(playlist);
				service.play(service.pendingTrack);
			}
		});
	}

	public String getPlayAction() { return ACTION_PLAY; }

	public String getPauseAction() { return ACTION_PAUSE; }

	public String getStopAction() { return ACTION_STOP; }

	public String getPreviousAction() { return ACTION_PREVIOUS; }

	public String getNextAction() { return ACTION_NEXT; }

	public Playlist getPlaylist() { return playlist; }

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Copies the current state in so the new list reflects playback at once.
		if (playlist != null) playlist.playerState = state;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null) playlist.repeatMode = mode;
	}

	/**
	 * With no list, SEQUENTIAL is reported.
	 */
	public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

	/** Whether a track starts where it was last paused, as the cache keeps it. */
	public void setUseCache(boolean useCache) { this.useCache = useCache; }

	public PlaybackState getState() { return state; }

	public boolean isPlaying() { return state == PlaybackState.Playing; }

	public boolean isPaused() { return state == PlaybackState.Paused; }

	public boolean isStopped() { return state == PlaybackState.Stopped; }

	/** True while a track is loaded: preparing, playing or paused. */
	public boolean isActive() { return state != PlaybackState.Stopped; }

	/** True while the sound comes over the network rather than from a file here. */
	public boolean isStreaming() { return streaming && isActive(); }

	/**
	 * Null once stopped, even while a list is held.
	 */
	public AudioItem getCurrentItem() { return isActive() && playlist != null ? playlist.getCurrentItem() : null; }

	/**
	 * Falls back to the no-track text after stop clears it.
	 */
	public String getNowPlayingText() { return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track); }

	/** Milliseconds into the track, or -1 when nothing is loaded. */
	public int getPosition() { return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1; }

	/** The track's length in milliseconds, or -1 when it is unknown or live. */
	public int getDuration() { return player != null && (isPlaying() || isPaused()) ? player.getDuration() : -1; }

	public void seekTo(int position)
	{
		// During Preparing or when stopped the seek is dropped and nothing is broadcast.
		if (player == null || !(isPlaying() || isPaused())) return;
		player.seekTo(position);
		Intent intent = broadcast("POSITION_CHANGED");
		intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
		broadcaster.sendBroadcast(intent);
	}

	private void play(int track)
	{
		if (playlist == null || playlist.size() == 0)
		{
			error(getString(R.string.error_no_playlist));
			return;
		}
		// -1 becomes the current index, or 0 when there is none: a current index of -1 gives
		// max(-1, 0) = 0.
		if (track == -1) track = Math.max(playlist.getCurrentIndex(), 0);
		// Resuming the paused track keeps its player and position instead of rebuilding it.
		if (isPaused() && track == playlist.getCurrentIndex())
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		AudioItem item = playlist.getItem(track);
		if (item == null)
		{
			error(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		// The old player is released before the index moves; if setup then fails, the index stays
		// on the new track.
		release();
		playlist.setCurrentIndex(track);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// onPrepared and onCompletion compare their player with this field and ignore any other.
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			AudioCacheMap cache = AudioCacheMap.current();
			// The cached flag alone is not enough: the copy must also exist on disk, else the
			// asset or the address is used.
			String local = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
			streaming = false;
			if (local != null && new File(local).exists()) player.setDataSource(local);
			else if (item.isAsset())
			{
				String folder = playlist.folder;
				// Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder uses
				// the uri as is.
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer does not need the caller's descriptor once setDataSource has
				// returned.
				fd.close();
			}
			else
			{
				player.setDataSource(item.uri);
				streaming = true;
			}
			// Returns at once; playback starts in onPrepared.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// The half-built player is released, and the exception's message is sent, or a generic
			// one when it has none.
			release();
			error(e.getMessage() != null ? e.getMessage() : getString(R.string.error_unable_to_start_audio_service));
			return;
		}
		// Text and broadcasts follow only once the source was accepted.
		nowPlayingText = item.title;
		setState(PlaybackState.Preparing);
		broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
		Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
		broadcaster.sendBroadcast(text);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (mp != player) return;
		AudioCacheMap cache = AudioCacheMap.current();
		AudioItem item = playlist.getCurrentItem();
		// Progress is read only when useCache is set; a value of 0 or less starts from the
		// beginning.
		int resumeAt = useCache && cache != null && item != null ? cache.getItem(item.uri).progress : 0;
		if (resumeAt > 0) mp.seekTo(resumeAt);
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mp != player) return;
		playlist.next(Playlist.AdvanceReason.COMPLETED);
		// An index of -1 after advancing means the list ran out.
		if (playlist.getCurrentIndex() == -1) stop();
		else play(playlist.getCurrentIndex());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		release();
		error(getString(R.string.error_playing_track, what));
		return true;
	}

	private void pause()
	{
		// Only Playing can pause; Preparing and Paused are left alone.
		if (!isPlaying()) return;
		player.pause();
		AudioCacheMap cache = AudioCacheMap.current();
		AudioItem item = playlist.getCurrentItem();
		// The saved position feeds onPrepared's seek the next time this track is prepared with
		// useCache on.
		if (useCache && cache != null && item != null) cache.setProgress(item.uri, player.getCurrentPosition());
		setState(PlaybackState.Paused);
	}

	private void stop()
	{
		release();
		nowPlayingText = null;
		setState(PlaybackState.Stopped);
	}

	private void release()
	{
		// Safe to call repeatedly; a second call finds no player.
		if (player == null) return;
		player.release();
		player = null;
	}

	private void error(String message)
	{
		// Stopping first makes STATE_CHANGED with Stopped go out before ERROR.
		stop();
		Intent intent = broadcast("ERROR");
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
		broadcaster.sendBroadcast(intent);
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null) playlist.playerState = newState;
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		broadcaster.sendBroadcast(intent);
		// Leaving the foreground removes the notification; any other state reposts it with the
		// current text.
		if (newState == PlaybackState.Stopped) stopForeground(true);
		else startForeground(NOTIFICATION_ID, notification());
	}

	private Intent broadcast(String name)
	{
		// E.g. "com.mivorio.dev483435.app1047550.broadcast.STATE_CHANGED".
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** Shows what plays; a tap opens the screen whose list it is. */
	private android.app.Notification notification()
	{
		// Only while playing is the notification marked ongoing.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle(getNowPlayingText())
			.setContentText(getString(state == PlaybackState.Paused ? R.string.paused : R.string.playing)).setOngoing(isPlaying()).setOnlyAlertOnce(true);
		if (playlist != null && playlist.ownerClassName != null)
		{
			// SINGLE_TOP reuses the screen when it is already on top; fromNotification marks where
			// the launch came from.
			Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// With request code 0 and FLAG_UPDATE_CURRENT, each new notification replaces the
			// extras of the earlier pending intent.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}
}
