/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. A load intent reads
 * a playlist file and checks its age. An expand intent merges four string-array resources into the
 * static current playlist and can save the result. A save intent writes the current playlist to a
 * file. Status updates go both into the volatile field and into private shared preferences, so the
 * static readStatus-based helpers can report progress to other components. Results go out as local
 * broadcasts and to AudioService, and cancel intents are acted on in onStartCommand rather than
 * waiting in the queue.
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

public class Audioplayer_1614836418_1f5ad3e6f0_PlaylistManager extends IntentService {
    /**
     * These four action strings select the branch in onHandleIntent; ACTION_CANCEL is acted on
     * only in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.app.acdcsongsalbumcollection.Audioplayer_1614836418_1f5ad3e6f0.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.app.acdcsongsalbumcollection.Audioplayer_1614836418_1f5ad3e6f0.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.app.acdcsongsalbumcollection.Audioplayer_1614836418_1f5ad3e6f0.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.app.acdcsongsalbumcollection.Audioplayer_1614836418_1f5ad3e6f0.PlaylistManager.action.CANCEL";
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.app.acdcsongsalbumcollection.Audioplayer_1614836418_1f5ad3e6f0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.app.acdcsongsalbumcollection.Audioplayer_1614836418_1f5ad3e6f0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.app.acdcsongsalbumcollection.Audioplayer_1614836418_1f5ad3e6f0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.app.acdcsongsalbumcollection.Audioplayer_1614836418_1f5ad3e6f0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.app.acdcsongsalbumcollection.Audioplayer_1614836418_1f5ad3e6f0.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so receivers must match
     * these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written by updateStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile; it also supplies EXTRA_STATUS in every broadcast that carries one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the latest file task for either load or save, so onDestroy and onStartCommand can
     * cancel it by setting its state.
     */
    private volatile Playlist.PlaylistFileTask loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a cancel intent sets this, it stays true for this instance, so later load and expand
     * intents handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance; a successful load or expand sets it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns null when the task is cancelled or interrupted, or when the file is stale, missing or
     * unreadable. The status written here tells these cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxpreviewAgeInMillis) {
        loader = new Playlist.PlaylistFileTask();
        if (loader == null) return null;
        Playlist playlist = null;
        try {
            // Taken before the read, so the age is measured from when loading began.
            long now = new java.util.Date().getTime();
            loader.load(this, filename);
            // Only an interrupt sets ERROR_LOADING here; a cancelled task leaves LOADING, which
            // onHandleIntent then replaces with CANCELLED_LOADING.
            if (loader.isInterrupted())
                updateStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isInterrupted())
                return null;
            // Example: now 10000, file timestamp 4000, limit 5000 gives age 6000, which is over
            // the limit, so the file is STALE; a timestamp later than now gives a negative age and
            // is also STALE; a limit of 0 skips the check.
            long previewAge = now - loader.timestamp;
            if (maxpreviewAgeInMillis > 0 && (previewAge < 0 || previewAge > maxpreviewAgeInMillis))
                // Playlist is stale
                updateStatus(PlaylistStatus.STALE);
            else {
                playlist = loader.createPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        } catch (FileNotFoundException fnf) {
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Static, so any component with a context can query progress; it reads the same preferences
     * file and key that writeStatus uses. It returns UNKNOWN if nothing was ever written, and
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                "com.app.acdcsongsalbumcollection.Audioplayer_1614836418_1f5ad3e6f0.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
            status = PlaylistStatus
                    .valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * IntentService requires a no-argument constructor; the name passed up labels its worker
     * thread.
     */
    public Audioplayer_1614836418_1f5ad3e6f0_PlaylistManager() {
        super("Audioplayer_1614836418_1f5ad3e6f0_PlaylistManager");
    }

    /**
     * Matches the start of every action and broadcast string above, but not the extra keys.
     */
    public static String getActionPrefix() {
        return "com.app.acdcsongsalbumcollection.Audioplayer_1614836418_1f5ad3e6f0.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * helpers return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses broadcastManager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone, so the loader is flagged only while status is anything
        // other than SAVING.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning()  || loader.isPending())) {
            loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so readers briefly see
                // LOADING even for a request that fails at once.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86400000 ms, that is 24 hours; buildLoadIntent passes 0, which
                // turns the age check off.
                final long maxPreviewAgeInMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist result = loadPlaylist(filename, maxPreviewAgeInMillis);
                // An expander cancelled earlier in this instance also makes this load report
                // cancellation, even if the file read succeeded.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {// dicancel
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (result != null) {
                        if (result != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is set before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = result;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // A local snapshot shadows the static, so the null check, the id and the merge all
                // refer to the same playlist.
                final Playlist currentPlaylist = Audioplayer_1614836418_1f5ad3e6f0_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String currentPlaylistId = currentPlaylist.id;
                // Each resource ID defaults to 0, and Resources.getStringArray throws
                // NotFoundException for an ID with no array, so callers must supply all four.
                final int trackUriResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int trackResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int textResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int extTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with an empty filename, nothing is saved. A null filename passes this
                // test, and savePlaylist then records ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist result = null;
                // A cancel that arrived before the merge returns without creating an expander.
                if (cancelled) {// dicancel
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    result = currentPlaylist != null ? mergeWithAddendumAndCache(trackUriResId,
                            trackResId, textResId, extTypeResId, currentPlaylist) : null;
                }
                // A cancel that lands during expandPlaylist discards any result and reports
                // CANCELLED_EXPANDING.
                if ((this.expander != null && this.expander.isCancelled())) {// dicancel
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                } else {
                    if (result != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService and the static field both get the merged result.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1614836418_1f5ad3e6f0_PlaylistManager.currentPlaylist = result;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    // The save runs after the EXPANDED broadcast, so status then moves on to
                    // SAVING and ends as SAVED or ERROR_SAVING.
                    if (result != null && saveAfterExpanding)
                        savePlaylist(result, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // The static playlist is saved; if it is null, or the filename is null or empty,
                // savePlaylist ends with ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread, so
        // the cancel flags reach a running load or expansion at once instead of waiting behind it.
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
        // The superclass queues every intent, including a cancel intent, which then reaches the
        // empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist mergeWithAddendumAndCache(int trackUriResId, int trackResId, int textResId,
            int extTypeResId, Playlist currentPlaylist) {
        Playlist result = null;
        Resources resources = getResources();
        if (resources != null) {
            // The expander is stored in the field before expanding, so a cancel or onDestroy can
            // reach it while the merge runs.
            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.mediaDb);
            if (expander != null) {
                // The four arrays are read as files, titles, descriptions and track types, and are
                // passed to expandPlaylist in that order.
                String[] trackUris = resources.getStringArray(trackUriResId),
                        tracks = resources.getStringArray(trackResId),
                        ts = resources.getStringArray(textResId),
                        extTypes = resources.getStringArray(extTypeResId);
                // Copies timestamp, trackType, trackMode and checksum from the current playlist onto the
                // expanded one.
                expander.sourceTimestamp = currentPlaylist.timestamp;
                expander.sourceTrackType = currentPlaylist.trackType;
                expander.sourceTrackMode = currentPlaylist.trackMode;
                expander.sourceChecksum = currentPlaylist.checksum;
                result = expander.expandPlaylist(trackUris, tracks, ts, extTypes).getPlaylist();
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails before any task is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // This reuses the loader field; while status is SAVING, onDestroy leaves the task running.
        loader = new Playlist.PlaylistFileTask(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException ioe) {
            // An I/O failure falls through to the ERROR_SAVING status and error broadcast below.
            ioe.printStackTrace();
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void updateStatus(PlaylistStatus status) {
        // The field is set first because the broadcast helpers read it; the preferences copy
        // serves the static readers.
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String statusExtra, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                "com.app.acdcsongsalbumcollection.Audioplayer_1614836418_1f5ad3e6f0.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(statusExtra, status.name());
                // commit writes synchronously, so once this returns, readStatus in other
                // components sees the new value.
                e.commit();
            }
        }
    }

    private void broadcastError(String filename, String trackUriPrefix) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers which step failed, because the same error action covers
        // loading, expanding and saving.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        // Callers pass the playlist id as trackUriPrefix, and it travels under EXTRA_PLAYLIST_ID.
        if (trackUriPrefix != null) i.putExtra(EXTRA_PLAYLIST_ID, trackUriPrefix);
        broadcastManager.sendBroadcast(i);
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1614836418_1f5ad3e6f0_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 means the loaded file is accepted whatever its timestamp; the
        // filename is checked only later, in onHandleIntent.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
}
