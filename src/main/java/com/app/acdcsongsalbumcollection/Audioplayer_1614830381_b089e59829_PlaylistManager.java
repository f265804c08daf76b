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
 * Runs load, expand, save and cancel actions one at a time on the IntentService worker thread.
 * Each status change is also written to shared preferences, so the static query methods work
 * without a running instance.
 */
public class Audioplayer_1614830381_b089e59829_PlaylistManager extends IntentService
{
   private static final String PREFS_NAME =
   	"com.app.acdcsongsalbumcollection.Audioplayer_1614830381_b089e59829.PlaylistManager";
   
   private static final String PREFS_KEY_STATUS = "STATUS";
   
   /**
    * 24 * 3,600,000 = 86,400,000 ms. This applies only when a LOAD intent carries no max-age
    * extra.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600000;   // 1 day
   
   private static final String ACTION_PREFIX =
   	"com.app.acdcsongsalbumcollection.Audioplayer_1614830381_b089e59829.PlaylistManager.action.";
   
   private static final String BROADCAST_PREFIX =
   	"com.app.acdcsongsalbumcollection.Audioplayer_1614830381_b089e59829.PlaylistManager.broadcast.";
   
   private static final String EXTRA_PREFIX =
   	"com.app.acdcsongsalbumcollection.PlaylistManager.extra.";
   
   private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
   
   private static final String BROADCAST_PLAYLIST_LOADED =
   	BROADCAST_PREFIX + "PLAYLIST_LOADED";
   
   private static final String BROADCAST_PLAYLIST_NOT_LOADED =
   	BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   
   private static final String BROADCAST_PLAYLIST_EXPANDED =
   	BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   
   private static final String BROADCAST_PLAYLIST_SAVED =
   	BROADCAST_PREFIX + "PLAYLIST_SAVED";
   
   private static final String BROADCAST_ERROR =
   	BROADCAST_PREFIX + "ERROR";
   
   private static final String EXTRA_FILENAME =
   	EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_PLAYLIST_ID =
	   	EXTRA_PREFIX + "PLAYLIST_ID";   
   private static final String EXTRA_STATUS =
   		EXTRA_PREFIX + "STATUS";   
   private static final String EXTRA_MAX_AGE_MILLISECS =
	   	EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_FILES_RES_ID =
	   	EXTRA_PREFIX + "FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID =
	   	EXTRA_PREFIX + "TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID =
	   	EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID =
	   	EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
	   	EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

   /**
    * Null means the extra is left out of the broadcast entirely.
    */
   private static final String NO_FILENAME = null;
   private static final String NO_PLAYLIST_ID = null;
   
   public static String getIntentPrefix()
   {
   	return Audioplayer_1614830381_b089e59829_PlaylistManager.PREFIX;
   }
   
   public static final String PREFIX = 
   	"com.app.acdcsongsalbumcollection.Audioplayer_1614830381_b089e59829.PlaylistManager.";
   
   /**
    * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
    */
   private volatile PlaylistStatus status;

   /**
    * Holds the load task and later the save task, so onDestroy checks status before cancelling it.
    */
   private volatile Playlist.PlaylistFileTask loader;
   
   private volatile Playlist.PlaylistExpander expander;
   
   /** Set to true when cancel requested. */
   private volatile boolean cancelled;
   
   /** Reference to the {@link LocalBroadcastManager} singleton */
   private LocalBroadcastManager broadcastManager;
   
   /** The most recently loaded or expanded playlist, shared by all
    *  instances of this service. */
   
   private static Playlist loadedPlaylist;
   
   public Audioplayer_1614830381_b089e59829_PlaylistManager()
   {
      super("Audioplayer_1614830381_b089e59829_PlaylistManager");
      status = PlaylistStatus.UNKNOWN;
   }
   
