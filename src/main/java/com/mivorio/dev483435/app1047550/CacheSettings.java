package com.mivorio.dev483435.app1047550;

/**
 * How the app uses its download cache.
 */
public final class CacheSettings
{
	/** The cache file every screen makes current. */
	static final String CACHE_FILE = "audio_cache.dat";

	private CacheSettings() { }

	/** Downloads for offline play are kept. */
	public static boolean isCacheEnabled() { return true; }

	/** Downloads left queued are not restarted by the screens on their own. */
	public static boolean isAutoDownloadEnabled() { return false; }
}
