/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * saves each step's status to private shared preferences, and reports outcomes as local
 * broadcasts. A load reads a file through a PlaylistFileTask, checks its age, and on success puts
 * the result in the static loadedPlaylist. An expand builds a new playlist from that loaded one
 * plus four string-array resources, replaces it, and can then save it. A save writes
 * loadedPlaylist to a named file. A cancel request is caught in onStartCommand on the main thread,
 * which flags the running loader or expander while the worker is still busy.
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

public class Audioplayer_1614832286_250d178758_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, before any intent reaches onHandleIntent, and used for every broadcast this
     * service sends.
     */
    private LocalBroadcastManager broadcastManager;

    /** Playlist that is currently loaded (in memory) */
    private static Playlist loadedPlaylist;

    /**
     * In-memory copy of the last status passed to setStatus. The error and not-loaded broadcasts
     * send its name, so they report whatever was set just before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These three fields are volatile because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistFileTask loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only the cancel action sets this, and nothing resets it. After one cancel, every later load
     * or expand handled by the same instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Creates an {@link Audioplayer_1614832286_250d178758_PlaylistManager} which manages the loading, expanding and saving of playlist files.
     */
    public Audioplayer_1614832286_250d178758_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audioplayer_1614832286_250d178758_PlaylistManager");
    }

    /**
     * Passing a max age of 0 turns off the staleness check. Without this extra, onHandleIntent
     * falls back to 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent loadIntent = new Intent("com.app.acdcsongsalbumcollection.Audioplayer_1614832286_250d178758.PlaylistManager.action.LOAD", null, context, Audioplayer_1614832286_250d178758_PlaylistManager.class);
        loadIntent.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME", playlistFile);
        loadIntent.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return loadIntent;
    }

    /*
     * A max age of zero or less accepts a playlist file of any age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The task is stored in the field before load starts, so a cancel or onDestroy on the main
        // thread can mark this same task cancelled while it runs.
        loader = new Playlist.PlaylistFileTask();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before load. A file modified later than this instant gets a
                // negative age.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel this returns null and leaves the status unchanged, so onHandleIntent
                // decides what to report. An interruption ends in ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isInterrupted()) {
                    // Example: the clock reads 1000000 and the file timestamp is 400000, so age is
                    // 600000. With a one-day max age that is FRESH. With a max age of 0 the check
                    // is skipped.
                    final long age = currentTime - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the new playlist before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isInterrupted()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

            catch (FileNotFoundException e) {
                // This catch has to come before the IOException catch because
                // FileNotFoundException is a subclass of it. Java rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Stays null when the file is stale, cancelled, interrupted, missing or unreadable.
        // onHandleIntent works out which case happened from the cancel checks and from status.
        return playlist;
    }

    /**
     * Reads the same preferences file and key that writeStatus fills, and returns UNKNOWN if
     * nothing has been written yet. The result is the last status written, which may come from an
     * instance that has already stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs =
            contextWrapper.getSharedPreferences("com.app.acdcsongsalbumcollection.Audioplayer_1614832286_250d178758.PlaylistManager",
                                                Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(statusPrefs.getString("STATUS",
                                                                  PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Every action and broadcast name in this class starts with this prefix. The extra keys use a
     * different, shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.app.acdcsongsalbumcollection.Audioplayer_1614832286_250d178758.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code provide the playlist that a later expand or save works on, without going
     * through a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING plus an error broadcast. An IOException ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with a save task. onDestroy leaves the loader alone while
            // status is SAVING, so this write is not cancelled.
            loader = new Playlist.PlaylistFileTask(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // This return stops the success path from reaching the ERROR_SAVING step below.
                return;
            }

            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Update the playlist status and persist it in the shared preferences.
     * 
     * @param newStatus The new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The in-memory field and the preference are updated together, so other components
        // checking through readStatus see the same value the broadcasts send.
        writeStatus("STATUS", newStatus);
    }

    /**
     * Notify listeners that a playlist was successfully saved
     */
    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.app.acdcsongsalbumcollection.Audioplayer_1614832286_250d178758.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Notify listeners of a playlist error or cancellation, together with the current status.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.app.acdcsongsalbumcollection.Audioplayer_1614832286_250d178758.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcast.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcast.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, and isSaving below also counts it as saving, because
     * an expand can be followed by a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is not cancelled, so the file write can finish. An
        // active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*
     * Handles the load, expand and save actions. An expanded playlist is optionally saved to disk
     * afterwards.
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.app.acdcsongsalbumcollection.Audioplayer_1614832286_250d178758.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME");
                // Falls back to one day when the extra is missing. Intents built by
                // createLoadIntent always carry 0.
                final long maxAge =
                    intent.getLongExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                        86400000L);
                // A null or empty filename never reaches the loader. It is reported as
                // ERROR_LOADING with an error broadcast.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result. The cancelled flag, or an
                    // expander left cancelled by an earlier expand in this instance, also leads to
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            // notify listeners that the playlist file was loaded
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.app.acdcsongsalbumcollection.Audioplayer_1614832286_250d178758.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist changes only on success, so a failed or cancelled
                            // load keeps the playlist that was there before.
                            loadedPlaylist = playlist;
                            broadcast.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.PLAYLIST_ID",
                                               playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }

                    else {
                        // A null playlist without cancellation means the status is NOT_FOUND,
                        // STALE or ERROR_LOADING. That status name goes with the broadcast.
                        final Intent notFound = new Intent();
                        notFound.setAction("com.app.acdcsongsalbumcollection.Audioplayer_1614832286_250d178758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notFound.addCategory(Intent.CATEGORY_DEFAULT);
                        notFound.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.STATUS", status.name());
                        notFound.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notFound);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.app.acdcsongsalbumcollection.Audioplayer_1614832286_250d178758.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field so the rest of the expand works on one
                // playlist, even if setLoadedPlaylist is called meanwhile.
                final Playlist originalPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    // A missing resource id defaults to 0. The expand needs all four ids to name
                    // real string-array resources.
                    final int filesResourceId =
                        intent.getIntExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId =
                        intent.getIntExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResourceId =
                        intent.getIntExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResourceId =
                        intent.getIntExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                        intent.getStringExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME");
                    // A missing filename passes the empty check. If saving is requested,
                    // savePlaylist then turns that null name into ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point ends the expand before any resource
                    // is read. The return skips the result handling below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else {
                        if (originalPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.mediaDb);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResourceId);
                                    final String[] titles = resources.getStringArray(titlesResourceId);
                                    final String[] descriptions = resources.getStringArray(descResourceId);
                                    final String[] types = resources.getStringArray(trackTypesResourceId);
                                    // The expanded playlist takes its timestamp, track type, mode
                                    // and checksum from the source playlist.
                                    expander.sourceTimestamp = originalPlaylist.timestamp;
                                    expander.sourceTrackType = originalPlaylist.trackType;
                                    expander.sourceTrackMode = originalPlaylist.trackMode;
                                    expander.sourceChecksum = originalPlaylist.checksum;
                                    expandedPlaylist = expander.expandPlaylist(files,
                                                                          titles,
                                                                          descriptions,
                                                                          types).getPlaylist();
                                }
                            }
                        }
                    }
                    // If no expander was created, expandedPlaylist is still null, so this path
                    // ends in ERROR_EXPANDING rather than a cancelled status.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.app.acdcsongsalbumcollection.Audioplayer_1614832286_250d178758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist takes the place of the loaded one, so a
                                // later SAVE action writes the expanded version.
                                loadedPlaylist = expandedPlaylist;
                                broadcast.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.PLAYLIST_ID",
                                                   expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            if (save) {
                                // Saving runs after the EXPANDED broadcast and changes the stored
                                // status to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // An expand with no loaded playlist fails at once, with no playlist id in the
                    // broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.app.acdcsongsalbumcollection.Audioplayer_1614832286_250d178758.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself when its inputs are valid. If they are
                // not, it moves to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                             intent.getStringExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.app.acdcsongsalbumcollection.Audioplayer_1614832286_250d178758.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // earlier work is still running. The cancel intent is still passed to super, and
        // onHandleIntent ignores it.
        if (intent != null && "com.app.acdcsongsalbumcollection.Audioplayer_1614832286_250d178758.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Passing every intent to super is what queues it for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs =
            getSharedPreferences("com.app.acdcsongsalbumcollection.Audioplayer_1614832286_250d178758.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns already sees the new value.
                prefsEdit.commit();
            }
        }
    }
}
