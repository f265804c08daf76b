/*
 * Makes no match a real result with null track info, which tells it apart from a failed lookup,
 * where the task yields no LookupResult at all.
 */
package com.app.acdcsongsalbumcollection;

/**
 * The answer of a track lookup: a match with its track info, or no match.
 */
final class LookupResult {
	/** The matched track's info, or null when the server has no match. */
	final TrackInfo trackInfo;

	LookupResult(TrackInfo trackInfo) {
		this.trackInfo = trackInfo;
	}

	boolean hasMatch() {
		return trackInfo != null;
	}

	/** Hands the matched track's info to the callback. */
	void fetchTrackInfo(TrackInfoCallback callback) {
		// On no match the callback receives null.
		callback.onTrackInfo(trackInfo);
	}
}
