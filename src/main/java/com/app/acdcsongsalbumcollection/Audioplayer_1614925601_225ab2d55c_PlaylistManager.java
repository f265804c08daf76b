/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent branches on the action: loadPlaylist
 * and savePlaylist do file work through Playlist.PlaylistFileTask, while expansion builds a new
 * playlist from four string-array resources through Playlist.PlaylistExpander. Each step goes
 * through setStatus, which keeps the status in a volatile field and in SharedPreferences, so the
 * static readStatus helpers can query progress from any context. The static currentPlaylist holds
 * the loaded or expanded playlist that later saves and expands read. A cancel is acted on in
 * onStartCommand on the main thread.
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

public class Audioplayer_1614925601_225ab2d55c_PlaylistManager extends IntentService {

    /**
     * Returned as-is by getPrefix; the action and broadcast names below begin with this same text.
     */
    private static final String PREFIX =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614925601_225ab2d55c.PlaylistManager.";

    /**
     * Set in onCreate; every send method goes through it, so nothing can be broadcast before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Loads the file named by EXTRA_FILENAME and rejects it as STALE when it is older than
     * EXTRA_MAX_AGE.
     */
    public static final String ACTION_LOAD =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614925601_225ab2d55c.PlaylistManager.action.LOAD";

    /**
     * Builds a new playlist from currentPlaylist plus the four string-array resource ids in the
     * extras, and saves it when EXTRA_SAVE_AFTER_EXPANDING asks.
     */
    public static final String ACTION_EXPAND =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614925601_225ab2d55c.PlaylistManager.action.EXPAND";

    /**
     * Writes currentPlaylist to the file named by EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614925601_225ab2d55c.PlaylistManager.action.SAVE";

    /**
     * Acted on in onStartCommand rather than on the worker thread, so it can reach a load or
     * expand that is still running.
     */
    public static final String ACTION_CANCEL =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614925601_225ab2d55c.PlaylistManager.action.CANCEL";


    // Broadcast receiver messages

    public static final String PLAYLIST_LOADED =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614925601_225ab2d55c.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Sent with EXTRA_STATUS and EXTRA_FILENAME when a load ends without a playlist and was not
     * cancelled.
     */
    public static final String PLAYLIST_NOT_LOADED =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614925601_225ab2d55c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries only EXTRA_PLAYLIST_ID; the playlist itself is left in currentPlaylist, readable
     * through getCurrentPlaylist.
     */
    public static final String PLAYLIST_EXPANDED =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614925601_225ab2d55c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String PLAYLIST_SAVED =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614925601_225ab2d55c.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Sent for each failure and cancel; EXTRA_STATUS holds the status set just before, and
     * EXTRA_FILENAME or EXTRA_PLAYLIST_ID is added only when non-null.
     */
    public static final String ERROR =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614925601_225ab2d55c.PlaylistManager.broadcast.ERROR";


