/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in the volatile status field and in private SharedPreferences, so the static helpers readStatus,
 * isExpanding, isBusy and isLoading can check progress from any ContextWrapper without a service
 * reference. A successful load or expansion replaces the static currentPlaylist. Later EXPAND and
 * SAVE intents read that playlist, so they need an earlier load or a setCurrentPlaylist call.
 * ACTION_CANCEL is handled in onStartCommand on the main thread, where it flags the running loader
 * and expander as cancelled and calls stopSelf.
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

/**
 * IntentService runs onHandleIntent on one worker thread, so loader and expander point at the task
 * started by the intent now running. The volatile fields let onStartCommand and onDestroy, which
 * run on the main thread, see those tasks and flag them.
 */
public class Audioplayer_1614841081_a0803417ca_PlaylistManager extends IntentService {
	/**
	 * Also prefixes every broadcast action through BROADCAST_PREFIX, and getActionPrefix returns
	 * it to other classes.
	 */
	private static final String ACTION_PREFIX
	= "com.app.acdcsongsalbumcollection.Audioplayer_1614841081_a0803417ca.PlaylistManager.";

	/** Prefix for the extras put on intents. */
	private static final String EXTRA_PREFIX
	= "com.app.acdcsongsalbumcollection.PlaylistManager.extra.";

    /**
     * An action to load a playlist from a file named on the Intent.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    /**
	 * An action to expand the current playlist with tracks from resource arrays.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * An action to save the current playlist.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * An action to cancel playlist I/O.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * The path to or filename of a file.
     */
    public static final String EXTRA_FILENAME
    = EXTRA_PREFIX + "FILENAME";

    /**
	 * The unique ID of a playlist.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * The status of this service.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    /**
     * The maximum acceptable age of a file (in milliseconds).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS 
	= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    /**
     * Resource IDs of the string arrays that ACTION_EXPAND reads; a missing extra gives 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string. A null filename still passes
     * that test, and savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** Prefix for actions sent to the BroadcastReceiver. */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/** An action broadcast when a  playlist has been loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED
	= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	/** An action broadcast when a playlist has been saved. */
	public static final String BROADCAST_PLAYLIST_SAVED
	= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/** An action broadcast when a playlist has been expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED
	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * Sent when a load ends without a playlist and was not cancelled; it carries the status left
	 * by loadPlaylist and the filename.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	/** An action broadcast when an error occurs. */
	public static final String BROADCAST_ERROR
	= BROADCAST_PREFIX + "ERROR";
	
