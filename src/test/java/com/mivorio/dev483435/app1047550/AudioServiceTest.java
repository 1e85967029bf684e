/*
 * Robolectric tests that drive AudioService with start intents instead of a screen. One test walks
 * a two-file list through each repeat mode by advancing the looper clock. The other saves a list
 * through Radio264559_PlaylistManager, then sends a PLAY that carries the list id and a load
 * PendingIntent, and expects the player to load the list and play the chosen track.
 */
package com.mivorio.dev483435.app1047550;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The player's rules: what plays when a track ends under each repeat mode, and a PLAY for a list
 * that its playlist manager has to load first (the download-and-play request).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String PREFIX = "com.mivorio.dev483435.app1047550.";

	private final Host host = new Host();
	private final AudioService player = host.service(AudioService.class);

	private Playlist stationFiles()
	{
		// Host makes each station file last 2000 ms, so each 2100 ms advance ends exactly one
		// track.
		String[] files = { Host.STATION + "/files/morning.mp3", Host.STATION + "/files/longwave.mp3" };
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("files", "Files").addTracks(files, new String[] { "Morning", "Long Wave" }, new String[0], new String[] { "file", "file" });
		builder.ownerClassName = Radio264559.class.getName();
		return builder.build();
	}

	private void play(int track)
	{
		// Host.run hands this intent to the single cached AudioService, and TRACK_INDEX picks the
		// track to start.
		host.app.startService(new Intent(player.getPlayAction(), null, host.app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", track));
		host.runUntil("playing", player::isPlaying);
	}

	@Test
	public void anEndedTrackIsFollowedAsTheRepeatModeSays()
	{
		Playlist list = stationFiles();
		player.setPlaylist(list);
		play(0);
		host.advance(2100);
		assertEquals("the next track", 1, list.getCurrentIndex());
		assertTrue(player.isPlaying());
		player.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		host.advance(2100);
		assertEquals("the same track again", 1, list.getCurrentIndex());
		player.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		host.advance(2100);
		assertEquals("round to the first", 0, list.getCurrentIndex());
		player.setRepeatMode(Playlist.RepeatMode.OFF);
		// Play starts from index 0 with repeat off. At 2000 ms track 1 starts, and at 4000 ms it
		// ends with nothing after it, so playback stops.
		host.advance(4200);
		assertTrue("the end of the list stops", player.isStopped());
		assertEquals(host.app.getString(R.string.no_track), player.getNowPlayingText());
	}

	@Test
	public void aPlayForAnotherListWaitsForItsManagerToLoadIt()
	{
		Playlist list = stationFiles();
		// The manager writes this list to saved.json before the load intent is built, so the PLAY
		// can name the list by its id.
		list.id = "Radio264559/saved";
		host.service(Radio264559_PlaylistManager.class);
		Radio264559_PlaylistManager.setCurrentPlaylist(list);
		host.app.startService(new Intent(PREFIX + "Radio264559.PlaylistManager.action.SAVE", null, host.app, Radio264559_PlaylistManager.class)
			.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "saved.json"));
		host.runUntil("saved", () -> host.app.getFileStreamPath("saved.json").exists());
		PendingIntent load = PendingIntent.getService(host.app, 1, Radio264559_PlaylistManager.createLoadIntent(host.app, "saved.json"), PendingIntent.FLAG_IMMUTABLE);
		host.app.startService(new Intent(player.getPlayAction(), null, host.app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", 1)
			.putExtra(PREFIX + "extra.PLAYLIST_ID", list.id).putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", load));
		host.runUntil("the loaded list playing", player::isPlaying);
		assertEquals("Long Wave", player.getCurrentItem().title);
		// The playing list must be a new object, loaded from the file, that is still the same
		// playlist with the same size.
		assertTrue(player.getPlaylist() != list && player.getPlaylist().isSamePlaylist(list) && player.getPlaylist().size() == list.size());
	}
}
