/*
 * Models a playlist as header fields plus an ordered list of AudioItem tracks, and moves it to and
 * from a properties file. PlaylistFileTask loads or saves that file, while PlaylistExpander builds
 * a playlist from parallel arrays. Both track their progress in a volatile LoadState, so another
 * thread can cancel and poll them. Tracks are stored under numbered keys such as 0.title and
 * 0.path, with their count under tracks, so load reads back exactly the entries that save wrote.
 */
package com.app.acdcsongsalbumcollection;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its header fields and its tracks.
 */
public class Playlist {
	String id;
	String mediaDb;
	long timestamp;
	String trackType;
	String trackMode;
	String checksum;
	final List<AudioItem> tracks = new ArrayList<>();

	Playlist(String id, String mediaDb) {
		this.id = id;
		this.mediaDb = mediaDb;
	}

	/**
	 * A file name without a separator is a file in the app's files directory.
	 */
	static File fileFor(Context context, String path) {
		// E.g. "pl.txt" resolves in the app's private files directory, while "lists/pl.txt" is
		// used as given.
		return path.indexOf(File.separatorChar) < 0 ? context.getFileStreamPath(path) : new File(path);
	}

	/**
	 * Loads a playlist from, or saves one to, a text file of properties.
	 */
	static class PlaylistFileTask {
		/**
		 * PENDING until started, RUNNING while working, then DONE, INTERRUPTED or CANCELLED.
		 */
		enum LoadState { PENDING, RUNNING, DONE, INTERRUPTED, CANCELLED }

		/** Set to CANCELLED from another thread to drop the result of a running task. */
		volatile LoadState state = LoadState.PENDING;
		/** When the file that was loaded was last written. */
		long timestamp;
		private Playlist playlist;

		PlaylistFileTask() {
		}

		PlaylistFileTask(Playlist playlist) {
			this.playlist = playlist;
		}

		void load(Context context, String path) throws IOException {
			// A task cancelled before it starts does nothing and stays CANCELLED.
			if (state == LoadState.CANCELLED) {
				return;
			}
			state = LoadState.RUNNING;
			final File file = fileFor(context, path);
			final Properties p = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			// An interrupt after reading stops the task before parsing and leaves playlist
			// unchanged.
			if (Thread.currentThread().isInterrupted()) {
				state = LoadState.INTERRUPTED;
				return;
			}
			try {
				// A missing timestamp or tracks key makes parseLong or parseInt throw
				// NumberFormatException, reported as not a playlist; other missing keys just
				// become null fields.
				final Playlist loaded = new Playlist(p.getProperty("id"), p.getProperty("mediaDb"));
				loaded.timestamp = Long.parseLong(p.getProperty("timestamp"));
				loaded.trackType = p.getProperty("trackType");
				loaded.trackMode = p.getProperty("trackMode");
				loaded.checksum = p.getProperty("checksum");
				final int count = Integer.parseInt(p.getProperty("tracks"));
				// Entries are read by index from 0 to tracks-1, and a missing entry passes nulls
				// to AudioItem rather than failing.
				for (int i = 0; i < count; i++) {
					loaded.tracks.add(new AudioItem(p.getProperty(i + ".title"), p.getProperty(i + ".path"),
							p.getProperty(i + ".description"), p.getProperty(i + ".trackType")));
				}
				// Replaced only after every track has parsed, so a failed load keeps the earlier
				// playlist.
				playlist = loaded;
			} catch (NumberFormatException e) {
				throw new IOException("Not a playlist: " + path, e);
			}
			timestamp = file.lastModified();
			// A CANCELLED set meanwhile by another thread is kept, so callers checking isCancelled
			// can ignore the loaded playlist.
			if (state == LoadState.RUNNING) {
				state = LoadState.DONE;
			}
		}

		void save(Context context, String path) throws IOException {
			// Unlike load, save ignores an earlier cancel; if writing throws, it stays RUNNING.
			state = LoadState.RUNNING;
			final Properties p = new Properties();
			// put leaves out null fields, and load reads them back as null.
			put(p, "id", playlist.id);
			put(p, "mediaDb", playlist.mediaDb);
			// timestamp and tracks are always written because load parses them as numbers.
			p.setProperty("timestamp", Long.toString(playlist.timestamp));
			put(p, "trackType", playlist.trackType);
			put(p, "trackMode", playlist.trackMode);
			put(p, "checksum", playlist.checksum);
			p.setProperty("tracks", Integer.toString(playlist.tracks.size()));
			for (int i = 0; i < playlist.tracks.size(); i++) {
				final AudioItem item = playlist.tracks.get(i);
				put(p, i + ".title", item.title);
				put(p, i + ".path", item.path);
				put(p, i + ".description", item.description);
				put(p, i + ".trackType", item.trackType);
			}
			// Overwrites any existing file; store writes the comment and a date line before the
			// entries.
			try (OutputStream out = new FileOutputStream(fileFor(context, path))) {
				p.store(out, "Playlist");
			}
			state = LoadState.DONE;
		}

		private static void put(Properties p, String key, String value) {
			if (value != null) {
				p.setProperty(key, value);
			}
		}

		/**
		 * Returns the loaded playlist or the one given to the constructor, and null if a
		 * no-argument task never finished a load. The context is not used.
		 */
		Playlist createPlaylist(Context context) {
			return playlist;
		}

		boolean isPending() {
			return state == LoadState.PENDING;
		}

		boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		boolean isInterrupted() {
			return state == LoadState.INTERRUPTED;
		}
	}

	/**
	 * Builds a new playlist from string arrays, one track an entry, with the header of its
	 * source playlist.
	 */
	static class PlaylistExpander {
		private final String id;
		private final String mediaDb;
		long sourceTimestamp;
		String sourceTrackType;
		String sourceTrackMode;
		String sourceChecksum;
		private volatile PlaylistFileTask.LoadState state = PlaylistFileTask.LoadState.PENDING;
		private Playlist playlist;

		PlaylistExpander(String id, String mediaDb) {
			this.id = id;
			this.mediaDb = mediaDb;
		}

		/**
		 * The arrays are parallel, so entry i of each becomes track i. titles, descriptions and
		 * trackTypes must be at least as long as files, or indexing them throws
		 * ArrayIndexOutOfBoundsException.
		 */
		PlaylistExpander expandPlaylist(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			if (isCancelled()) {
				return this;
			}
			state = PlaylistFileTask.LoadState.RUNNING;
			// The header comes from the source fields, which callers set before expanding.
			final Playlist expanded = new Playlist(id, mediaDb);
			expanded.timestamp = sourceTimestamp;
			expanded.trackType = sourceTrackType;
			expanded.trackMode = sourceTrackMode;
			expanded.checksum = sourceChecksum;
			for (int i = 0; i < files.length; i++) {
				// Checked before each track, so a cancel from another thread stops the loop and
				// leaves playlist as it was.
				if (isCancelled()) {
					return this;
				}
				expanded.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			// Set only when every track was added.
			playlist = expanded;
			state = PlaylistFileTask.LoadState.DONE;
			return this;
		}

		/** The expanded playlist, or null when the expansion did not finish. */
		Playlist getPlaylist() {
			return playlist;
		}

		/**
		 * Can be called from another thread because state is volatile; a running expansion sees it
		 * before its next track.
		 */
		void cancel() {
			state = PlaylistFileTask.LoadState.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistFileTask.LoadState.CANCELLED;
		}

		boolean isPending() {
			return state == PlaylistFileTask.LoadState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistFileTask.LoadState.RUNNING;
		}
	}
}
