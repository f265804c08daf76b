/*
 * Holds a track's artist, album and genre as final fields, set once by the constructor.
 */
package com.app.acdcsongsalbumcollection;

/**
 * What the lookup server knows of a track.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String genre;

	TrackInfo(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
