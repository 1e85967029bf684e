package com.mivorio.dev483435.app1047550;

/**
 * What the cache knows of one track, by its address: whether a downloaded copy is kept, where,
 * what is happening to it, and where its playback was paused.
 */
public class CacheItem
{
	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	private static final CacheItem EMPTY = new CacheItem();

	public boolean cached;
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	/** Milliseconds into the track where playback was paused. */
	public int progress;

	/** The item of an address the cache does not know. */
	public static CacheItem empty() { return EMPTY; }
}
