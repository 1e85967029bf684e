/*
 * Checks ShoutcastInfo.parse on sample status pages and runs StreamInfoTask against the test
 * station's stream and against an unreachable address. fetch records each listener callback in
 * order and waits until the latest one is a ShoutcastInfo, which it returns.
 */
package com.mivorio.dev483435.app1047550;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The station's Shoutcast statistics: the status page's format, and the fetch a screen runs for a
 * live stream, with the order in which it reports a failure.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamInfoTest
{
	private final Host host = new Host();
	/**
	 * Holds error strings and ShoutcastInfo objects in the order the task reports them.
	 */
	private final List<Object> heard = new ArrayList<>();

	/**
	 * The station returned by Host.station() is shared, so the off-air switch below is undone
	 * after every test.
	 */
	@After
	public void backOnAir() { Host.station().setOnAir(true); }

	@Test
	public void theStatusPageIsReadFieldByField()
	{
		// Six numbers come first, and the title is everything after the sixth comma, so it keeps
		// its own comma.
		ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,7,100,5,128,Band - Song, Part 2</body></html>");
		assertEquals(3, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(7, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(5, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Band - Song, Part 2", info.getSongTitle());
		assertNull(ShoutcastInfo.parse("<html><body>Not a Shoutcast page</body></html>"));
		// A bitrate of "x" isn't a number, so the page is rejected.
		assertNull(ShoutcastInfo.parse("1,2,3,4,5,x,title"));
	}

	@Test
	public void theFetchReadsTheStationOnTheStreamsServer()
	{
		ShoutcastInfo info = fetch(Host.STATION + "/stream/live");
		assertEquals(1, info.status);
		assertEquals(128, info.bitrate);
		assertTrue(info.getSongTitle().contains(" - "));
		Host.station().setOnAir(false);
		assertEquals(0, fetch(Host.STATION + "/stream/live").status);
	}

	@Test
	public void aFailedFetchReportsTheStreamThenNoStatistics()
	{
		fetch("http://localhost:1/stream");
		// Port 1 can't be reached: the error comes first with code -1, then one empty
		// ShoutcastInfo.
		assertEquals(List.of("error http://localhost:1/stream -1", ShoutcastInfo.empty()), heard);
	}

	private ShoutcastInfo fetch(String url)
	{
		heard.clear();
		new StreamInfoTask(new StreamInfoTask.PlayerListener()
		{
			@Override
			public void onShoutcastInfo(ShoutcastInfo info) { heard.add(info); }

			@Override
			public void onError(String stream, int code) { heard.add("error " + stream + " " + code); }
		}).execute(url);
		// An error alone doesn't end the wait; only a trailing ShoutcastInfo does.
		host.runUntil("the statistics", () -> heard.size() > 0 && heard.get(heard.size() - 1) instanceof ShoutcastInfo);
		return (ShoutcastInfo) heard.get(heard.size() - 1);
	}
}
