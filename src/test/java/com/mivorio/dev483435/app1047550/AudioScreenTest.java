/*
 * Robolectric tests that open Audio608188 from the launcher through Host. They press its seek bar,
 * pause, previous, next, repeat and shuffle controls and a context menu entry, then check the
 * shared AudioService. A click takes effect only after Host.run or runUntil delivers the started
 * service intents and turns the main looper.
 */
package com.mivorio.dev483435.app1047550;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The audio screen's music controls, as a user works them from the launcher: the seek bar,
 * previous and next, repeat and shuffle, and a track kept in the app's assets.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest
{
	private static final String SCREEN = Audio608188.class.getName();
	/** How long a file plays here (Host), and a little more. */
	private static final int TRACK_MILLIS = 2000, PAST_THE_END = 2100;

	/**
	 * Fields initialise in order, so host exists before the screen opens, and player is the same
	 * cached AudioService instance that Host binds for the screen.
	 */
	private final Host host = new Host();
	private final Activity screen = host.open(SCREEN).get();
	private final AudioService player = host.service(AudioService.class);

	@Test
	public void theSeekBarShowsProgressAndSeeksAndPrevAndNextMove()
	{
		host.play(screen);
		// One second on the looper clock puts progress at 1000 or more of the 2000 ms file.
		// TimeFormatter shows 1000 ms as "0:01".
		host.advance(1000);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(TRACK_MILLIS, bar.getMax());
		assertTrue(bar.getProgress() >= 1000);
		assertEquals("0:01", host.text(screen, R.id.time_current));
		screen.findViewById(R.id.pause).performClick();
		host.runUntil("paused", player::isPaused);
		int shown = bar.getProgress();
		// DPAD_RIGHT steps the bar forward. After run, the player's position must equal the bar's
		// progress, which shows the seek reached the service.
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		host.run();
		assertTrue(bar.getProgress() > shown);
		assertEquals(bar.getProgress(), player.getPosition());

		screen.findViewById(R.id.next).performClick();
		host.runUntil("the next track", () -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 1);
		screen.findViewById(R.id.prev).performClick();
		host.runUntil("the previous track", () -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 0);
	}

	@Test
	public void repeatAndShuffleDecideWhatPlaysNextAndAreKept()
	{
		// The last row with repeat off ends playback. The first tap on the repeat indicator gives
		// repeat one, and the second gives repeat all.
		int last = host.rows(screen).size() - 1;
		assertEquals("repeat off: the list ends", -1, playToTheEnd(last));
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("repeat one: the track again", 0, playToTheEnd(0));
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("repeat all: back to the first", 0, playToTheEnd(last));

		screen.findViewById(R.id.indicator_shuffle).performClick();
		boolean outOfOrder = false;
		// This makes up to 30 presses of next. In order, next gives (before + 1) modulo the row
		// count, so with three rows index 2 goes to 0; any other index proves shuffle.
		for (int i = 0; i < 30 && !outOfOrder; i++)
		{
			int before = player.getPlaylist().getCurrentIndex();
			screen.findViewById(R.id.next).performClick();
			host.runUntil("the next track", player::isPlaying);
			outOfOrder = player.getPlaylist().getCurrentIndex() != (before + 1) % (last + 1);
		}
		assertTrue("shuffle plays out of order", outOfOrder);

		// Kept: the screen opened next builds its list with both modes.
		host.tapRow(host.open(SCREEN).get(), 0);
		host.runUntil("playing", player::isPlaying);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
	}

	@Test
	public void theTrackInTheAppsAssetsPlaysAndShowsItsInfo()
	{
		// The entry in group 6 of the asset row's menu must open a dialog whose title text equals
		// that row's title.
		int asset = host.indexOf(screen, AudioItem.TrackType.ASSET);
		host.tapRow(screen, asset);
		host.runUntil("the asset playing", player::isPlaying);
		assertTrue(player.getCurrentItem().isAsset());
		assertFalse(player.isStreaming());
		host.selectContextItem(screen, asset, 6);
		host.runUntil("the asset's track info", () -> host.dialogText(R.id.title_text).equals(host.rows(screen).get(asset).title));
	}

	/** Plays a track to its end and tells which track plays then, or -1 when playback stopped. */
	private int playToTheEnd(int track)
	{
		host.tapRow(screen, track);
		host.runUntil("playing", player::isPlaying);
		// PAST_THE_END is more than the 2000 ms a file plays under Host, so the end-of-track
		// handling has run before the state is read.
		host.advance(PAST_THE_END);
		return player.isStopped() ? -1 : player.getPlaylist().getCurrentIndex();
	}
}
