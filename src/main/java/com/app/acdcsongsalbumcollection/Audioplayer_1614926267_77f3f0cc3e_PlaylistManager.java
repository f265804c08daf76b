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
 * Handles loading, expanding and saving playlists.
 */
public class Audioplayer_1614926267_77f3f0cc3e_PlaylistManager extends IntentService {

    // Actions
    /**
     * Loads a playlist from a file.  Expects a {@link #EXTRA_FILENAME} Intent Extra
     * and optionally a {@link #EXTRA_MAX_AGE_MILLISECS} Intent Extra.
     * Broadcasts {@link #BROADCAST_PLAYLIST_LOADED} if the playlist load
     * succeeds, or {@link #BROADCAST_PLAYLIST_NOT_LOADED} if no playlist was loaded.
     */
    private static final String ACTION_LOAD =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614926267_77f3f0cc3e.PlaylistManager.action.LOAD";
    /**
     * Adds playlist item descriptions to the current playlist from the string
     * array resources given by {@link #EXTRA_FILES_RES_ID},
     * {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and
     * {@link #EXTRA_TRACK_TYPES_RES_ID}.
     * Also optionally takes {@link #EXTRA_FILENAME} and
     * {@link #EXTRA_SAVE_AFTER_EXPANDING} as Intent Extras.
     * Saves the playlist to a file after descriptions are added if
     * {@link #EXTRA_SAVE_AFTER_EXPANDING} is true.  Broadcasts the
     * {@link #BROADCAST_PLAYLIST_EXPANDED} event if playlist descriptions are
     * successfully added, or the {@link #BROADCAST_ERROR} event if the expansion
     * fails.
     */
    static final String ACTION_EXPAND =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614926267_77f3f0cc3e.PlaylistManager.action.EXPAND";
    /**
     * Saves the current playlist to the file named by {@link #EXTRA_FILENAME}.
     */
    static final String ACTION_SAVE =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614926267_77f3f0cc3e.PlaylistManager.action.SAVE";
    /**
     * Cancels loading, expanding or saving the current playlist
     */
    static final String ACTION_CANCEL =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614926267_77f3f0cc3e.PlaylistManager.action.CANCEL";

