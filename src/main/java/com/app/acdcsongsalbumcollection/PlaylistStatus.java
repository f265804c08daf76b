/*
 * Names each stage and outcome of loading, expanding and saving a playlist, so one stored name
 * tells which step ran last and how it ended.
 */
package com.app.acdcsongsalbumcollection;

/**
 * Status of the last playlist operation, stored by name in the playlist service's
 * SharedPreferences and carried in its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