   /** Creates an {@link Intent} to execute
    *  {@link #ACTION_LOAD} with the specified filename.
    *  The caller should start the returned intent with a call to
    *  {@link Context#startService(Intent)}.
    *  
    *  @param context the application context
    *  @param filename the formatted filename
    *  @return the Intent to execute ACTION_LOAD
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null,
                                 context,
                                 Audioplayer_1614830381_b089e59829_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A value of 0 turns off the staleness check, because loadPlaylist only applies a limit
      // greater than 0.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // load whatever's in file
      return intent;
   }
   
   /**
    * Reads the persisted status rather than the instance field, so this works from any component.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING ||
             status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING ||
             status == PlaylistStatus.EXPANDING;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // A save in progress is not cancelled on destroy; only a pending or running load is.
      if (this.status != PlaylistStatus.SAVING &&
          loader != null &&
          (loader.isPending() || loader.isRunning()))
      {
         loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
      }
      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();
      super.onDestroy();
   }
   
   /**
    * The IntentService calls this method from the default worker thread with
    * the intent that started the service. When this method returns, IntentService stops the service, as
    * appropriate.  Loads, expands or saves the playlist according to
    * the action specified in the intent.
    * @param intent the intent that invoked the service
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      // A null intent is ignored.
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            		                                      DEFAULT_MAX_AGE_MILLISECS);            
            // A null or empty filename fails before any file access. A null name is also omitted
            // from the error broadcast.
            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, NO_PLAYLIST_ID);
               return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked before the result, so a cancelled load reports
            // CANCELLED_LOADING even if a playlist came back.
            if (cancelled ||
                  (loader != null && loader.isCancelled()) ||
                  (expander != null && expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, NO_PLAYLIST_ID);
            }
            else if (playlist != null)
            {
               if (playlist != null)
               {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The shared playlist is set before broadcasting, so receivers calling
                  // getLoadedPlaylist see it.
                  Audioplayer_1614830381_b089e59829_PlaylistManager.loadedPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
            else
            {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // This is the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
               broadcastIntent.putExtra(EXTRA_STATUS, status.name());
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(broadcastIntent);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the shared playlist, so a successful load must come first.
            Playlist compressed = loadedPlaylist;            
            
            if (compressed == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(NO_FILENAME, NO_PLAYLIST_ID);
               return;
            }
            
            // The id is kept for the error broadcasts sent after expansion.
            final String compressedPlaylistId = compressed.id;

            // All four resource ids must be supplied. The default 0 is not a valid resource id,
            // and getStringArray throws Resources.NotFoundException for it.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename passes this test. savePlaylist then rejects it and reports
            // ERROR_SAVING.
            final boolean saveAfterExpanding =
               !"".equals(filename) &&
               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist;
            
            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(NO_FILENAME, compressed.id);
               playlist = null;
               return;
            }
            else if (compressed == null)
            {
               playlist = null;
            }
            else
            {
               Resources resources = this.getResources();
               
               if (resources == null)
               {
                  playlist = null;
               }
               else
               {
                  this.expander =
                     new Playlist.PlaylistExpander(compressed.id, compressed.mediaDb);
                  if (expander == null)
                     playlist = null;
                  else
                  {
                     String[] files = resources.getStringArray(filesId);
                     String[] titles = resources.getStringArray(titlesId);
                     String[] descriptions =
                        resources.getStringArray(descriptionsId);
                     String[] trackTypes =
                        resources.getStringArray(trackTypesId);
                     
                     // Header state is carried over so the expanded playlist keeps the same
                     // timestamp, track type, track mode and checksum.
                     expander.sourceTimestamp = compressed.timestamp;
                     expander.sourceTrackType = compressed.trackType;
                     expander.sourceTrackMode = compressed.trackMode;
                     expander.sourceChecksum = compressed.checksum;
                     
                     Playlist.PlaylistExpander expanded =
                        expander.expandPlaylist(files,
                                        titles,
                                        descriptions,
                                        trackTypes);
                     playlist = expanded.getPlaylist();
                  }
               }
            }
            
            // A cancelled expander wins over a playlist that was already built.
            if (expander != null && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(NO_FILENAME, compressedPlaylistId);
               return;
            }
            else if (playlist != null)
            {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService receives the expanded playlist.
               AudioService.onPlaylistExpanded(playlist);
               if (playlist != null)
               {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The expanded playlist replaces the shared one, so a later SAVE writes the
                  // expanded form.
                  Audioplayer_1614830381_b089e59829_PlaylistManager.loadedPlaylist = playlist;
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
               if (saveAfterExpanding)
               {
                  // savePlaylist moves status on from EXPANDED to SAVING, then to SAVED or
                  // ERROR_SAVING.
                  savePlaylist(playlist, filename);
                  return;
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(NO_FILENAME, compressedPlaylistId);
            }
            
            return;
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // A null shared playlist ends in ERROR_SAVING.
            Playlist playlist = loadedPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // handled in onStartCommand
         }
      }
   }
   
   /**
    * Runs on the main thread before the intent is queued. Cancel therefore takes effect at once
    * instead of waiting behind the current job.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            if (loader != null)
            {
               loader.state = Playlist.PlaylistFileTask.LoadState.CANCELLED;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            // The cancel intent is still passed to super and queued; onHandleIntent ignores it.
            this.stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
   
   /** Loads the {@link Playlist} identified by {@code filename} and returns it.
    *  If {@code maxAgeMillisecs} is &gt; 0 and the time elapsed since the playlist
    *  was last saved is &gt; {@code maxAgeMillisecs} or &lt; 0, then the playlist
    *  is assumed to be out-of-date and {@code null} is returned.
    *  
    *  @param filename file name of playlist to load
    *  @param maxAgeMillisecs maximum age of playlist before being deemed stale;
    *                         specify &gt; 0 value and stale playlist returns null;
    *                         specify &lt;= 0 and no max age limit
    *  @return the playlist, or null if the playlist is "stale" or could not be loaded
    */
   private Playlist loadPlaylist(String filename,
                                 long maxAgeMillisecs)
   {
      Playlist playlist = null;
      
      loader = new Playlist.PlaylistFileTask();
      
      if (loader != null)
      {
         try
         {
            // Example: saved at T, loaded at T + 1,800,000 gives an elapsed time of 30 minutes.
            // With the default limit of 86,400,000 that is fresh, while 90,000,000 would be stale.
            final long start = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled task returns null without setting a status; the caller reports the cancel.
            if (loader.isCancelled())
               return null;
            if (loader.isInterrupted())
            {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               return null;
            }
            final long elapsed = start - loader.timestamp;
            // A negative elapsed time, meaning the saved time is later than now, also counts as
            // stale when a limit is set.
            if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs))
            {
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            playlist = loader.createPlaylist(this);
            
            setStatus(PlaylistStatus.FRESH);
            
            // Hand the loaded playlist to the AudioService.
            AudioService.onPlaylistLoaded(playlist);
         }
         catch (FileNotFoundException e)
         {
            // This catch must precede the IOException catch, since Java rejects a subclass catch
            // after its superclass.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return playlist;      
   }
   
   static Playlist getLoadedPlaylist()
   {
   	return Audioplayer_1614830381_b089e59829_PlaylistManager.loadedPlaylist;
   }
   
   static void setLoadedPlaylist(Playlist playlist)
   {
   	Audioplayer_1614830381_b089e59829_PlaylistManager.loadedPlaylist = playlist;
   }
   
   /** Reads status from shared preferences.
    * 
    *  @param context the context
    *  @return last status stored in the preferences, or
    *          {@link PlaylistStatus#UNKNOWN} if no status stored
    *          or preference not found
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs =
         context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (prefs != null)
      {
         if (prefs.contains(PREFS_KEY_STATUS))
         {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                                                            PlaylistStatus.UNKNOWN.name()));
         }
      }
      return status;
   }
   
   /** Saves the playlist to file with the given {@code filename}.
    *  @param playlist to save
    *  @param filename name of the file
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      // A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus
      // an error broadcast.
      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         
         // Assigning loader here lets onDestroy skip cancelling it, because status is SAVING.
         loader = new Playlist.PlaylistFileTask(playlist);
         
         if (loader == null)
            return;
         
         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, NO_PLAYLIST_ID);
   }
   
   /** Sets status to the given {@code status}
    *  and stores silently to shared preferences.
    *  
    *  @param status to set
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      // Persisted on every change so readStatus reflects the latest step.
      writeStatus(PREFS_KEY_STATUS, status);
   }
   
   /** Broadcasts to the application a notification that an error
    *  occurred while loading, expanding or saving a playlist.
    *  
    *  @param filename the filename, or null
    *  @param playlistId the playlist id, or null
    */
   private void broadcastError(String filename,
                               String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The current status tells receivers which phase failed and whether it was cancelled.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(broadcastIntent);
      
   }
   
   private void broadcastPlaylistSaved(String filename)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(broadcastIntent);
   }
   
   /** Stores the specified {@code status} to shared preferences in file
    *  {@code PREFS_NAME} in mode {@code Context.MODE_PRIVATE},
    *  under the key {@code key}.
    *  
    *  @param key the key
    *  @param status to store
    */
   private void writeStatus(String key, PlaylistStatus status)
   {
      SharedPreferences prefs =
          getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
       if (prefs != null)
      {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null)
         {
            edit.putString(key, status.name());
            // commit writes synchronously, which is acceptable on the worker thread. Its result is
            // ignored.
            edit.commit();
         }
      }
   } 
}
