/*
 * Checks Playlist on its own: how next and previous move the cursor under each repeat and shuffle
 * mode, how lists and items are told apart, how a station's playlist entry is expanded into its
 * tracks, and how PlaylistStore saves and loads a list in the app's files directory. The list
 * helper builds file tracks that point at the test station, and the Host supplies the application
 * context that the store needs.
 */
package com.mivorio.dev483435.app1047550;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The rules the screens and the player rest on: play order under repeat and shuffle, expansion of
 * a station's M3U, and the JSON file a playlist manager keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Host host = new Host();

	private static Playlist list(int tracks)
	{
		// Three parallel arrays of length tracks; descriptions go in as an empty array, and the
		// builder accepts the shorter array.
		String[] files = new String[tracks], titles = new String[tracks], types = new String[tracks];
		for (int i = 0; i < tracks; i++)
		{
			// list(3) gives tracks whose names end in files/0.mp3, files/1.mp3 and files/2.mp3.
			files[i] = Host.STATION + "/files/" + i + ".mp3";
			titles[i] = "Track " + i;
			types[i] = "file";
		}
		// Every list from this helper gets the same two builder strings; the check at
		// isSamePlaylist expects lists of different lengths to count as the same list.
		return new Playlist.PlaylistBuilder("list", "List").addTracks(files, titles, new String[0], types).build();
	}

	@Test
	public void nextFollowsTheRepeatMode()
	{
		Playlist list = list(3);
		// Trace with 3 tracks: a MANUAL next from 2 wraps to 0, previous returns to 2, and with
		// repeatMode left unset a COMPLETED next from 2 gives -1.
		list.setCurrentIndex(2);
		list.next(Playlist.AdvanceReason.MANUAL);
		assertEquals("a manual next wraps around", 0, list.getCurrentIndex());
		list.previous();
		assertEquals(2, list.getCurrentIndex());
		list.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals("the end of the list ends playback", -1, list.getCurrentIndex());
		list.setCurrentIndex(2);
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, list.getCurrentIndex());
		// ONE_TRACK replays only after a COMPLETED advance; a MANUAL next still moves from 0 to 1.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.next(Playlist.AdvanceReason.COMPLETED);
		assertEquals("a finished track plays again", 0, list.getCurrentIndex());
		list.next(Playlist.AdvanceReason.MANUAL);
		assertEquals("a manual next moves on", 1, list.getCurrentIndex());
	}

	@Test
	public void shufflePlaysEveryTrackOnceARound()
	{
		Playlist list = list(8);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(5);
		// Starting at 5, each round of eight COMPLETED steps must visit all eight indices, so
		// shuffle rounds line up with every eighth step.
		for (int round = 0; round < 2; round++)
		{
			Set<Integer> played = new HashSet<>();
			for (int i = 0; i < 8; i++)
			{
				played.add(list.getCurrentIndex());
				list.next(Playlist.AdvanceReason.COMPLETED);
			}
			assertEquals(8, played.size());
		}
		list.repeatMode = Playlist.RepeatMode.OFF;
		List<Integer> rest = new ArrayList<>();
		while (list.getCurrentIndex() != -1)
		{
			rest.add(list.getCurrentIndex());
			list.next(Playlist.AdvanceReason.COMPLETED);
		}
		// With repeat off, the rest of the round ends at -1 after at most 8 tracks and with no
		// repeats.
		assertTrue(rest.size() <= 8 && new HashSet<>(rest).size() == rest.size());
	}

	@Test
	public void sameListAndSameTracksAreToldApart()
	{
		Playlist a = list(3), b = list(3), shorter = list(2);
		assertTrue(a.isSamePlaylist(shorter));
		assertFalse(a.isEqualTo(shorter));
		assertTrue(a.isEqualTo(b));
		// Moving only b's cursor breaks isEqualTo, so the current index is part of that
		// comparison.
		b.setCurrentIndex(1);
		assertFalse("the same tracks at another track", a.isEqualTo(b));
		// Items and URIs taken from b are found at the same positions in a, as the tracks match.
		assertEquals(1, a.indexOf(b.getItem(1)));
		assertEquals(2, a.indexOfUri(b.getUri(2)));
		assertFalse(AudioItem.areSame(a.getItem(0), AudioItem.empty()));
	}

	@Test
	public void expansionReplacesAPlaylistEntryByTheStationsTracks()
	{
		// A single entry of type "playlist" expands into 4 items: a STREAM first, then tracks
		// titled from the station's M3U.
		Playlist list = new Playlist.PlaylistBuilder("station", "Station")
			.addTracks(new String[] { Host.STATION + "/playlists/station.m3u" }, new String[] { "Station" }, new String[] { "On air" }, new String[] { "playlist" }).build();
		assertEquals(4, list.size());
		assertEquals(AudioItem.TrackType.STREAM, list.getItem(0).type);
		assertEquals("Mivorio Band - Morning Light", list.getItem(1).title);
		assertTrue(list.getItem(1).isDownloadable());
		// When the M3U can't be fetched, build returns null instead of a list.
		assertNull("a station out of reach fails the expansion",
			new Playlist.PlaylistBuilder("x", "X").addTracks(new String[] { Host.STATION + "/playlists/missing" }, new String[] { "" }, new String[] { "" }, new String[] { "playlist" }).build());
	}

	@Test
	public void theStoreKeepsTracksModesAndCursor() throws Exception
	{
		Playlist list = list(3);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.setCurrentIndex(1);
		list.description = "Evening shows";
		list.flags = 2;
		// Saves the modes, cursor, description and flags, then reloads them through a separate
		// store.
		new Playlist.PlaylistStore(list).save(host.app, "list.json");
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.load(host.app, "list.json");
		Playlist loaded = store.createPlaylist(host.app);
		assertTrue(loaded.isEqualTo(list));
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
		assertEquals("Evening shows", loaded.description);
		assertEquals(2, loaded.flags);
		// The store's lastModified is the saved file's own timestamp.
		assertEquals(host.app.getFileStreamPath("list.json").lastModified(), store.lastModified);

		// Mode 0 is MODE_PRIVATE, which overwrites list.json with text that isn't JSON.
		try (FileOutputStream out = host.app.openFileOutput("list.json", 0))
		{
			out.write("{not json".getBytes());
		}
		Playlist.PlaylistStore broken = new Playlist.PlaylistStore();
		broken.load(host.app, "list.json");
		// Bad content is reported through hasFailed, while a missing file throws instead.
		assertTrue(broken.hasFailed());
		try
		{
			new Playlist.PlaylistStore().load(host.app, "none.json");
			// Reached only when load didn't throw, which fails the test.
			throw new AssertionError("a missing file loads");
		}
		catch (FileNotFoundException expected)
		{
		}
		Playlist.PlaylistStore cancelled = new Playlist.PlaylistStore(list);
		// A store marked STOPPED writes nothing, so no cancelled.json appears.
		cancelled.state = Playlist.PlaylistStore.LoaderState.STOPPED;
		cancelled.save(host.app, "cancelled.json");
		assertFalse(host.app.getFileStreamPath("cancelled.json").exists());
	}
}
