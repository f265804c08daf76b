package com.app.acdcsongsalbumcollection;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service class to encapsulate the background playlist operations of this
 * application (loading, expanding and saving a playlist). All operations are
 * performed in a background thread and broadcast their results when done.
 * </p>
 * The status of the last operation is also stored in the SharedPreferences of
 * this service, so that it can be read with {@link #readStatus(ContextWrapper)}.
 */
public class AudioplayerPlaylistManager extends IntentService {

	/**
	 * Every ACTION_* name starts with getActionPrefix(). If that prefix changes, change these
	 * constants with it.
	 */
	private static final String ACTION_LOAD = "com.app.acdcsongsalbumcollection.Audioplayer_1614836027_bf0769a8b4.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_EXPAND = "com.app.acdcsongsalbumcollection.Audioplayer_1614836027_bf0769a8b4.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_SAVE = "com.app.acdcsongsalbumcollection.Audioplayer_1614836027_bf0769a8b4.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	private static final String ACTION_CANCEL = "com.app.acdcsongsalbumcollection.Audioplayer_1614836027_bf0769a8b4.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
	private static final String ACTION_PLAYLIST_LOADED = "com.app.acdcsongsalbumcollection.Audioplayer_1614836027_bf0769a8b4.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.app.acdcsongsalbumcollection.Audioplayer_1614836027_bf0769a8b4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	private static final String ACTION_PLAYLIST_EXPANDED = "com.app.acdcsongsalbumcollection.Audioplayer_1614836027_bf0769a8b4.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	private static final String ACTION_PLAYLIST_SAVED = "com.app.acdcsongsalbumcollection.Audioplayer_1614836027_bf0769a8b4.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	private static final String ACTION_ERROR = "com.app.acdcsongsalbumcollection.Audioplayer_1614836027_bf0769a8b4.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$

	/**
	 * Extra keys use a shorter prefix than the actions, so none of them starts with
	 * getActionPrefix().
	 */
	static final String EXTRA_FILENAME = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	private static final String EXTRA_STATUS = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	private static final String EXTRA_PLAYLIST_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	static final String EXTRA_FILES_RESID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_TITLES_RESID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_DESCRIPTIONS_RESID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_TRACK_TYPES_RESID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	static final String EXTRA_SAVE_PLAYLIST_AFTER_EXPAND = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

	/**
	 * Name of the SharedPreferences holding the status.
	 */
	private static final String PREFS_NAME = "com.app.acdcsongsalbumcollection.Audioplayer_1614836027_bf0769a8b4.PlaylistManager"; //$NON-NLS-1$
	/**
	 * The stored value is a PlaylistStatus name(), which readStatus() parses back with valueOf().
	 */
	private static final String KEY_STATUS = "STATUS"; //$NON-NLS-1$

	/**
	 * Maximum age that disables the age check of a loaded playlist.
	 */
	private static final long NO_MAX_AGE = 0L;
	/**
	 * Maximum age used when a load intent carries none (one day).
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Written on the worker thread and read by onStartCommand() and onDestroy() on the main
	 * thread, hence volatile. Holds the task of the latest load or save.
	 */
	private volatile Playlist.PlaylistFileTask loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The last-known status of this <code>PlaylistManager</code>, a cached
	 * version of whatever is stored in SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and checked by the load and expand branches once their work returns.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Latest playlist bound to this <code>PlaylistManager</code> after a successful
	 * load or expand operation. Use with caution if modifying this directly,
	 * as the instance is shared application-wide.
	 * @see #getCurrentPlaylist()
	 * @see #setCurrentPlaylist(Playlist)
	 */
	private static Playlist currentPlaylist;

	/**
	 * Constructs the <code>PlaylistManager</code>.
	 */
	public AudioplayerPlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1614836027_bf0769a8b4_PlaylistManager");
	}

	/**
	 * Creates an <code>Intent</code> to load a <code>Playlist</code> from file
	 * and broadcast it when done, without any check of its age.
	 * @param context any non-null <code>Context</code> that can be used to create
	 *  the intent with.
	 * @param path the path and file name to load.
	 * @return an <code>Intent</code> object to start this service with.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent i = new Intent(ACTION_LOAD, null, context,
			 AudioplayerPlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, path);
		// A value of 0 skips the age check. A load intent without this extra gets one day instead.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE);
		return i;
	}

	/**
	 * Reads the status information from the SharedPreferences of the
	 * <code>PlaylistManager</code> through a given existing <code>Context</code>.
	 *
	 * @param c any non-<code>null</code> Context that can be used to fetch
	 *  preferences from.
	 * @return one of the PlaylistStatus values pertaining to the status of this
	 *  PlaylistManager, as stored in its own shared preferences. If no status was
	 *  found, the UNKNOWN status is returned by default.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// A stored string that is not a PlaylistStatus constant makes valueOf() throw
			// IllegalArgumentException.
			status = PlaylistStatus
					.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the currently bound playlist.
	 * @return a reference to the bound <code>Playlist</code>, if any, or null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the common prefix used in the action and broadcast identifiers
	 * of this class.
	 * @return the common action (and broadcast) name prefix including the
	 *  trailing '.'.
	 */
	public static String getActionPrefix() {
		// Ends with '.' and matches the start of every ACTION_* constant, but of no EXTRA_* key.
		return "com.app.acdcsongsalbumcollection.Audioplayer_1614836027_bf0769a8b4.PlaylistManager."; //$NON-NLS-1$
	}

	/**
	 * Set or update the current playlist, or remove such reference altogether.
	 * @param playlist the new currently bound playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns true if the <code>PlaylistManager</code> is considered 'busy'
	 * expanding playlists.
	 * @param c the <code>Context</code> for obtaining SharedPreferences from.
	 * @return true if the status of the last known playlist-manager operation
	 *  indicated that an expand operation was still in progress, false otherwise.
	 */
	static boolean isExpanding(ContextWrapper c) {
		// Reads only the stored status, so it reports what the last setStatus() wrote, not whether
		// the service is alive.
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the <code>PlaylistManager</code> is considered 'busy'
	 * either because it's loading or expanding playlists. Returns false in
	 * other cases.
	 * @param c the <code>Context</code> for obtaining SharedPreferences from.
	 * @return true if the status of the last known playlist-manager operation
	 *  indicated that either a load or an expand operation was still in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the <code>PlaylistManager</code> is considered 'busy' either
	 * because it's saving a playlist or expanding it.
	 * @param c the <code>Context</code> for obtaining SharedPreferences from.
	 * @return true if the status of the last known playlist-manager operation
	 *  indicated that either a save or an expand operation was still in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lifecycle onCreate implementation.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Lifecycle implementation.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored and leaves the stored status unchanged.
		if (intent == null) {
			return;
		}

		// Intents arrive here one at a time on the worker thread, in the order they were started.
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before loading so that isLoadingOrExpanding() reports busy for the whole load.
			setStatus(PlaylistStatus.LOADING);

			final String path = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the limit is 86400000 ms (24 * 60 * 60 * 1000, one day).
			final long maxage = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// A missing or empty path stores ERROR_LOADING, and the error broadcast carries no
			// playlist id.
			if (path == null || "".equals(path)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(path, null);
				return;
			}
			final Playlist playlist = loadPlaylist(path, maxage);

			// Cancellation takes precedence over a result: even a loaded playlist is dropped and
			// does not become current.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(path, null);
			} else if (playlist != null) {
				// This is the only branch that makes the loaded playlist the current one.
				broadcastLoadedPlaylist(path, playlist);
			} else {
				// Covers STALE, NOT_FOUND and ERROR_LOADING; the broadcast carries whichever
				// status loadPlaylist() left.
				broadcastUnloadedPlaylist(path);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			/*
			 * Check if there is anything to expand before reading the Intent.
			 */
			final Playlist srcPlaylist = currentPlaylist;
			Playlist expanded = null;
			if (srcPlaylist != null) {
				/*
				 * Keep original ID for expansion status.
				 */
				final String originId = srcPlaylist.id;
				// Resource ids that are not in the intent default to 0.
				final int titlesResId = intent
						.getIntExtra(EXTRA_TITLES_RESID, 0);
				final int filesResId = intent
						.getIntExtra(EXTRA_FILES_RESID, 0);
				final int descriptionsResId = intent
						.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
				final int typesResId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
				final String path = intent.getStringExtra(EXTRA_FILENAME);
				// An empty path turns saving off. A null path still passes here, and
				// savePlaylist() then stores ERROR_SAVING.
				final boolean save = !"".equals(path) && //$NON-NLS-1$
						intent.getBooleanExtra(
								EXTRA_SAVE_PLAYLIST_AFTER_EXPAND, false);

				// Checked once before starting; a cancel during the expansion is seen through
				// expander.isCancelled() below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylist.id);
					return;
				} else if (srcPlaylist != null) {
					final Resources r = getResources();
					if (r != null) {
						// Assigned to the field before expanding so that a cancel intent handled
						// on the main thread can reach it.
						expander = new Playlist.PlaylistExpander(srcPlaylist.id,
								srcPlaylist.mediaDb);
						if (expander != null) {
							final String[] titles = r
									.getStringArray(titlesResId);
							final String[] files = r.getStringArray(filesResId);
							final String[] descriptions = r
									.getStringArray(descriptionsResId);
							final String[] trackTypes = r
									.getStringArray(typesResId);

							/*
							 * Preset some source-playlist info before running
							 * the expansion.
							 */
							expander.sourceTimestamp = srcPlaylist.timestamp;
							expander.sourceTrackType = srcPlaylist.trackType;
							expander.sourceTrackMode = srcPlaylist.trackMode;
							expander.sourceChecksum = srcPlaylist.checksum;

							expanded = expander.expandPlaylist(files,
									titles, descriptions, trackTypes).getPlaylist();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originId);
				} else if (expanded != null) {
					// EXPANDED is stored before any save, which then overwrites it with SAVING and
					// then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						// The broadcast makes the expanded playlist current before it is saved.
						broadcastExpandedPlaylist(expanded);
					}
					if (save) {
						savePlaylist(expanded, path);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originId);
				}
			} else {
				// With no current playlist to expand, the error broadcast carries neither a path
				// nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whichever playlist is current when this intent is handled, not when it was
			// sent.
			final Playlist playlist = currentPlaylist;
			final String path = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, path);
		} else if (ACTION_CANCEL.equals(action)) {
			/*
			 * no-op: cancelling is handled in onStartCommand().
			 */
		}
	}

	/**
	 * Handles the cancel action as soon as it arrives: marks this service as
	 * cancelled, cancels the running file task and expansion, and stops the
	 * service.
	 * @param intent {@inheritDoc}
	 * @param flags {@inheritDoc}
	 * @param startId {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued behind the running
		// one. Handling cancel here is what lets it reach a load or expansion already in progress.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent() treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Lifecycle onDestroy() implementation.
	 */
	@Override
	public void onDestroy() {
		// The task is left running while the status is SAVING, so a save in progress is not cut
		// off.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Loads the <code>Playlist</code> by the given path and name.
	 * @param path a <code>String</code> path to the playlist which can be opened
	 *  as a file.
	 * @param maxage maximum age of the playlist in milliseconds, or 0 for no
	 *  limit.
	 * @return a <code>Playlist</code> that was loaded by the given path and name
	 *  at best (if not possible to load a previously stored playlist, null is
	 *  returned instead).
	 */
	private Playlist loadPlaylist(String path, long maxage) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFileTask();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(this, path);
				// A cancelled task returns null and leaves the status at LOADING for the caller's
				// cancel check; an interrupted one is an error.
				if (!loader.isCancelled() && !loader.isInterrupted()) {
					final long age = now - loader.timestamp;
					// Example: with maxage 86400000, a timestamp 90000000 ms old is STALE. A
					// timestamp in the future (age < 0) is also STALE, and maxage 0 accepts any
					// age.
					if (maxage > 0 && (age < 0 || age > maxage)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isInterrupted()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so this catch must stay before the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the playlist to path and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
	 * path, or an IOException instead stores ERROR_SAVING and broadcasts an error with the path.
	 */
	private void savePlaylist(Playlist playlist, String path) {
		boolean saved = false;
		if (playlist != null && path != null && !"".equals(path)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load task in the field, so a cancel intent or onDestroy() now acts on
			// this save task.
			loader = new Playlist.PlaylistFileTask(playlist);
			if (loader != null) {
				try {
					loader.save(this, path);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(path);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}

	/**
	 * Sets the current status of playlist operations to the given status and
	 * stores it in the shared preferences.
	 * @param status the new playlist operation status of the background service.
	 */
	private void setStatus(PlaylistStatus status) {
		// The cached field is updated first because broadcastError() and
		// broadcastUnloadedPlaylist() read it.
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String path) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Saves the playlist-related PlaylistStatus values to the PlaylistManager's
	 * own SharedPreferences.
	 * @param key the String identifier of the status to set.
	 * @param status one of the values of the PlaylistStatus enumerator.
	 * @see PlaylistStatus
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus() in another component sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error of a playlist operation, together with the current
	 * status, to listening components.
	 * @param path the path and filename of the playlist concerned, or null.
	 * @param currentPlaylistId the ID of the playlist concerned, or null.
	 */
	private void broadcastError(String path, String currentPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports this.status, so callers must call setStatus() before this method.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (path != null) {
			broadcast.putExtra(EXTRA_FILENAME, path);
		}
		if (currentPlaylistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Makes the given loaded playlist the current one and broadcasts that it
	 * has been loaded.
	 * @param path the path and filename the playlist was loaded from.
	 * @param playlist the loaded <code>Playlist</code> instance.
	 */
	private void broadcastLoadedPlaylist(String path, Playlist playlist) {
		Intent broadcast = null;
		if (playlist != null) {
			broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// sets current playlist for all other (reconnected) activities
			setCurrentPlaylist(playlist);
			broadcast.putExtra(EXTRA_FILENAME, path);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}

		if (broadcast != null) {
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Broadcasts that no playlist could be loaded from the given path,
	 * together with the current status.
	 * @param path the path and filename the playlist was to be loaded from.
	 */
	private void broadcastUnloadedPlaylist(String path) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Makes the given expanded playlist the current one and broadcasts that it
	 * has been constructed.
	 * @param playlist the already expanded <code>Playlist</code> instance.
	 */
	private void broadcastExpandedPlaylist(Playlist playlist) {
		Intent broadcast = null;
		if (playlist != null) {
			broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// sets current playlist for all other (reconnected) activities
			setCurrentPlaylist(playlist);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		}

		if (broadcast != null) {
			broadcastManager.sendBroadcast(broadcast);
		}
	}
}
