/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in private shared preferences, so the static readStatus and is… helpers can
 * poll progress from any component. A loaded or expanded playlist becomes the static
 * currentPlaylist, which later save and expand jobs read, so those need a load or
 * setCurrentPlaylist first. Cancel intents are handled on arrival in onStartCommand, flagging the
 * running loader or expander so the worker reports a cancelled status.
 */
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

public class Audioplayer_1614838921_1d0bad880c_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; it holds the task of the current load or save.
	 */
	private volatile Playlist.PlaylistFileTask loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never cleared, so it stays true for the rest of this service
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; readStatus sees only the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a destroyed service instance; it is replaced only by a successful
	 * load or expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
    protected static final String ACTION_LOAD = "com.app.acdcsongsalbumcollection.Audioplayer_1614838921_1d0bad880c.PlaylistManager.action.LOAD";
    protected static final String ACTION_SAVE = "com.app.acdcsongsalbumcollection.Audioplayer_1614838921_1d0bad880c.PlaylistManager.action.SAVE";
    protected static final String ACTION_EXPAND = "com.app.acdcsongsalbumcollection.Audioplayer_1614838921_1d0bad880c.PlaylistManager.action.EXPAND";
    protected static final String ACTION_CANCEL = "com.app.acdcsongsalbumcollection.Audioplayer_1614838921_1d0bad880c.PlaylistManager.action.CANCEL";
	protected static final String EXTRA_FILENAME = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_STATUS = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.STATUS";
    protected static final String BROADCAST_PLAYLIST_LOADED = "com.app.acdcsongsalbumcollection.Audioplayer_1614838921_1d0bad880c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.app.acdcsongsalbumcollection.Audioplayer_1614838921_1d0bad880c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_SAVED = "com.app.acdcsongsalbumcollection.Audioplayer_1614838921_1d0bad880c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.app.acdcsongsalbumcollection.Audioplayer_1614838921_1d0bad880c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_ERROR = "com.app.acdcsongsalbumcollection.Audioplayer_1614838921_1d0bad880c.PlaylistManager.broadcast.ERROR";
    protected static final String EXTRA_PLAYLIST_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_STATUS_SP = "com.app.acdcsongsalbumcollection.Audioplayer_1614838921_1d0bad880c.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * The max age of 0 switches off the staleness check in loadPlaylist, so a playlist of any age
	 * loads.
	 */
	static Intent createLoadIntent(Context context, String location) {
		Intent load = new Intent(ACTION_LOAD, null, context, Audioplayer_1614838921_1d0bad880c_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, location);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	/**
	 * Returns null when the file is missing, unreadable or too old, or when the loader was
	 * cancelled or interrupted. When cancelled the status stays LOADING, and an interruption gives
	 * ERROR_LOADING. "now" is taken before load,
	 * so time spent loading does not add to the age. Example: max 86400000 and a timestamp
	 * 90000000 ms before now gives STALE. A timestamp in the future gives a negative age, which is
	 * also STALE.
	 */
	private Playlist loadPlaylist(String location, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFileTask();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, location);
				if (!loader.isCancelled() && !loader.isInterrupted()) {
					long age = now - loader.timestamp;
					// A zero or negative max age skips the age check entirely.
					if (maxAgeMilliSecs > 0
							&& (age < 0 || age > maxAgeMilliSecs)) {
						updateStatus(PlaylistStatus.STALE);
						return playlist;
					} else {
						playlist = loader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent checks the
						// cancel flags and stores it in currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isInterrupted()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Defaults to UNKNOWN when nothing is stored. Stored values come from name() in saveStatus, so
	 * valueOf maps them back; a string that is not a constant name would make valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_STATUS_SP, Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(STATUS_KEY)) {
				String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		return status;
	}

	/**
	 * Common prefix of every ACTION_ and BROADCAST_ constant; the EXTRA_ keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.app.acdcsongsalbumcollection.Audioplayer_1614838921_1d0bad880c.PlaylistManager.";
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1614838921_1d0bad880c_PlaylistManager() {
		super("Audioplayer_1614838921_1d0bad880c_PlaylistManager");
	}
	
	/**
	 * Sets the playlist that a later ACTION_SAVE or ACTION_EXPAND works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast; otherwise status goes SAVING then SAVED with a saved broadcast, or ERROR_SAVING
	 * on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			// Stored in loader, where a cancel intent can mark it CANCELLED; onDestroy leaves it
			// alone while status is SAVING.
			loader = new Playlist.PlaylistFileTask(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Both copies are updated together, so broadcastError reports the same status that readStatus
	 * returns elsewhere.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATUS_SP, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes before returning, so a readStatus right after updateStatus sees
				// the new value; apply would write in the background.
				editor.commit(); // yes, commit, not apply
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * These checks read the persisted status, so they need only a ContextWrapper, not a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A pending or running load task is marked CANCELLED unless status is SAVING, so a save is not
	 * cancelled here; a pending or running expansion is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
					loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Each action first records an in-progress status, then ends by broadcasting its outcome.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day (86400000 ms) applies only when the extra is missing.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// Any of the three cancel signals outranks the load result, even when a
					// playlist was loaded, and is reported as CANCELLED_LOADING in an error
					// broadcast.
					if (cancelled 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}			
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// With no current playlist, expansion fails with ERROR_EXPANDING and an error
				// broadcast without an id.
				Playlist oldPlaylist = currentPlaylist;
				String playlistId = null;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					// The file, title, description and track-type arrays arrive as resource ids
					// and are read with getStringArray below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; otherwise the boolean extra decides,
					// defaulting to false.
					boolean saveAfterExpand = !("".equals(filename));
					saveAfterExpand = (saveAfterExpand && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that came before this point returns early, without building an
					// expander.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						Resources res;
						if (oldPlaylist != null && (res = getResources()) != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.mediaDb);
							if (expander != null) {
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trictTypes = null;
									files = res.getStringArray(filesResId);
									titles = res.getStringArray(titlesResId);
									descriptions = res.getStringArray(descriptionsResId);
									trictTypes = res.getStringArray(trackTypesResId);
								// The expander inherits the source playlist's timestamp, track
								// type, track mode and checksum.
								expander.sourceTimestamp = oldPlaylist.timestamp;
								expander.sourceTrackType = oldPlaylist.trackType;
								expander.sourceTrackMode = oldPlaylist.trackMode;
								expander.sourceChecksum = oldPlaylist.checksum;
								expandedPlaylist = expander.expandPlaylist(files, titles, descriptions, trictTypes).getPlaylist();
							}
						}
					}
					// A cancelled expander outranks any result, so a cancelled expansion is never
					// broadcast as expanded or saved.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) { 
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers read the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast and sends its own saved or
						// error broadcast.
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename); 
						}
						
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist keeps SAVING until the write ends, or switches to ERROR_SAVING when
				// there is no current playlist or no filename.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before IntentService queues the intent, so a cancel reaches a job
	 * already running on the worker. If the cancel intent reaches onHandleIntent, it does nothing
	 * there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
						loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
				if (expander != null)
						expander.cancel();
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
