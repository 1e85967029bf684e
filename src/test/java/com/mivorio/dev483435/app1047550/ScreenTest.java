package com.mivorio.dev483435.app1047550;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import station.StationServer;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * The jobs of every screen, run as a user runs them: from the launcher, through the screen's
 * rows and menus, to the services.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() { return Host.screens(); }

	private final String screenClass;
	private final Host host = new Host();

	public ScreenTest(String screenClass) { this.screenClass = screenClass; }

	@Test
	public void launcherOpensTheScreenAndUpLeadsBack()
	{
		ActivityController<? extends Activity> screen = host.open(screenClass);
		shadowOf(screen.get()).clickMenuItem(android.R.id.home);
		assertEquals(Activity000.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void aStationAutoplaysThenARowTapPlaysAndTheButtonsPauseAndStop()
	{
		Activity screen = host.open(screenClass).get();
		AudioService player = host.service(AudioService.class);
		// A station's screen starts its list on a fresh launch; the audio screen waits for a tap.
		if (host.isStation(screen))
		{
			host.runUntil("autoplay", player::isPlaying);
			// A live stream plays on; it doesn't end and move to the next track.
			AudioItem stream = player.getCurrentItem();
			host.advance(10000);
			assertTrue(player.isPlaying());
			assertEquals(stream, player.getCurrentItem());
		}
		int track = host.indexOf(screen, AudioItem.TrackType.FILE);
		host.tapRow(screen, track);
		host.runUntil("playing", player::isPlaying);
		String title = host.rows(screen).get(track).title;
		assertEquals(title, host.text(screen, R.id.track_title));
		assertEquals(title, shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0).extras.getString("android.title"));
		// Opening the screen again leaves what plays alone.
		host.open(screenClass);
		assertEquals(title, player.getCurrentItem().title);
		screen.findViewById(R.id.pause).performClick();
		host.runUntil("paused", player::isPaused);
		// A screen without a stop button stops from its options menu.
		if (screen.findViewById(R.id.stop) != null) screen.findViewById(R.id.stop).performClick();
		else shadowOf(screen).clickMenuItem(R.id.stop);
		host.runUntil("stopped", player::isStopped);
	}

	@Test
	public void trackInfoShowsTheStationsStatisticsAndTheFilesTitle()
	{
		Activity screen = host.open(screenClass).get();
		// A list of files alone (the audio screen's) has no station to ask.
		if (host.isStation(screen))
		{
			int stream = host.indexOf(screen, AudioItem.TrackType.STREAM);
			host.selectContextItem(screen, stream, 6);
			host.runUntil("the stream's track info", () -> host.dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbit/s"));
			assertTrue(host.dialogText(R.id.title_text).startsWith(host.rows(screen).get(stream).title));
			ShadowDialog.getLatestDialog().dismiss();
			// Robolectric prepares a screen's dialog only when it first makes it, so the file's info is asked for on a new screen.
			screen = host.open(screenClass).get();
		}
		int file = host.indexOf(screen, AudioItem.TrackType.FILE);
		String title = host.rows(screen).get(file).title.replaceFirst(".* - ", "");
		// The artist comes from the file's tags.
		String uri = host.rows(screen).get(file).uri;
		String artist = Arrays.stream(StationServer.FILES).filter(tags -> uri.endsWith("/" + tags[0] + ".mp3")).findFirst().get()[2];
		host.selectContextItem(screen, file, 6);
		host.runUntil("the file's track info", () -> host.dialogText(R.id.title_text).contains(title) && host.dialogText(R.id.artist_text).equals(artist) && host.dialogText(R.id.shoutcast_text).isEmpty());
	}

	@Test
	public void shareSendsWhatPlays()
	{
		Activity screen = host.open(screenClass).get();
		AudioService player = host.play(screen);
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// A track on the web is shared with its address.
		AudioItem playing = player.getCurrentItem();
		assertEquals("Listening to " + player.getNowPlayingText() + (playing.isUrl() ? " " + playing.uri : ""), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void repeatAndShuffleAreSetAndKept()
	{
		Activity screen = host.open(screenClass).get();
		host.play(screen);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
		assertEquals("ALL_TRACKS", host.settings().getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", host.settings().getString("PLAYLIST_MODE", null));
	}

	@Test
	public void aTrackIsDownloadedPlayedOfflineAndDeleted()
	{
		Activity screen = host.open(screenClass).get();
		int file = host.indexOf(screen, AudioItem.TrackType.FILE);
		String uri = host.rows(screen).get(file).uri;
		host.runUntil("the cache", () -> AudioCacheMap.current() != null);
		host.selectContextItem(screen, file, PlaylistAdapter.GROUP_DOWNLOAD);
		host.runUntil("the download", () -> AudioCacheMap.current().isCached(uri));
		File copy = new File(AudioCacheMap.current().getFilePath(uri));
		assertTrue(copy.length() > 0);
		AudioService player = host.service(AudioService.class);
		host.selectContextItem(screen, file, PlaylistAdapter.GROUP_PLAY_DOWNLOADED);
		host.runUntil("the copy playing", () -> player.isPlaying() && uri.equals(player.getCurrentItem().uri));
		assertFalse(player.isStreaming());
		host.selectContextItem(screen, file, PlaylistAdapter.GROUP_DELETE_DOWNLOAD);
		host.runUntil("the copy deleted", () -> !copy.exists() && !AudioCacheMap.current().isCached(uri));
	}
}
