/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * current playlist from string-array resources, or saves the current playlist to a file, chosen by
 * the intent action. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so other components can poll it through getSavedStatus and the
 * isLoading/isSaving/isExpanding helpers. Each outcome is reported by a LocalBroadcastManager
 * broadcast built from the constants below. The loaded or expanded playlist is kept in a static
 * field shared with setCurrentPlaylist and getCurrentPlaylist, and a save writes whichever
 * playlist is current. Cancel intents are caught in onStartCommand on the main thread, which flags
 * the running loader or expander.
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
 * Because this is an IntentService, intents are handled one at a time on one worker thread. The
 * volatile fields are written from the main thread by onStartCommand and onDestroy while
 * onHandleIntent runs.
 */
public class Audioplayer_1614840162_41c44670db_PlaylistManager extends IntentService {
    /**
     * Every action string shares this prefix, and getActionPrefix exposes it to callers.
     */
    final static String ACTION_PREFIX =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614840162_41c44670db.PlaylistManager.";

    final static String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";
    final static String ACTION_LOAD
            = ACTION_PREFIX + "action.LOAD";
    final static String ACTION_EXPAND
            = ACTION_PREFIX + "action.EXPAND";
    final static String ACTION_SAVE
            = ACTION_PREFIX + "action.SAVE";

    /**
     * Broadcast actions extend the action prefix, so the error broadcast, for example, is
     * ACTION_PREFIX + "broadcast.ERROR".
     */
    final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    final static String BROADCAST_PLAYLIST_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    final static String BROADCAST_PLAYLIST_ERROR
            = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use a different prefix than actions and broadcasts, so senders and receivers have to
     * use these constants rather than build keys from ACTION_PREFIX.
     */
    final static String EXTRA_PREFIX = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.";

    final static String EXTRA_STATUS
            = EXTRA_PREFIX + "STATUS";
    final static String EXTRA_FILENAME
            = EXTRA_PREFIX + "FILENAME";
    final static String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    final static String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "PLAYLIST_ID";
    final static String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Name of the SharedPreferences file holding the persisted status. STATUS_PREF_STATUS_KEY is
     * the one key in it, and its value is the enum name.
     */
    final static String STATUS_PREF_KEY
            = "com.app.acdcsongsalbumcollection.Audioplayer_1614840162_41c44670db.PlaylistManager";
    final static String STATUS_PREF_STATUS_KEY
            = "STATUS";

    /**
     * Set in onCreate. Every broadcast below depends on it, and the framework calls onCreate
     * before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Static, so it outlives service instances and is shared with the static getter and setter.
     * onHandleIntent replaces it only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the last value passed to setStatus. sendErrorBroadcast and the not-loaded broadcast
     * copy it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Used for both loads and saves. onStartCommand and onDestroy set its state to CANCELLED from
     * the main thread.
     */
    private volatile Playlist.PlaylistFileTask loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared, so on this instance every later load and
     * expansion reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The simple class name becomes the name of the IntentService worker thread.
     */
    public Audioplayer_1614840162_41c44670db_PlaylistManager() {
        super(Audioplayer_1614840162_41c44670db_PlaylistManager.class.getSimpleName());
    }

