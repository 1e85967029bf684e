/*
 * Robolectric tests of AudioCacheService against the local station server. A receiver records the
 * final name of each cache broadcast. The first test downloads a file, compares its bytes with the
 * server's and requests the file again, then drops the in-memory map so a new service reads the
 * saved cache file. The second test expects both a missing file and a status page to end in ERROR.
 */
package com.mivorio.dev483435.app1047550;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The download cache against the station: a file is fetched whole and kept across service
 * instances, a cached file is not fetched again, and a missing file or a web page is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
	private static final String FILE = Host.STATION + "/files/longwave.mp3";

	private final Host host = new Host();
	private final List<String> broadcasts = new ArrayList<>();

	private AudioCacheService cache()
	{
		AudioCacheService service = host.service(AudioCacheService.class);
		service.setCurrentFile(CacheSettings.CACHE_FILE);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "SAVED", "LOADED" }) filter.addAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) { broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)); }
		}, filter);
		return service;
	}

	@Test
	public void aDownloadIsKeptWholeAndFoundByTheNextService() throws Exception
	{
		AudioCacheService service = cache();
		service.download(FILE);
		// The test waits for both broadcasts, so the file and the saved cache map are complete
		// before they are checked.
		host.runUntil("the download saved", () -> broadcasts.contains("DOWNLOADED") && broadcasts.contains("SAVED"));
		File copy = new File(service.getFilePath(FILE));
		try (InputStream in = new URL(FILE).openStream())
		{
			ByteArrayOutputStream original = new ByteArrayOutputStream();
			in.transferTo(original);
			assertArrayEquals(original.toByteArray(), Files.readAllBytes(copy.toPath()));
		}
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(FILE).state);

		// A repeat request must not fetch again. It must broadcast ALREADY_IN_CACHE and set the
		// item to READY, and because no download is running the service leaves the foreground.
		service.startDownload(FILE, false, false, null);
		host.run();
		assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
		assertEquals(CacheItem.CacheState.READY, service.getItem(FILE).state);
		assertTrue("no download runs, so the service leaves the foreground", shadowOf(service).isForegroundStopped());

		// Clearing the stored map for this cache file makes the next service read the file from
		// disk instead of sharing the map in memory.
		AudioCacheService.putCacheMap(CacheSettings.CACHE_FILE, null);
		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		next.setCurrentFile(CacheSettings.CACHE_FILE);
		host.runUntil("the cache file loaded", () -> next.isCached(FILE));
		assertEquals(copy.getPath(), next.getFilePath(FILE));
	}

	@Test
	public void aMissingFileOrAWebPageIsRefused()
	{
		AudioCacheService service = cache();
		service.download(Host.STATION + "/files/missing.mp3");
		// The status page is served successfully but is not audio, yet it must still end in ERROR
		// and stay out of the cache.
		service.download(Host.STATION + "/7.html");
		host.runUntil("both refused", () -> service.getItem(Host.STATION + "/files/missing.mp3").state == CacheItem.CacheState.ERROR
			&& service.getItem(Host.STATION + "/7.html").state == CacheItem.CacheState.ERROR);
		assertTrue(!service.isCached(Host.STATION + "/7.html"));
	}
}
