/*
 * Intents are handled one at a time on the IntentService worker thread. LOAD reads the named file
 * through a Playlist.PlaylistFileTask and keeps it only if fresh. EXPAND builds a new playlist
 * from the current one plus four string-array resources through a Playlist.PlaylistExpander and
 * may then save it, and SAVE writes the current playlist. Each step goes through setStatus, which
 * also persists the status so the static readStatus, isLoading, isExpanding and isSaving can
 * answer without a service instance. A successful load or expand becomes the static current
 * playlist and is also handed to AudioService. CANCEL is acted on in onStartCommand on the main
 * thread, through the volatile fields the worker checks between steps.
 */
package com.app.acdcsongsalbumcollection;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist on its worker thread, one intent
 * at a time, and reports each outcome as a broadcast carrying the PlaylistStatus name.
 */
public class Audioplayer_1614839770_f506960055_PlaylistManager extends IntentService {

    /**
     * onHandleIntent and onStartCommand compare actions with equals, so an intent with any other
     * action changes nothing and sends no broadcast.
     */
    public static final String ACTION_LOAD =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614839770_f506960055.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614839770_f506960055.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614839770_f506960055.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614839770_f506960055.PlaylistManager.action.SAVE";
    public static final String EXTRA_FILENAME =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.app.acdcsongsalbumcollection.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614839770_f506960055.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614839770_f506960055.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614839770_f506960055.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614839770_f506960055.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.app.acdcsongsalbumcollection.Audioplayer_1614839770_f506960055.PlaylistManager.broadcast.ERROR";

    private static final String PREF_PREFIX = "com.app.acdcsongsalbumcollection.Audioplayer_1614839770_f506960055.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistFileTask loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the current playlist outlives the service instance, which IntentService stops
     * once its queue is empty.
     */
    static private Playlist sPlaylist;
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast method can use
     * it.
     */
    private android.support.v4.content.LocalBroadcastManager lbm;

    /**
     * Reads the status from preferences rather than the field, so callers without a service
     * instance see the last value written by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // UNKNOWN is the answer until the service has written any status.
        PlaylistStatus tValue = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = cw.getSharedPreferences(PREF_PREFIX, ContextWrapper.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; persistStatus writes this key with name().
            tValue = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return tValue;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent start this service whatever the action string
        // is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614839770_f506960055_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1614839770_f506960055_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1614839770_f506960055_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lbm = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     *  Cancels unfinished loading (unless a save is running) and expanding
     *  when the service goes away.
     */
    @Override
    public void onDestroy() {
        // loader also holds the save task from savePlaylist, so this check keeps a running save
        // from being marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Only a pending or running task is marked. Unlike a CANCEL intent, destroying the
            // service does not set cancelled.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing, not even a broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoading is true from here until a final status replaces
                // it.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day when the extra is missing
                final long kMaxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                // A null or empty name ends as ERROR_LOADING; broadcastError then omits the
                // filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation is checked only after loadPlaylist returns, so a CANCEL sent
                // earlier in this instance still lets the file be read before the result is
                // dropped.
                Playlist playlist = loadPlaylist(filename, kMaxAgeMillis);

                // if the playlist loading was cancelled, broadcast the error and return
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                // A null result covers stale, not found and read errors; the not-loaded broadcast
                // carries whichever status loadPlaylist left.
                if (playlist == null) {
                    broadcastIfNotLoaded(filename);
                } else {
                    broadcastIfLoaded(filename, playlist);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Local copy, so a later change to sPlaylist cannot switch the playlist being
                // expanded or its id.
                final Playlist origPlaylist = sPlaylist;
                if (origPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String origPlaylistId = origPlaylist.id;
                // All four ids must be sent: 0 is not a valid resource id, and getStringArray
                // throws Resources.NotFoundException for it.
                int expFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int expTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int expDescripsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int expTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // A missing filename extra gives null, which passes the empty-string test below,
                // so with the save flag set the save is tried and ends as ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns the save off even when the flag is true.
                boolean doSaveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                Playlist playlist = null;
                // if the playlist expanding was cancelled, broadcast the error
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                } else if (origPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The field is replaced before the arrays are read, so a CANCEL from now
                        // on reaches this expansion.
                        expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.mediaDb);
                        if (expander != null) {
                            String files[] = res.getStringArray(expFilesResId);
                            String titles[] = res.getStringArray(expTitlesResId);
                            String descrips[] = res.getStringArray(expDescripsResId);
                            String trackTypes[] = res.getStringArray(expTrackTypesResId);

                            // Only the id and mediaDb go through the constructor; the source's
                            // timestamp, track type, track mode and checksum are copied on here
                            // before expanding.
                            expander.sourceTimestamp = origPlaylist.timestamp;
                            expander.sourceTrackType = origPlaylist.trackType;
                            expander.sourceTrackMode = origPlaylist.trackMode;
                            expander.sourceChecksum = origPlaylist.checksum;

                            // A null playlist from this ends as ERROR_EXPANDING below.
                            playlist = expander.expandPlaylist(files, titles, descrips, trackTypes).getPlaylist();
                        }
                    }
                }

