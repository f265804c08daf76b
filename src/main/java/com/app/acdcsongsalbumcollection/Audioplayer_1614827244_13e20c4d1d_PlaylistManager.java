/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * in a volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the isLoading, isSaving and isExpanding helpers. The static currentPlaylist ties
 * the actions together: LOAD sets it, EXPAND reads it as input and replaces it, and SAVE writes it
 * out, so EXPAND and SAVE need a prior LOAD or setCurrentPlaylist. A CANCEL intent, handled on the
 * main thread in onStartCommand, flags the running file task or expander and stops the service.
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

public class Audioplayer_1614827244_13e20c4d1d_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance for as long as the process lives; it is written
     * only through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistFileTask fileTask;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never reset within an instance, so after a CANCEL, later LOAD and EXPAND intents handled by
     * the same instance also report a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1614827244_13e20c4d1d_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1614827244_13e20c4d1d_PlaylistManager");
    }

    /**
     * Callers set the failure status first, because it is sent as the STATUS extra; FILENAME and
     * PLAYLIST_ID are added only when non-null, so receivers must allow for either extra being
     * absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.app.acdcsongsalbumcollection.Audioplayer_1614827244_13e20c4d1d.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
            i.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            i.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Sent only after the save finished without an IOException.
     */
    private void broadcastSaved(String fileName) {
        Intent i = new Intent();
        i.setAction("com.app.acdcsongsalbumcollection.Audioplayer_1614827244_13e20c4d1d.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns null unless the file was read. The status ends as FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING, or stays as the caller set it after a cancel. For example, with a max
     * age of 86400000 a file modified 2 hours ago is 7200000 ms old and is read. A file dated in
     * the future has a negative age and counts as stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        // Kept in the field so that a CANCEL or onDestroy on the main thread can mark this task as
        // cancelled while load runs.
        this.fileTask = new Playlist.PlaylistFileTask();
        if (this.fileTask != null) {
            try {
                // Taken before load, so time spent there does not add to the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.fileTask.load(this, fileName);
                if (this.fileTask.isCancelled() || this.fileTask.isInterrupted()) {
                    if (this.fileTask.isInterrupted()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long fileAgeInMillis = currentTimeMillis - this.fileTask.timestamp;
                // A non-positive maximum age accepts the file regardless of its age
                if (maxAgeMillis <= 0 || (fileAgeInMillis >= 0 && fileAgeInMillis <= maxAgeMillis)) {
                    // Every load started from createLoadIntent reaches this branch, because that
                    // intent carries a maximum age of 0.
                    playlist = this.fileTask.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, but currentPlaylist is set only later in
                    // broadcastLoaded, and only if onHandleIntent finds no cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty name or a null playlist fails at once with ERROR_SAVING, before any file
        // task is created.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any load task in the field; onDestroy does not cancel it while the status is
        // SAVING, but a CANCEL intent still marks it.
        this.fileTask = new Playlist.PlaylistFileTask(playlist);
        if (this.fileTask != null) {
            try {
                this.fileTask.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Each status change is written to disk, so readers in other components see it even after this
     * service has stopped.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.app.acdcsongsalbumcollection.Audioplayer_1614827244_13e20c4d1d.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus right after
                // this returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Builds an explicit LOAD intent for this service with a maximum age of 0, so the file is read
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent("com.app.acdcsongsalbumcollection.Audioplayer_1614827244_13e20c4d1d.PlaylistManager.action.LOAD", null, context, Audioplayer_1614827244_13e20c4d1d_PlaylistManager.class);
        i.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME", fileName);
        i.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reflects the last status any instance stored; a missing key gives UNKNOWN, and a stored
     * string that is not a PlaylistStatus constant name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences("com.app.acdcsongsalbumcollection.Audioplayer_1614827244_13e20c4d1d.PlaylistManager", Context.MODE_PRIVATE);
        return (prefs == null || !prefs.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Every action, broadcast and the preferences file name begin with this prefix; the extra keys
     * use a shorter prefix without it.
     */
    public static String getPrefix() {
        return "com.app.acdcsongsalbumcollection.Audioplayer_1614827244_13e20c4d1d.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels the file task only when no save is in progress and the task is still pending or
        // running.
        if (!(this.status == PlaylistStatus.SAVING || this.fileTask == null || (!this.fileTask.isPending() && !this.fileTask.isRunning()))) {
            this.fileTask.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
        }
        // A pending or running expander is cancelled before the worker thread is shut down by
        // super.onDestroy.
        if (!(this.expander == null || (!this.expander.isRunning() && !this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading and, in isSaving, as saving: for EXPANDING all three helpers
     * return true, while for LOADING only isLoading does.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued, which lets
     * CANCEL reach a task that the worker thread is busy with.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // True only for a non-null intent whose action is CANCEL.
        if (!(intent == null || !"com.app.acdcsongsalbumcollection.Audioplayer_1614827244_13e20c4d1d.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.fileTask != null) {
                // Setting the state does not stop a load already in progress; loadPlaylist checks
                // isCancelled after load returns.
                this.fileTask.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // CANCEL is still handed to IntentService, but onHandleIntent has no branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Does nothing for a null playlist; the current playlist is set before sending, so receivers
     * calling getCurrentPlaylist get the new one.
     */
    private void broadcastLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction("com.app.acdcsongsalbumcollection.Audioplayer_1614827244_13e20c4d1d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            i.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME", fileName);
            i.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(i);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.app.acdcsongsalbumcollection.Audioplayer_1614827244_13e20c4d1d.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before the file name is checked, so a rejected request moves from LOADING
                // to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is 86400000 ms, one day.
                long maxAgeMillis = intent.getLongExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // Cancellation wins even over a successful load, so currentPlaylist is not
                // replaced; an expander left cancelled by an earlier EXPAND in this instance also
                // counts.
                if (this.cancelled || ((this.fileTask != null && this.fileTask.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    broadcastLoaded(fileName, playlist);
                } else {
                    // STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                    Intent i = new Intent();
                    i.setAction("com.app.acdcsongsalbumcollection.Audioplayer_1614827244_13e20c4d1d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.STATUS", this.status.name());
                    i.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(i);
                }
            } else if ("com.app.acdcsongsalbumcollection.Audioplayer_1614827244_13e20c4d1d.PlaylistManager.action.EXPAND".equals(action)) {
                // Set before the current playlist is checked, so a missing playlist moves from
                // EXPANDING to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist partialPlaylist = getCurrentPlaylist();
                if (partialPlaylist != null) {
                    String playlistName = partialPlaylist.id;
                    // The resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, which would leave
                    // the status at EXPANDING.
                    int filesId = intent.getIntExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrId = intent.getIntExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME");
                    // A null file name passes this check, so with the flag set savePlaylist later
                    // reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(fileName) && intent.getBooleanExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded;
                    // A CANCEL that arrived before expansion starts ends the request without
                    // building an expander.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                        return;
                    } else if (partialPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a CANCEL or onDestroy can cancel it during
                            // expandPlaylist.
                            this.expander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.mediaDb);
                            if (this.expander != null) {
                                // The expander starts from the partial playlist's header, and
                                // expandPlaylist adds the resource arrays.
                                this.expander.sourceTimestamp = partialPlaylist.timestamp;
                                this.expander.sourceTrackType = partialPlaylist.trackType;
                                this.expander.sourceTrackMode = partialPlaylist.trackMode;

                                this.expander.sourceChecksum = partialPlaylist.checksum;
                                expanded = this.expander.expandPlaylist(
                                        resources.getStringArray(filesId),
                                        resources.getStringArray(titlesId),
                                        resources.getStringArray(descrId),
                                        resources.getStringArray(trackTypesId)).getPlaylist();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // The result is used only when the expander was not cancelled during
                    // expansion; a null result then gives ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before it becomes the
                            // current one.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent i = new Intent();
                                i.setAction("com.app.acdcsongsalbumcollection.Audioplayer_1614827244_13e20c4d1d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only after a successful,
                                // uncancelled expansion.
                                setCurrentPlaylist(expanded);
                                i.putExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                                this.broadcastManager.sendBroadcast(i);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers may later
                            // see the status move on to SAVING and then SAVED or ERROR_SAVING.
                            if (shouldSave) {
                                savePlaylist(expanded, fileName);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistName);
                        return;
                    }
                    // Reached when the expander was cancelled while expandPlaylist ran.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistName);
                } else {
                    // No current playlist means there is nothing to expand, so the error carries
                    // neither a file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.app.acdcsongsalbumcollection.Audioplayer_1614827244_13e20c4d1d.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or no file name.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME"));
            }
        }
    }
}