    // Extras
    /**
     * Intent Extra containing the filename of the playlist file.
     */
    private static final String EXTRA_FILENAME =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME";
    /**
     * Optional Intent Extra LOAD action specifying how old the playlist file
     * can be before it is considered stale and not loaded.  If this Extra is
     * missing, then the default value of 24 hours is used.  If 0 is
     * specified, then the file is loaded no matter how old it is.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Required EXPAND action Intent Extra containing resource ID for the playlist
     * audio files string array resource.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Required EXPAND action Intent Extra containing resource ID for the playlist
     * item titles string array resource.
     */
    static final String EXTRA_TITLES_RES_ID =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Required EXPAND action Intent Extra containing resource ID for the playlist
     * item descriptions string array resource.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Required EXPAND action Intent Extra containing resource ID for playlist
     * item types string array resource.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Optional boolean EXPAND action Intent Extra.  If true and
     * {@link #EXTRA_FILENAME} is not empty, the expanded playlist is saved to
     * that file after expansion is complete.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Extra attached to broadcasts containing the ID of the playlist.
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Extra attached to error and not-loaded broadcasts containing the name of
     * the current status.
     */
    private static final String EXTRA_STATUS =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.STATUS";

    // Broadcasts
    /**
     * Broadcast to notify the successful loading of the requested playlist.
     * Includes the {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID} Extras.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614926267_77f3f0cc3e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast the successful saving of the requested playlist.
     * Includes the {@link #EXTRA_FILENAME} Extra with the filename that
     * the playlist was saved to.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614926267_77f3f0cc3e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast the successful expansion of the requested playlist.
     * Includes the {@link #EXTRA_PLAYLIST_ID} Extra with the ID of
     * the playlist that was expanded.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614926267_77f3f0cc3e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast when a load, expand or save fails or is cancelled.
     * Includes the {@link #EXTRA_STATUS} Extra containing the current
     * status enum name, and the {@link #EXTRA_FILENAME} and
     * {@link #EXTRA_PLAYLIST_ID} Extras where they are known.
     */
    public static final String BROADCAST_ERROR =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614926267_77f3f0cc3e.PlaylistManager.broadcast.ERROR";
    /**
     * Broadcast if no playlist could be loaded from the given file.
     * Includes the {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME} Extras.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614926267_77f3f0cc3e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Member data

    /**
     * The current playlist, shared with the rest of the app.
     */
    private static Playlist currentPlaylist;

    /**
     * Playlist file loader/serializer.
     * Volatile so we can modify it in onHandleIntent but still be able to stop it
     * from the main thread using onDestroy.
     */
    private volatile Playlist.PlaylistFileTask loader;

    /**
     * Playlist expander that adds the item descriptions.
     * Volatile so we can modify it in onHandleIntent but still be able to stop it
     * from the main thread using onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set to true when we have received the CANCEL action.
     */
    private volatile boolean cancelled;

    /**
     * Used to notify other Activities of the status of a load, expand, or
     * save operation
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Stores status of this PlaylistManager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Constructor

    public Audioplayer_1614926267_77f3f0cc3e_PlaylistManager() {
        // The name is used for the IntentService worker thread. All intents run on that one
        // thread, one at a time, in arrival order.
        super("Audioplayer_1614926267_77f3f0cc3e_PlaylistManager");
    }

    // Creating intents

    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 makes loadPlaylist accept the file however old it is. Without this extra, LOAD
        // would use the 24-hour default.
        Intent intent = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1614926267_77f3f0cc3e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Reading/writing status

    /**
     * Stores the current status and saves it in shared preferences.
     * @param status the current status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is volatile so onDestroy and onStartCommand on the main thread see the
        // worker's latest value. The status is also persisted so that the static readers can see
        // it from other components.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Reads the status persisted by saveStatus, so it must use the same preferences file and key.
     * It returns UNKNOWN if nothing was saved. The stored string must be a PlaylistStatus name, or
     * valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences savedStatus = context.getSharedPreferences(
                "com.app.acdcsongsalbumcollection.Audioplayer_1614926267_77f3f0cc3e.PlaylistManager",
                Context.MODE_PRIVATE);
        if (savedStatus != null
                && savedStatus.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(
                    savedStatus.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * These checks read the persisted status, not an instance field, so they work from any
     * ContextWrapper even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously, so a readStatus call made after setStatus returns already
     * sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = this.getSharedPreferences(
                "com.app.acdcsongsalbumcollection.Audioplayer_1614926267_77f3f0cc3e.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Shared prefix of the action and broadcast strings. The extra keys use a different prefix and
     * do not start with it.
     */
    public static String getActionPrefix() {
        return "com.app.acdcsongsalbumcollection.Audioplayer_1614926267_77f3f0cc3e.PlaylistManager.";
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status name comes from the field, so callers must call setStatus before this method.
     * Null filename or ID is simply left out of the broadcast.
     */
    private void broadcastError(String filename, String id) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Static, so the playlist is shared by every instance and outlives a single run of the service
     * within the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Lifecycle methods

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running save is not cancelled here, so a playlist file being written is allowed to finish.
     * A pending or running load or expansion is marked cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel expansion and/or loading/serializing if they are running
        if (!(status == PlaylistStatus.SAVING)
                && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Handling intents

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, so status and broadcasts are left unchanged.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // Each branch sets its in-progress status first, so isLoadingOrExpanding and similar
        // checks report it during the work.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            // A missing or empty filename fails at once with ERROR_LOADING, and no file is opened.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // Cancellation is checked after the load and takes precedence. A playlist that did
                // load is then discarded and never becomes the current one.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null result means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING.
                    // That status is sent in the not-loaded broadcast.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // broadcast a message saying we couldn't load the file
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Keeps a reference to the current playlist, since broadcastPlaylistExpanded replaces
            // the static field later.
            Playlist original = currentPlaylist;
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String id = original.id;
            // All four IDs are required. The default 0 is not a valid resource ID, so
            // getStringArray in expandPlaylist throws if any of them is missing.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both a non-empty filename and the flag. A null filename passes this
            // check, but savePlaylist then reports ERROR_SAVING.
            boolean save = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist;
            // CANCEL arrived before this intent ran, so expansion is skipped.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                playlist = null;
                return;
            } else {
                playlist = expandPlaylist(original, getResources(),
                        filesResId, titlesResId, descResId, trackTypesResId);
            }
            // A cancel during expansion wins over any result that was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
            } else {
                if (playlist != null) {
                    // Order matters. The status becomes EXPANDED, then AudioService gets the
                    // expanded playlist, then the broadcast makes it current, and only then is
                    // it saved. After a save the status ends as SAVED or
                    // ERROR_SAVING, not EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current. If there is none, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as soon as CANCEL is delivered, so it can stop work that is already
     * running on the worker. As an ordinary intent it would wait in the queue behind that work.
     * The cancelled flag is never reset, so this instance reports every later LOAD or EXPAND as
     * cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // CANCEL is still queued too; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Loading and saving

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFileTask();
        if (loader != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isInterrupted()) {
                    // Example with the default max age: a file saved 25 hours ago has an age of
                    // 90,000,000 ms, which is more than 86,400,000 ms, so it is STALE. A saved
                    // time in the future gives a negative age, which is also STALE unless the max
                    // age is 0 or less.
                    long ageMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0
                            || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before the loaded broadcast goes
                        // out.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isInterrupted()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist itself is kept in the static field; only its ID is
            // put into the broadcast.
            setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * A null playlist or a null or empty filename broadcasts ERROR_SAVING without touching any
     * file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field. While the status is SAVING, onDestroy leaves this
            // task running.
            loader = new Playlist.PlaylistFileTask(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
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

    // Expansion

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist itself is kept in the static field; only its ID is
            // put into the broadcast.
            setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Builds a new playlist with the original's ID, mediaDb and header fields plus the items from the
     * four string arrays. Returns null if resources is null.
     */
    private Playlist expandPlaylist(Playlist original, Resources resources,
            int filesResId, int titlesResId, int descResId, int trackTypesResId) {
        Playlist playlist = null;
        if (resources != null) {
            // Stored in the field before the work starts, so CANCEL and onDestroy can reach it
            // from the main thread.
            expander = new Playlist.PlaylistExpander(original.id,
                    original.mediaDb);
            if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                expander.sourceTimestamp = original.timestamp;
                expander.sourceTrackType = original.trackType;
                expander.sourceTrackMode = original.trackMode;
                expander.sourceChecksum = original.checksum;

                playlist = expander.expandPlaylist(files, titles, descriptions, trackTypes).getPlaylist();
            }
        }
        return playlist;
    }
}
