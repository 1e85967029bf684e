/*
 * Runs the same playlist-manager checks once for each manager class name that Host.declared
 * supplies. Each run removes "_PlaylistManager" from the class name to get a screen name, which
 * then names the JSON file, the track arrays and the status Host reports. Before each test, the
 * manager's static action prefix is read by reflection, and a local broadcast receiver is
 * registered that records broadcast names in the order they arrive. Tests start EXPAND, LOAD or
 * CANCEL intents, wait for a matching status and broadcast, then compare the recorded names. The
 * playlist travels through a static setter and getter that slot finds.
 */
package com.mivorio.dev483435.app1047550;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The jobs every playlist manager does when a screen starts it: EXPAND the screen's track arrays
 * and SAVE the result, LOAD it again while fresh, report a stale or missing file, and CANCEL.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ManagerTest
{
	/**
	 * Key prefix for every intent extra; e.g. EXTRA + "FILENAME" carries the JSON file name.
	 */
	private static final String EXTRA = Host.PACKAGE + ".PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() { return Host.declared("service", "_PlaylistManager"); }

	/**
	 * screen is what Host.name returns for the class, minus "_PlaylistManager".
	 */
	private final String managerClass, screen;
	private final Host host = new Host();
	/**
	 * Broadcast names with the prefix and "broadcast." removed; tests clear it before each phase
	 * they check, since the assertions compare the whole list.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private Class<? extends Service> type;
	private String prefix;

	public ManagerTest(String managerClass)
	{
		this.managerClass = managerClass;
		screen = Host.name(managerClass).replace("_PlaylistManager", "");
	}

	@Before
	public void listen() throws Exception
	{
		type = Class.forName(managerClass).asSubclass(Service.class);
		// getActionPrefix is static, so it is invoked with a null receiver; the prefix starts
		// every action and broadcast name used below.
		prefix = (String) type.getMethod("getActionPrefix").invoke(null);
		IntentFilter filter = new IntentFilter();
		// Only these five broadcasts are recorded; any other action the manager sends never
		// reaches the list.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) filter.addAction(prefix + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) { broadcasts.add(intent.getAction().substring(prefix.length() + "broadcast.".length())); }
		}, filter);
	}

	@Test
	public void expandsSavesAndLoadsTheListWhileFresh() throws Exception
	{
		expandAndSave();
		// Expansion must be reported before the save, with nothing else in between.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		// Clearing the handed-over playlist means the getter below can only return what LOAD put
		// there, not the builder's list from expandAndSave.
		slot(true).invoke(null, (Object) null);
		// One day (86,400,000 ms) of allowed age; the file was just written, so it counts as
		// fresh.
		load(24 * 3600 * 1000L);
		waitFor(PlaylistStatus.FRESH, "PLAYLIST_LOADED");
		Playlist loaded = (Playlist) slot(false).invoke(null);
		assertNotNull(loaded);
		assertTrue(loaded.size() > 0);
	}

	@Test
	public void aMissingOrStaleFileIsNotLoaded() throws Exception
	{
		// No file has been saved yet in this test, so the load must report NOT_FOUND.
		load(24 * 3600 * 1000L);
		waitFor(PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts);
		// Dating the file two days back puts it past the one-day limit, so the next load must
		// report STALE.
		expandAndSave().setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		broadcasts.clear();
		load(24 * 3600 * 1000L);
		waitFor(PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts);
	}

	@Test
	public void cancelStopsTheRequestsThatFollow() throws Exception
	{
		expandAndSave();
		host.service(type).onStartCommand(new Intent(prefix + "action.CANCEL", null, host.app, type), 0, 1);
		broadcasts.clear();
		// Even with a max age of 0, the expected result is CANCELLED_LOADING with a single ERROR,
		// not STALE.
		load(0);
		waitFor(PlaylistStatus.CANCELLED_LOADING, "ERROR");
		assertEquals(List.of("ERROR"), broadcasts);
		// A cancelled expansion is reported once, as cancelled.
		broadcasts.clear();
		host.app.startService(expand());
		host.drain(managerClass);
		host.run();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), host.managerStatus(screen));
		assertEquals(List.of("ERROR"), broadcasts);
	}

	private File expandAndSave() throws Exception
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
		builder.id = screen + "/test";
		slot(true).invoke(null, builder.build());
		host.app.startService(expand());
		waitFor(PlaylistStatus.SAVED, "PLAYLIST_SAVED");
		return host.app.getFileStreamPath(screen + "_playlist.json");
	}

	private Intent expand()
	{
		Intent expand = new Intent(prefix + "action.EXPAND", null, host.app, type);
		// Each pair puts one extra holding the id of the array resource "<screen>_track_<suffix>".
		for (String[] array : new String[][] { { "FILES_RES_ID", "files" }, { "TITLES_RES_ID", "titles" }, { "DESCRIPTIONS_RES_ID", "descriptions" }, { "TRACK_TYPES_RES_ID", "types" } })
			expand.putExtra(EXTRA + array[0], host.app.getResources().getIdentifier(screen + "_track_" + array[1], "array", Host.PACKAGE));
		expand.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
		// Without this flag no PLAYLIST_SAVED would follow, and expandAndSave would wait for it.
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return expand;
	}

	private void load(long maxAge)
	{
		Intent load = new Intent(prefix + "action.LOAD", null, host.app, type);
		load.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		host.app.startService(load);
	}

	/** Waits for the manager's status and the broadcast that tells of it. */
	private void waitFor(PlaylistStatus status, String broadcast)
	{
		// Both the status and the broadcast must have arrived; the first argument labels the wait.
		host.runUntil(status.name(), () -> status.name().equals(host.managerStatus(screen)) && broadcasts.contains(broadcast));
	}

	/** The manager's static setter (set) or getter of the playlist it hands over. */
	private Method slot(boolean set)
	{
		// getDeclaredMethods lists private members but not inherited ones, so the method must be
		// declared on the manager itself and made accessible.
		for (Method m : type.getDeclaredMethods())
		{
			if (!Modifier.isStatic(m.getModifiers())) continue;
			// A setter takes exactly one Playlist; a getter takes nothing and returns Playlist.
			if (set ? m.getParameterCount() == 1 && m.getParameterTypes()[0] == Playlist.class : m.getParameterCount() == 0 && m.getReturnType() == Playlist.class)
			{
				m.setAccessible(true);
				return m;
			}
		}
		throw new AssertionError(managerClass + " hands over no playlist");
	}
}
