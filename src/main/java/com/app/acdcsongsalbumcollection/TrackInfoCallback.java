/*
 * A one-method interface, so a lambda can receive the looked-up info.
 */
package com.app.acdcsongsalbumcollection;

/**
 * Told the info of a matched track, or null when there is none.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
