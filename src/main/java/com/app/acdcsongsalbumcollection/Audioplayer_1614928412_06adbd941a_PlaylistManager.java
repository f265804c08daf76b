/*
 * Runs playlist loads, expansions and saves one intent at a time on the IntentService worker
 * thread, driven by the load, expand, save and cancel actions. A load reads a playlist file and
 * rejects it when it is older than a maximum age. An expand rebuilds the current playlist from
 * four string-array resources and can then save the result. Each step writes a PlaylistStatus both
 * to a field and to SharedPreferences, so the static getters can read progress from any component.
 * Results go out as local broadcasts, and the loaded or expanded playlist is kept in a static
 * field that expand and save read next. Cancellation arrives through onStartCommand on the main
 * thread, which is why the task fields are volatile.
 */
package com.app.acdcsongsalbumcollection;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, expanding and saving of Playlists.
 */
public class Audioplayer_1614928412_06adbd941a_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance. It is set by a successful load or expand,
     * or by setCurrentPlaylist, and a failed load leaves the previous value in place.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and save. The main thread reads it in onStartCommand and onDestroy to
     * mark it cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistFileTask fileTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * In-memory copy of the last status set. broadcastError reads it, so setStatus must run before
     * broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand, and checked by the load and expand paths.
     */
    private volatile boolean cancelled;


    /**
     * Every ACTION_ and BROADCAST_ constant below starts with this prefix; the EXTRA_ keys do not.
     */
    public static String getActionPrefix(){ return "com.app.acdcsongsalbumcollection.Audioplayer_1614928412_06adbd941a.PlaylistManager."; }
    private static final String ACTION_LOAD = "com.app.acdcsongsalbumcollection.Audioplayer_1614928412_06adbd941a.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.app.acdcsongsalbumcollection.Audioplayer_1614928412_06adbd941a.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.app.acdcsongsalbumcollection.Audioplayer_1614928412_06adbd941a.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.app.acdcsongsalbumcollection.Audioplayer_1614928412_06adbd941a.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED      = "com.app.acdcsongsalbumcollection.Audioplayer_1614928412_06adbd941a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.app.acdcsongsalbumcollection.Audioplayer_1614928412_06adbd941a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED    = "com.app.acdcsongsalbumcollection.Audioplayer_1614928412_06adbd941a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED       = "com.app.acdcsongsalbumcollection.Audioplayer_1614928412_06adbd941a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                = "com.app.acdcsongsalbumcollection.Audioplayer_1614928412_06adbd941a.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.app.acdcsongsalbumcollection.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREFERENCES_NAME = "com.app.acdcsongsalbumcollection.Audioplayer_1614928412_06adbd941a.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // One day.
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * IntentService uses the name passed here to name its worker thread.
     */
    public Audioplayer_1614928412_06adbd941a_PlaylistManager(){
        super(Audioplayer_1614928412_06adbd941a_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates a service intent for loading a playlist from a file, regardless of its age.
     * @param context
     * @param filename The name of the file to load.
     * @return The Intent to be used for launching the service.
     */
    static Intent createLoadIntent(Context context, @NonNull String filename){
        // Explicit intent aimed at this service, with no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614928412_06adbd941a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, is interrupted, is stale, is missing or can't be read. When
     * cancelled, the status stays as the caller set it; when interrupted, it is ERROR_LOADING.
     */
    private Playlist loadPlaylist(@NonNull String filename, long maxAgeMillis){
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFileTask();
        if(fileTask != null) {
            try {
                // The time is taken before the file is read, so the read's own duration is not
                // counted in the age.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);
                if (fileTask.isInterrupted()){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // When cancelled, the status is left as LOADING, and onHandleIntent then replaces
                // it with CANCELLED_LOADING.
                if (fileTask.isCancelled() || fileTask.isInterrupted()){
                    return playlist;
                }
                // Example with maxAgeMillis 86400000: a file stamped 90000000 ms before now has an
                // age of 90000000, which is over the limit, so the status is STALE. A timestamp
                // later than now gives a negative age and is also STALE.
                long age = now - fileTask.timestamp;
                if(maxAgeMillis > 0
                        && (age < 0 || age > maxAgeMillis)){
                    // The existing playlist is too old, or its age is negative; don't use it.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                else{
                    playlist = fileTask.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is handed the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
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

    /** @return The status of the most recent playlist loading, expanding, saving or cancelation. */
    static PlaylistStatus getStatus(@NonNull ContextWrapper context){
        // Reads the persisted value rather than a field, so it works from any ContextWrapper
        // without a running service. The stored string must be a PlaylistStatus name, because
        // valueOf throws on any other string.
        PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(prefs != null){
            if(prefs.contains(KEY_STATUS)) {
                statusResult = PlaylistStatus.valueOf(
                        prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())
                );
            }
        }
        return statusResult;
    }


    static void setCurrentPlaylist(Playlist playlist){ currentPlaylist = playlist; }

    private void savePlaylist(Playlist playlist, String filename){
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistFileTask(playlist);
            if(fileTask == null){return;}
            try {
                fileTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both on rejected input and after an IOException, because the success path
        // returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus value){
        status = value;
        // The field and the preference are kept in step, so broadcasts and the static getters
        // report the same status.
        persistStatus(KEY_STATUS, value);
    }

    private void broadcastPlaylistSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    private void persistStatus(String key, PlaylistStatus value){
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made straight afterwards sees
                // the new value.
                editor.commit();
            }
        }
    }


    static boolean isExpanding(@NonNull ContextWrapper context){
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status, so they reflect the most recent setStatus from any
     * service instance.
     */
    static boolean isLoadingOrExpanding(@NonNull ContextWrapper context){
        PlaylistStatus status = getStatus(context);
         return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(@NonNull ContextWrapper context){
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Listeners learn what failed from the EXTRA_STATUS value. The filename and id extras are
     * added only when present.
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist(){ return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, since every broadcast helper uses it. Its
        // broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file task is not cancelled while saving, so a save in progress is left to finish.
        if(status != PlaylistStatus.SAVING &&
                fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
            fileTask.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
        }
        if(expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename
                        = intent.getStringExtra(EXTRA_FILENAME);
                // Intents that lack the extra get the one-day default. createLoadIntent always
                // passes 0.
                final long maxAgeMillis
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

                if(filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // A cancel seen through any of the three flags is reported as CANCELLED_LOADING,
                // even when loadPlaylist already returned a playlist.
                if(cancelled
                        || (fileTask != null && fileTask.isCancelled())
                        || (expandTask != null && expandTask.isCancelled())
                        ){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status now holds the reason loadPlaylist recorded, such as STALE, NOT_FOUND
                // or ERROR_LOADING, and it goes into the broadcast.
                if(playlist == null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }

                if(playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only on success, before the broadcast, so
                    // receivers that call getCurrentPlaylist get the new one.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else if(ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the playlist.
                final Playlist playlist = currentPlaylist;
                // Expansion works on whatever an earlier load, expand or setCurrentPlaylist left
                // in currentPlaylist.
                if(playlist == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so the error broadcasts below can name the source playlist.
                final String currentPlaylistId = playlist.id;
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename other than the empty string.
                final boolean saveExpandedPlaylist = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // Checked before any resource is read, so a cancel that arrives first skips the
                // expansion work.
                if(cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if(playlist != null){
                    final Resources resources = getResources();
                    if(resources != null){
                        // The expander is stored in the field so onStartCommand and onDestroy can
                        // cancel it while it runs.
                        expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.mediaDb);
                        if(expandTask != null){
                            final String[] files = resources.getStringArray(filesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            final String[] types = resources.getStringArray(typesResourceId);
                            final Playlist.PlaylistExpander expander = expandTask;
                            // Header state is copied so the expanded playlist keeps what the
                            // original had.
                            expander.sourceTimestamp = playlist.timestamp;
                            expander.sourceTrackType = playlist.trackType;
                            expander.sourceTrackMode = playlist.trackMode;
                            expander.sourceChecksum = playlist.checksum;
                            expandedPlaylist = expander.expandPlaylist(files, titles, descriptions, types).getPlaylist();
                        }
                    }
                }

                // A cancel that arrives during expansion wins over both success and failure.
                if((expandTask != null && expandTask.isCancelled())
                        ){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                if(expandedPlaylist == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                else{
                    // The persisted status becomes EXPANDED before AudioService and the broadcast
                    // receivers are told.
                    setStatus(PlaylistStatus.EXPANDED);
                    // The AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                }
                if(expandedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the source one, so a later save intent writes
                    // the expanded version.
                    currentPlaylist = expandedPlaylist;
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
                // The save runs after the expanded broadcast, so the final persisted status is
                // SAVED or ERROR_SAVING rather than EXPANDED.
                if(saveExpandedPlaylist) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else if(ACTION_SAVE.equals(action)){
                setStatus(PlaylistStatus.SAVING);

                // With no current playlist, savePlaylist records ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME)
                );
            }
            else if(ACTION_CANCEL.equals(action)){
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            final String action = intent.getAction();
            // Runs on the main thread while onHandleIntent may be busy on the worker thread, so
            // the flags are set directly here instead of waiting in the intent queue.
            if(ACTION_CANCEL.equals(action)){
                cancelled = true;
                if(fileTask != null) {
                    fileTask.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
                }
                if(expandTask != null) {
                    expandTask.cancel();
                }
                // Asks the service to stop; onDestroy then cancels any task that is still pending
                // or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued, so it also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