    /**
     * The intent targets this service, and the caller still has to pass it to startService. A max
     * age of 0 turns off the staleness test in loadPlaylist, because that test needs a positive
     * limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614840162_41c44670db_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Don't care about age.
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable or older than the max age, each with its
     * own status. A cancelled load leaves the status at LOADING, and an interrupted one gives
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        // The task is stored in the field before load starts, so onStartCommand and onDestroy can
        // flag it while it runs.
        loader = new Playlist.PlaylistFileTask();
        if (loader != null) {
            try {
                // Time is taken before load, so time spent loading does not add to the age.
                long currentTimeInMilliseconds = System.currentTimeMillis();
                loader.load(Audioplayer_1614840162_41c44670db_PlaylistManager.this, filename);
                if (!loader.isCancelled() && !loader.isInterrupted()) {
                    // Example: with a limit of 86400000 and a file stamped 90000000 ms before the
                    // read time, age is over the limit and the status becomes STALE. A negative
                    // age, meaning a timestamp later than the read time, also counts as stale.
                    long age = currentTimeInMilliseconds - loader.timestamp;
                    if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
                        // Too old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch returns a playlist. The caller treats null as not
                        // loaded and reads status for the reason.
                        playlist = loader.createPlaylist(Audioplayer_1614840162_41c44670db_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in the
                        // static field and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isInterrupted()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the value persisted by setStatus, so any component's context can call it. A missing
     * file or key gives UNKNOWN, and valueOf throws IllegalArgumentException if the stored string
     * is not an enum name.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper senderContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = senderContext.getSharedPreferences(
                STATUS_PREF_KEY, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_PREF_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREF_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components choose the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1614840162_41c44670db_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and falls through to
     * ERROR_SAVING with an error broadcast. Success returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new file task wraps the playlist. Keeping it in loader lets onStartCommand flag
            // it, but onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistFileTask(playlist);
            if (loader != null) {
                try {
                    loader.save(Audioplayer_1614840162_41c44670db_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * The field and the preference are updated together so that in-process reads and
     * getSavedStatus agree. commit writes synchronously, so the preference is on disk before the
     * next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(STATUS_PREF_STATUS_KEY, status);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Always uses the STATUS_PREF_KEY file; PREF_KEY only picks the key inside it.
     */
    private void saveStatusPref(final String PREF_KEY, PlaylistStatus status) {
        SharedPreferences sharedPrefs =
                getSharedPreferences(STATUS_PREF_KEY, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the field, so callers run setStatus first to send the right
     * reason. A null filename or playlist id is simply left out.
     */
    private void sendErrorBroadcast(String filename, String currentPlaylistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper senderContext) {
        return getSavedStatus(senderContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status rather than the field, so it answers correctly from components
     * outside this service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper senderContext) {
        PlaylistStatus status = getSavedStatus(senderContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper senderContext) {
        PlaylistStatus status = getSavedStatus(senderContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A local manager, so these broadcasts reach only receivers registered in this app's
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(Audioplayer_1614840162_41c44670db_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to run. Only a pending or running file task and a pending or running
        // expansion are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Only a task that is still pending or running is flagged; a finished task keeps its
            // state.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
            }
        }
        // The expander is stopped through its own cancel(), whereas the loader is stopped by
        // writing its state field directly.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports the load from any
                // component while it runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeInMilliseconds
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Cancellation is checked after loadPlaylist returns, so a cancel that arrives
                    // mid-load replaces whatever status the load set. A cancelled expander left
                    // from an earlier expand on this instance also marks the load cancelled.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist changes only on success, so a failed load
                                // keeps the previous one.
                                currentPlaylist = playlist;
                                result.putExtra(EXTRA_FILENAME, filename);
                                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                        } else {
                            // Covers a missing, stale or unreadable file and a failed load;
                            // EXTRA_STATUS says which.
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding returns true while resources are
                // read and the expansion runs.
                setStatus(PlaylistStatus.EXPANDING);
                String currentPlaylistId = null;
                // A local snapshot of the static field, so a setCurrentPlaylist call during
                // expansion does not change the playlist being expanded.
                Playlist currentPlaylist = Audioplayer_1614840162_41c44670db_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                    // Every array id has to be supplied: an id left at 0 makes getStringArray
                    // throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is requested only when the filename is not empty. A null filename
                    // still passes this test, and savePlaylist then ends with ERROR_SAVING.
                    boolean saveAfterExpanding = false;
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist playlist = null;
                    // A cancel that arrived earlier stops the expansion before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.mediaDb);
                            if (expander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                expander.sourceTimestamp = currentPlaylist.timestamp;
                                expander.sourceTrackType = currentPlaylist.trackType;
                                expander.sourceTrackMode = currentPlaylist.trackMode;
                                expander.sourceChecksum = currentPlaylist.checksum;
                                playlist = expander.expandPlaylist(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // A cancelled expander takes precedence even if a playlist came back, as on
                    // the load path.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist. currentPlaylist and the
                            // broadcast get it too, and that swap happens only after the callback.
                            final Playlist displayed = playlist;
                            AudioService.onPlaylistExpanded(displayed);
                            if (playlist != null) {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                Audioplayer_1614840162_41c44670db_PlaylistManager.currentPlaylist = playlist;
                                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                            // The save runs on this same worker thread after the expanded
                            // broadcast, so its SAVED or ERROR_SAVING status replaces EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, currentPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand; this is reported as
                    // ERROR_EXPANDING with no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds at this moment, which may be a playlist
                // set through setCurrentPlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued. That is why
     * cancel is handled here: onHandleIntent would reach the cancel only after the current work
     * finishes.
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
            // The cancel intent is still passed to super.onStartCommand and queued, and
            // onHandleIntent ignores the cancel action.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