    // Intent extras
    public static final String EXTRA_PLAYLIST_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name, read by PlaylistStatus.valueOf on the receiving side if needed.
     */
    public static final String EXTRA_STATUS = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME";
    // Max age limit as a long integer of milliseconds
    public static final String EXTRA_MAX_AGE = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Resource ids of the string arrays used for expanding a playlist
    public static final String EXTRA_FILES_RES_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; defaults to false.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    // Default maximum age of a saved playlist: one day
    private static final long MAX_LOADED_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audioplayer_1614925601_225ab2d55c_PlaylistManager() {
        super("Audioplayer_1614925601_225ab2d55c_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; passing it to startService queues a load on the
     * worker thread.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1614925601_225ab2d55c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 will cause the file to be loaded regardless of age
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load or save and left in place afterwards, so onStartCommand and onDestroy
     * can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFileTask playlistFile;

    /**
     * Set only by the expand branch, but the load branch also consults its cancel state.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance; set by the loaded and expanded broadcasts and
     * by setCurrentPlaylist, and read by the save and expand actions.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status; the error and not-loaded broadcasts read this field, so
     * setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns null when the read was cancelled or interrupted, when the file is stale, or when it is
     * not found or throws. In all but a cancel the status is set to say which.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistFile = new Playlist.PlaylistFileTask();
        Playlist playlist = null;
        if (playlistFile != null) try {
            // Taken before the read, so time spent reading does not count toward the age.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isInterrupted()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (playlistFile.isCancelled() || playlistFile.isInterrupted()) {
                return null;
            }
            long loaded = playlistFile.timestamp;
            // Example: now 10,000 and timestamp 4,000 give age 6,000; with maxAge 5,000 that is
            // STALE, with maxAge 0 it loads anyway. A timestamp after now gives a negative age,
            // which is also STALE.
            long age = now - loaded;
            // An age of zero causes the file to be loaded regardless of age
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistFile.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException notfound) {
            // FileNotFoundException is an IOException, so it must be caught first to keep
            // NOT_FOUND apart from ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException io) {
            io.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Ends in SAVED with a PLAYLIST_SAVED broadcast, or in ERROR_SAVING with an ERROR broadcast
     * when the playlist or filename is null or empty or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        // SAVING is set before the write so onDestroy leaves the file task alone while it writes.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFileTask(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
            return;
        } catch (IOException io) {
            io.printStackTrace();
        }
        // Reached only when save threw an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Reads what setStatus persisted; the preferences name must match the one in saveStatus. A
     * missing key gives UNKNOWN, and a stored string naming no PlaylistStatus makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(
                "com.app.acdcsongsalbumcollection.Audioplayer_1614925601_225ab2d55c.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets other code set the playlist that ACTION_SAVE and ACTION_EXPAND work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field and persists the name, so both the broadcasts and the static readers see
     * each step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.app.acdcsongsalbumcollection.Audioplayer_1614925601_225ab2d55c.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step of the
                // worker runs.
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, since its name is read from the field here.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, since an expand may end in a save.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method depends on this manager, so it is created before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel can reach a load or expand the
     * worker is still running; the cancel intent is then still queued, and onHandleIntent does
     * nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A pending or running file task is marked cancelled unless a save is in progress, so a write
     * is not cut off; a live expander is cancelled in either case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; each branch other than cancel sets a status
     * first and ends with a broadcast, plus the save result when an expand also saves.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default of 86,400,000 ms; createLoadIntent
                // puts 0 instead, which skips the age check.
                long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE,
                        MAX_LOADED_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
                // Checked after the load so a cancel that arrived during the read overrides any
                // result, even a loaded playlist.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                if (playlist != null) {
                    sendPlaylistLoadedBroadcast(filename, playlist);
                    return;
                }
                // The status sent here tells STALE, NOT_FOUND and ERROR_LOADING apart.
                sendPlaylistNotLoadedBroadcast(filename);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId;
                // currentPlaylist is read once; the rest of the branch works on this copy.
                Playlist playlist, oldPlaylist = currentPlaylist;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String filename;
                boolean save_after_expanding;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // Kept apart from the new playlist so the error broadcasts below name the source
                // playlist.
                playlistId = oldPlaylist.id;
                // A missing extra leaves an id of 0, which getStringArray rejects with
                // Resources.NotFoundException.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so a save can still be tried; savePlaylist
                // then ends in ERROR_SAVING with an ERROR broadcast.
                save_after_expanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.mediaDb);
                        if (expander != null) {
                            String[] fileNames = r.getStringArray(filesResId),
                                    titles = r.getStringArray(titlesResId),
                                    descriptions = r.getStringArray(descriptionsResId),
                                    trackTypes = r.getStringArray(trackTypesResId);
                            expander.sourceTimestamp = oldPlaylist.timestamp;
                            expander.sourceTrackType = oldPlaylist.trackType;
                            expander.sourceTrackMode = oldPlaylist.trackMode;
                            expander.sourceChecksum = oldPlaylist.checksum;
                            playlist = expander.expandPlaylist(fileNames, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // A cancel during expansion wins even when a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast, and the broadcast makes the new
                    // playlist currentPlaylist, so the save below and later actions use it.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        sendExpandedPlaylistBroadcast(playlist);
                    }
                    if (save_after_expanding) {
                        // Runs after EXPANDED and PLAYLIST_EXPANDED, so a failed save leaves the
                        // status at ERROR_SAVING even though the expand succeeded.
                        savePlaylist(playlist, filename);
                    }
                    return;
                }

                // Reached when no playlist came back, for example when getResources returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // Set again inside savePlaylist, but if its null checks fail the status goes
                // straight from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Cancellation comes through onStartCommand
            }
        }
    }

    private void sendExpandedPlaylistBroadcast(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is updated together with the broadcast, so receivers that read it get
        // the playlist named by EXTRA_PLAYLIST_ID.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in the expanded broadcast, currentPlaylist and the announced id change together.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
