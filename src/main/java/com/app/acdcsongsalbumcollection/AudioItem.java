/*
 * A plain holder filled once by the constructor; its package-private fields are read directly, for
 * example path by AudioplayerActivity.trackUrl.
 */
package com.app.acdcsongsalbumcollection;

/**
 * One track of a playlist.
 */
public class AudioItem {
	String title;
	/** The track's file name, which the app turns into an address with its audio-server setting. */
	String path;
	String description;
	String trackType;

	AudioItem(String title, String path, String description, String trackType) {
		this.title = title;
		this.path = path;
		this.description = description;
		this.trackType = trackType;
	}
}