    /** 
     * The maximum acceptable age of a file (86,400,000 milliseconds = 1 day).
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Static, so the playlist outlives each service instance, which stops once its queue is empty;
	 * getCurrentPlaylist and setCurrentPlaylist share it with other classes.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the value last written by setStatus; broadcastError and the NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFileTask loader;
	/**
	 * Set only by ACTION_CANCEL and never reset. After that, every later LOAD or EXPAND handled by
	 * this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Creates an intent that loads a playlist from a file.
	 * @param parentActivity the parent activity
	 * @param filename the filename of a playlist
	 */
	static Intent createLoadIntent(Context parentActivity, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, 
				parentActivity, Audioplayer_1614841081_a0803417ca_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so intents built here load
		// a file however old it is. An intent without this extra gets DEFAULT_MAX_AGE_MILLISECS.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a playlist from a file.
	 * @param filename the name of a file from which to read the playlist
	 * @return the loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so that onStartCommand or onDestroy can mark it CANCELLED while load
		// is still reading.
		this.loader = new Playlist.PlaylistFileTask();
		if (this.loader != null) {
			try {
				// Taken before the read; the age is this instant minus the timestamp the loader
				// reads from the file.
				final long time = System.currentTimeMillis(); 
				this.loader.load(Audioplayer_1614841081_a0803417ca_PlaylistManager.this, filename);
				if (!this.loader.isCancelled() && !this.loader.isInterrupted()) {
					/*
					 * A maxAgeMillis of 0 or less skips the age check.
					 */
					final long age = time - this.loader.timestamp;
					// With the one-day default, a file stamped 25 hours ago gives an age of
					// 90,000,000, which is more than 86,400,000, so it is STALE. A timestamp in
					// the future gives a negative age and is STALE as well. In both cases playlist
					// stays null.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.createPlaylist(Audioplayer_1614841081_a0803417ca_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent runs its cancel
						// check and makes it currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.isInterrupted()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of IOException, because FileNotFoundException is a
				// subclass of it. A cancelled read throws nothing, leaves the status unchanged and
				// returns null.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status last committed by any instance, or UNKNOWN if none was stored. The
	 * preferences name and the "STATUS" key must match those written by setStatus and putStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = wrapper.getSharedPreferences(
				"com.app.acdcsongsalbumcollection.Audioplayer_1614841081_a0803417ca.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(pref.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Every status change goes through here, so the field and the stored copy stay the same.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences pref 
			= getSharedPreferences(
				"com.app.acdcsongsalbumcollection.Audioplayer_1614841081_a0803417ca.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit blocks until the write is done, which runs on the worker thread for the
				// calls from onHandleIntent.
				editor.commit();
			}
		}
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a playlist to a file.
	 * @param playlist the playlist to be saved
	 * @param filename the filename under which the playlist should be saved
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Fails at once with ERROR_SAVING when there is no playlist, for example an ACTION_SAVE
		// sent before any load, or when the filename is null or empty.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so onStartCommand can flag this save task. onDestroy leaves
			// it alone while status is SAVING.
			this.loader = new Playlist.PlaylistFileTask(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(Audioplayer_1614841081_a0803417ca_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance needs a Context, and the service's base Context is attached only by the time
		// onCreate runs.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not flagged; only a pending or running load is marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING
				&& this.loader != null 
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state 
				= Playlist.PlaylistFileTask.LoadState.CANCELLED;
		} 
		if (this.expander != null 
				&& (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Creates a service with a specified name. 
	 */
	public Audioplayer_1614841081_a0803417ca_PlaylistManager() {
		// The name given to super labels the IntentService worker thread.
		super("Audioplayer_1614841081_a0803417ca_PlaylistManager");
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Always includes the current status name, so receivers can tell which step failed; the
	 * filename and playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		this.localBroadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onHandleIntent would see the cancel intent only after the intent
		// now running had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state 
					= Playlist.PlaylistFileTask.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * @return true if a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines whether we're busy with a save or expansion.
	 */
	static boolean isBusy(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and busy.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			// LOADING is stored first, so isLoading returns true for the whole read.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel flag takes priority even if a playlist was read, so a cancelled
					// load never becomes currentPlaylist. An expander cancelled during an earlier
					// intent of this instance also counts.
					if (this.cancelled 
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent bintent = new Intent();
								bintent.setAction(BROADCAST_PLAYLIST_LOADED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist changes only after the cancel check has passed.
								currentPlaylist = playlist;
								bintent.putExtra(EXTRA_FILENAME, filename);
					            bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					            this.localBroadcastManager.sendBroadcast(bintent);
							}
						} else {
							final Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Sends the status that loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							bintent.putExtra(EXTRA_STATUS, status.name());
							bintent.putExtra(EXTRA_FILENAME, filename);
							this.localBroadcastManager.sendBroadcast(bintent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy of the static field, so a setCurrentPlaylist call during the
				// expansion does not change which parent is expanded.
				final Playlist parentPlaylist = currentPlaylist;
				String parentPlaylistID = null;
				String filename = null;
				if (parentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					parentPlaylistID = parentPlaylist.id;
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = 
						!"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received earlier skips the expansion completely and returns without
					// changing currentPlaylist.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylist.id);
						return;
					} else {
						if (parentPlaylist != null) {
							final Resources resources = getResources();
				        	if (resources != null) {
				        		// Kept in the field so that ACTION_CANCEL and onDestroy can cancel
				        		// it while expandPlaylist runs.
				        		this.expander 
									= new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.mediaDb);
					        	if (this.expander != null) {
									final String[] fileNames = resources.getStringArray(filesResID);
									final String[] titles 
										= resources.getStringArray(titlesResID);
									final String[] descriptions 
										= resources.getStringArray(descriptionsResID);
									final String[] trackTypes 
										= resources.getStringArray(trackTypesResID);
									this.expander.sourceTimestamp = parentPlaylist.timestamp;
									this.expander.sourceTrackType = parentPlaylist.trackType;
									this.expander.sourceTrackMode = parentPlaylist.trackMode;
									this.expander.sourceChecksum = parentPlaylist.checksum;
									playlist 
										= this.expander
											.expandPlaylist(fileNames, titles, descriptions, trackTypes)
											.getPlaylist();
					        	}
				        	}
						}
					}
					// Checked after expandPlaylist because a cancel can arrive while it runs; the
					// result is then discarded and currentPlaylist stays as it was.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylistID); 
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist, before currentPlaylist is
							// switched to it.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent bintent = new Intent();
								bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
					            bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					            this.localBroadcastManager.sendBroadcast(bintent);
							}
							// The save runs only after currentPlaylist is updated and EXPANDED is
							// broadcast, so receivers see the expansion even if the save fails.
							// The status then moves to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							// A null result with no cancel counts as an expansion error, including
							// when getResources returned null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, parentPlaylistID); 
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist stores
				// ERROR_SAVING.
				playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
}
