/*
 * Parameterised Robolectric tests that run once for each screen Host.expandingScreens finds,
 * opening it from the launcher. The first test saves the list on close and edits the saved JSON.
 * It checks the edit shows on reopening, then backdates the file and expects the expanded list
 * back. The second test turns on shuffle and refreshes, and checks that the rebuilt list keeps the
 * playing track and the shuffle mode.
 */
package com.mivorio.dev483435.app1047550;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;

/**
 * The jobs of the screens whose list names a station's playlist file, which their playlist
 * manager expands and keeps: the saved list is loaded while fresh and expanded anew when stale or
 * on refresh.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandingScreenTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() { return Host.expandingScreens(); }

	private final String screenClass;
	private final Host host = new Host();

	public ExpandingScreenTest(String screenClass) { this.screenClass = screenClass; }

	@Test
	public void playlistIsSavedOnStopLoadedWhileFreshAndExpandedWhenStale() throws Exception
	{
		ActivityController<? extends Activity> screen = host.open(screenClass);
		String first = host.rows(screen.get()).get(0).title;
		File saved = host.closeAndWaitForSave(screen, screenClass);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		// Renaming the first track to "Kept" shows whether the reopened list came from the file
		// rather than a fresh expansion.
		json.getJSONArray("tracks").getJSONObject(0).put("title", "Kept");
		Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		screen = host.open(screenClass);
		assertEquals("Kept", host.rows(screen.get()).get(0).title);
		// 2 * 24 * 3600 * 1000L is 172,800,000 ms, two days. The L keeps the product in long
		// arithmetic, and a file that old must be expanded anew.
		host.closeAndWaitForSave(screen, screenClass).setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		Activity expanded = host.open(screenClass).get();
		host.runUntil("the expanded list", () -> first.equals(host.rows(expanded).get(0).title));
	}

	@Test
	public void refreshExpandsThePlaylistAgain()
	{
		Activity screen = host.open(screenClass).get();
		host.runUntil("the first save", () -> PlaylistStatus.SAVED.name().equals(host.managerStatus(screenClass)));
		AudioItem before = host.rows(screen).get(0), playing = host.play(screen).getCurrentItem();
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The new first row must be a different object that is the same track, which shows the
		// list was rebuilt rather than reused.
		host.runUntil("the list expanded anew and saved", () -> host.rows(screen).get(0) != before && PlaylistStatus.SAVED.name().equals(host.managerStatus(screenClass)));
		assertTrue(host.rows(screen).get(0).isSameAs(before));
		assertTrue("the new list goes on from the track that plays", playing.isSameAs(host.service(AudioService.class).getCurrentItem()));
		assertEquals("the new list keeps the shuffle", Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
	}
}
