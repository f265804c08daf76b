/*
 * Loading and expanding both just replace the one volatile static field, so a write on the
 * playlist service's worker thread is seen by readers on other threads.
 */
package com.app.acdcsongsalbumcollection;

/**
 * The player side of the app: the playlist service hands it each playlist that it loads or
 * expands.
 */
final class AudioService {
	/** The playlist the player was last handed. */
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