                // if the expander has been cancelled at some stage, bail out
                if (expander != null && expander.isCancelled()) {
                    // A cancel that arrives during expandPlaylist() wins over a built result.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the playlist first; broadcastExpanded then makes it the
                    // current one.
                    AudioService.onPlaylistExpanded(playlist);
                    // The expanded broadcast goes out before any save, so receivers see EXPANDED
                    // first, then SAVED or an error; the final status is SAVED or ERROR_SAVING.
                    broadcastExpanded(playlist);
                    if (doSaveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when it really writes; an unusable playlist
                // or name goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sPlaylist holds when this intent is handled; null ends as
                // ERROR_SAVING.
                Playlist playlist = sPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only for a fresh file. Every other outcome returns null with status
     * STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the read was cancelled.
     */
    private Playlist loadPlaylist(String filename, long kMaxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        // Stored in the field before load starts, so onStartCommand and onDestroy on the main
        // thread can mark this task.
        loader = new Playlist.PlaylistFileTask();
        if (loader != null) {
            try {
                // Taken before load(), so time spent reading does not count toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // a cancelled read leaves the status as it is; an interrupted one is an error
                if (!loader.isCancelled() && !loader.isInterrupted()) {
                    // Example: max age one day (86,400,000 ms), file written two hours ago gives
                    // 7,200,000, so FRESH; a modification time later than now gives a negative
                    // age, so STALE unless the max age is 0 or less.
                    long filetimeMillis = now - loader.timestamp;
                    // a max age of zero or less accepts a playlist of any age;
                    // an older one is only reported as stale
                    if (kMaxAgeMillis <= 0 || (filetimeMillis >= 0
                            && filetimeMillis <= kMaxAgeMillis)) {
                        // A stale file is read too, but only a fresh one becomes a playlist.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // STALE is the final status of this load; sPlaylist keeps its previous
                        // value, and the not-loaded broadcast carries STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isInterrupted()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }

            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass; the other order does not compile.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                // Any other read failure ends as ERROR_LOADING.
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            // UNKNOWN marks that no error occurred.
            if (errorStatus != PlaylistStatus.UNKNOWN) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field so onStartCommand and onDestroy can reach the save task.
            loader = new Playlist.PlaylistFileTask(playlist);
            if (loader == null) {
                return;
            }
            try {
                // SAVED and its broadcast follow only when save returns normally; with an
                // IOException, saved stays false and the block below reports ERROR_SAVING.
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                // saving failed
            }
        }

        // Covers a null playlist, a null or empty filename and a failed write alike.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is acted on here, on the main thread, because queued intents wait behind the
        // running one; handled in onHandleIntent it would only run after the job it should stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Stays true for the rest of this instance, so later LOAD or EXPAND intents already
            // queued in it also end as cancelled.
            cancelled = true;
            // loader may hold a load or a save task, and here it is marked whatever the status,
            // unlike in onDestroy.
            if (loader != null) {
                loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() asks the service to stop, which leads to onDestroy and its own cancel
            // checks.
            stopSelf();
        }
        // Passed on to super, so the CANCEL intent is also queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field and the preference are written together: the broadcasts read the field,
        // readStatus reads the preference.
        status = newStatus;
        persistStatus(PREF_STATUS, status);
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value as soon as setStatus
     * returns.
     */
    private void persistStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sp = getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Does nothing for a null playlist; the LOAD branch only calls it with a non-null one.
     */
    private void broadcastIfLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent playlistIntent = new Intent();
            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // sPlaylist is set before sending, so a receiver calling getCurrentPlaylist gets this
            // playlist.
            sPlaylist = playlist;
            playlistIntent.putExtra(EXTRA_FILENAME, filename);
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // LocalBroadcastManager reaches only receivers registered in this process, and
            // delivers on the main thread rather than on this worker.
            lbm.sendBroadcast(playlistIntent);
        }
    }

    /**
     * Carries no playlist id, since none was loaded; the reason is only in the status extra.
     */
    private void broadcastIfNotLoaded(String filename) {
        Intent playlistIntent = new Intent();
        playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends the status current at call time, so setStatus must come first.
        playlistIntent.putExtra(EXTRA_STATUS, status.name());
        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        lbm.sendBroadcast(playlistIntent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent playlistIntent = new Intent();
            playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaces the base playlist set through setCurrentPlaylist before the broadcast goes
            // out, as in broadcastIfLoaded.
            sPlaylist = playlist;
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            lbm.sendBroadcast(playlistIntent);
        }
    }

    /**
     * Sent only after a write that returned normally; a failed save sends BROADCAST_ERROR instead,
     * with the filename when there is one.
     */
    private void broadcastPlaylistSaved(String filename) {

        Intent playlistIntent = new Intent();
        playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        lbm.sendBroadcast(playlistIntent);
    }

    /**
     * The filename and id extras are optional, so receivers must expect either to be missing, as
     * in an EXPAND error, which never carries a filename.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistIntent = new Intent();
        playlistIntent.setAction(BROADCAST_ERROR);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends the current status; every caller sets it just before.
        playlistIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        lbm.sendBroadcast(playlistIntent);
    }

    /**
     * Null until a load, expand or setCurrentPlaylist sets it; a stale, missing or failed load
     * keeps the previous value.
     */
    static Playlist getCurrentPlaylist() {
        return sPlaylist;
    }

    /**
     * Reads the persisted status, which stays EXPANDING if the process dies mid-expand.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus stat = readStatus(cw);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true while EXPANDING, since an expand with the save flag and a filename ends in a save.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus stat = readStatus(cw);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    /**
     * The action and broadcast names start with this prefix (for example ACTION_LOAD is this plus
     * "action.LOAD"); the EXTRA_ keys do not. The same string names the preferences file.
     */
    public static String getActionPrefix() {
        return PREF_PREFIX + ".";
    }

    /**
     * Sets the source that ACTION_EXPAND expands and ACTION_SAVE writes; it must be set before
     * those intents are started.
     */
    static void setCurrentPlaylist(Playlist value) {
        sPlaylist = value;
    }

}
