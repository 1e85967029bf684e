package com.mivorio.dev483435.app1047550;

/**
 * The outcome of a playlist manager's latest LOAD, EXPAND or SAVE, kept in its preferences.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
