/*
 * Runs an Android service that keeps an in-memory map from remote audio URIs to on-device files,
 * where each map belongs to a named cache file. It coordinates helper services that download
 * audio, save and load cache files, and update other caches. Requests arrive as start intents or
 * as direct calls on the bound service. Results come back as local broadcasts, which the four
 * inner receivers turn into status changes, outgoing broadcasts and a foreground download
 * notification. Maps are shared through a static registry keyed by cache file name. A
 * pending-download set and the saving and loading file names stop the same download, save or load
 * from starting twice.
 */
package com.app.acdcsongsalbumcollection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements IAudioCache by forwarding the queries and updates below to the current map. While
 * that map is null, as after onDestroy, they return false, an empty string or an empty item
 * instead.
 */
public class AudioCacheService extends Service implements IAudioCache
{
  /**
   * Actions of the local broadcasts this service sends. Every broadcast built here also adds the
   * default category.
   */
  static final String broadcastAlreadyInCache = "com.app.acdcsongsalbumcollection.AudioCache.broadcast.ALREADY_IN_CACHE";
  static final String broadcastDownloading = "com.app.acdcsongsalbumcollection.AudioCache.broadcast.DOWNLOADING";
  static final String broadcastDownloaded = "com.app.acdcsongsalbumcollection.AudioCache.broadcast.DOWNLOADED";
  static final String broadcastDeleted = "com.app.acdcsongsalbumcollection.AudioCache.broadcast.DELETED";
  static final String broadcastSaved = "com.app.acdcsongsalbumcollection.AudioCache.broadcast.SAVED";
  static final String broadcastLoaded = "com.app.acdcsongsalbumcollection.AudioCache.broadcast.LOADED";
  static final String broadcastCancelled = "com.app.acdcsongsalbumcollection.AudioCache.broadcast.CANCELLED";
  static final String broadcastError = "com.app.acdcsongsalbumcollection.AudioCache.broadcast.ERROR";
  /**
   * Sent on every status change of the current map, with the status name and the URI as extras.
   */
  private static final String broadcastStatusChange = "com.app.acdcsongsalbumcollection.AudioCache.broadcast.STATUS_CHANGE";
  /**
   * Start-intent actions read by onStartCommand. START only makes sure the service is running, and
   * SET_ITEM is accepted but does nothing.
   */
  static final String actionStart = "com.app.acdcsongsalbumcollection.AudioCache.action.START";
  static final String actionSetItem = "com.app.acdcsongsalbumcollection.AudioCache.action.SET_ITEM";
  static final String actionDelete = "com.app.acdcsongsalbumcollection.AudioCache.action.DELETE";
  static final String actionDownload = "com.app.acdcsongsalbumcollection.AudioCache.action.DOWNLOAD";
  static final String actionSaveCache = "com.app.acdcsongsalbumcollection.AudioCache.action.SAVE_CACHE";
  static final String actionLoadCache = "com.app.acdcsongsalbumcollection.AudioCache.action.LOAD_CACHE";
  /**
   * Private extras for traffic with the helpers: KEY and PATH name the item and its file for the
   * updater, and the rest describe download progress and origin.
   */
  private static final String extraKey = "com.app.acdcsongsalbumcollection.extra.KEY";
  static final String extraFile = "com.app.acdcsongsalbumcollection.extra.FILE";
  static final String extraFromUri = "com.app.acdcsongsalbumcollection.extra.FROM_URI";
  static final String extraToPath = "com.app.acdcsongsalbumcollection.extra.TO_PATH";
  static final String extraErrorMessage = "com.app.acdcsongsalbumcollection.extra.ERROR_MESSAGE";
  static final String extraAutoPlay = "com.app.acdcsongsalbumcollection.extra.AUTOPLAY";
  static final String extraAutoPlayIntent = "com.app.acdcsongsalbumcollection.extra.AUTOPLAY_INTENT";
  static final String extraOverwrite = "com.app.acdcsongsalbumcollection.extra.OVERWRITE";
  static final String extraFileName = "com.app.acdcsongsalbumcollection.extra.FILENAME";
  static final String extraOnlyIfChanged = "com.app.acdcsongsalbumcollection.extra.ONLY_IF_CHANGED";
  static final String extraStatus = "com.app.acdcsongsalbumcollection.extra.STATUS";
  static final String extraMergeAndDelete = "com.app.acdcsongsalbumcollection.extra.MERGE_AND_DELETE";
  private static final String extraPath = "com.app.acdcsongsalbumcollection.extra.PATH";
  private static final String extraProgressBytes = "com.app.acdcsongsalbumcollection.extra.PROGRESS_BYTES";
  private static final String extraTotalBytes = "com.app.acdcsongsalbumcollection.extra.TOTAL_BYTES";
  private static final String extraTimeStamp = "com.app.acdcsongsalbumcollection.extra.TIMESTAMP";
  private static final String extraAudioCacheFileName = "com.app.acdcsongsalbumcollection.extra.AUDIO_CACHE_FILENAME";
  private static final String extraUnacceptableMimeTypes = "com.app.acdcsongsalbumcollection.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String extraAcceptHeader = "com.app.acdcsongsalbumcollection.extra.ACCEPT_HEADER";

  // Actions and broadcasts of the helper services
  private static final String fileDownloaderActionCancel = "com.app.acdcsongsalbumcollection.FileDownloader.action.CANCEL";
  /**
   * Each group of result names is matched by one receiver filter in onCreate. The two action names
   * are sent to FileDownloader and AudioCacheUpdater as start intents.
   */
  private static final String fileDownloaderDownloaded = "com.app.acdcsongsalbumcollection.FileDownloader.broadcast.DOWNLOADED";
  private static final String fileDownloaderDownloading = "com.app.acdcsongsalbumcollection.FileDownloader.broadcast.DOWNLOADING";
  private static final String fileDownloaderProgress = "com.app.acdcsongsalbumcollection.FileDownloader.broadcast.PROGRESS";
  private static final String fileDownloaderCancelled = "com.app.acdcsongsalbumcollection.FileDownloader.broadcast.CANCELLED";
  private static final String fileDownloaderError = "com.app.acdcsongsalbumcollection.FileDownloader.broadcast.ERROR";
  private static final String saverSaved = "com.app.acdcsongsalbumcollection.AudioCacheSaver.broadcast.SAVED";
  private static final String saverCancelled = "com.app.acdcsongsalbumcollection.AudioCacheSaver.broadcast.CANCELLED";
  private static final String saverError = "com.app.acdcsongsalbumcollection.AudioCacheSaver.broadcast.ERROR";
  private static final String loaderLoaded = "com.app.acdcsongsalbumcollection.AudioCacheLoader.broadcast.LOADED";
  private static final String loaderFileNotFound = "com.app.acdcsongsalbumcollection.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  private static final String loaderCancelled = "com.app.acdcsongsalbumcollection.AudioCacheLoader.broadcast.CANCELLED";
  private static final String loaderError = "com.app.acdcsongsalbumcollection.AudioCacheLoader.broadcast.ERROR";
  private static final String updaterActionSetDownloaded = "com.app.acdcsongsalbumcollection.AudioCacheUpdater.action.SET_DOWNLOADED";
  private static final String updaterSaved = "com.app.acdcsongsalbumcollection.AudioCacheUpdater.broadcast.SAVED";
  private static final String updaterCancelled = "com.app.acdcsongsalbumcollection.AudioCacheUpdater.broadcast.CANCELLED";
  private static final String updaterError = "com.app.acdcsongsalbumcollection.AudioCacheUpdater.broadcast.ERROR";

  /**
   * Static, so it outlives any single service instance. It is created lazily as a
   * ConcurrentHashMap, which allows access from several threads.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;
  private static final String notifChannelId = "audio_cache";
  /**
   * Number of downloads counted into the foreground state. It rises once per started download and
   * falls when a pending download finishes, is cancelled or fails. It is clamped at zero, where
   * the service leaves the foreground.
   */
  private int activeDownloads;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Wall-clock times of the last status change and the last confirmed save. Both start at zero, so
   * nothing counts as unsaved until the first status change.
   */
  private long lastSaveTime, lastChangeTime;
  /**
   * URIs whose download was started here or seen beginning. The field is set back to null whenever
   * it becomes empty, so every reader checks for null first.
   */
  private Set<String> pendingDownloads;
  /**
   * Cache file the current map belongs to. While it is empty, saveIfChanged does nothing, because
   * startSaving ignores empty names.
   */
  private String currentFileName = "";
  /**
   * Cache file to load once the running save ends; it is emptied when that file is loaded.
   */
  private String pendingFileName = "";
  /**
   * File the saver is working on. Another save of the same name is ignored until SAVED, CANCELLED
   * or ERROR clears it.
   */
  private String savingFileName;
  /**
   * File the loader is working on. A repeat load request for it is ignored until a result clears
   * the name.
   */
  private String loadingFileName;
  /**
   * Optional outside listener; statusListener forwards each status change to it when it is
   * non-null.
   */
  private IAudioCache.StatusListener listener;

  /**
   * Sends every broadcast of this service and delivers the helpers' broadcasts to the receivers,
   * all within this process.
   */
  LocalBroadcastManager localBroadcastManager;

  /**
   * Broadcasts the result of deleting a cached file.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
  {
    @Override
    public final void onDeleteResult(String fromUri, String toPath, boolean success)
    {
      // Success yields a DELETED broadcast with both names. Failure yields an ERROR broadcast
      // whose message names the path.
      if (success)
        broadcastDeleted(fromUri, toPath);
      else
        broadcastErrorWithMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
    }
  };

  /**
   * Created with the instance, so the service has a map before onCreate runs. switchCache replaces
   * it whenever another cache file becomes current.
   */
  private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

  /**
   * Capacity passed to every AudioCacheMap this service creates.
   */
  static int getDefaultCapacity()
  {
    return 1024;
  }

  /**
   * Status listener attached to the current cache; broadcasts every status change and
   * forwards it to the registered listener.
   */
  private IAudioCache.StatusListener statusListener = new IAudioCache.StatusListener()
  {
    @Override
    public final void onStatusChanged(String fromUri, CacheItem.DownloadStatus status)
    {
      // Stamping the change time makes hasUnsavedChanges true until a save confirmation moves
      // lastSaveTime past it.
      lastChangeTime = System.currentTimeMillis();

      // Broadcast the new status
      Intent localIntent =
        new Intent()
          .setAction(broadcastStatusChange)
          .addCategory(Intent.CATEGORY_DEFAULT)
          .putExtra(extraStatus, status.name())
          .putExtra(extraFile, fromUri);
      localBroadcastManager.sendBroadcast(localIntent);

      // If a listener was registered, notify them
      if (null != listener)
        listener.onStatusChanged(fromUri, status);
    }
  };

  /**
   * Returns the file name without its path.
   */
  static String fileNameFromPath(String filePath)
  {
    // Null yields an empty string rather than null.
    if (null == filePath)
      return "";

    // A forward slash is searched first and a backslash only when there is none. So /music/a.mp3
    // gives a.mp3, C:\music\b.mp3 gives b.mp3, and song comes back unchanged.
    int index = filePath.lastIndexOf('/');
    if (index < 0)
      index = filePath.lastIndexOf('\\');
    if (index >= 0)
      filePath = filePath.substring(index + 1);

    return filePath;
  }

  /**
   * Stores the map under the cache file name, or removes the entry when the map is null. A null or
   * empty name is ignored, so an empty current file name never registers a map.
   */
  public static void registerCache(String fileName, AudioCacheMap map)
  {
    if (null == fileName || 0 >= fileName.length())
      return;

    if (null == cacheRegistry)
      cacheRegistry = new ConcurrentHashMap<>();
    if (null == cacheRegistry )
      return;

    if (null != map)
      cacheRegistry.put(fileName, map);
    else
      cacheRegistry.remove(fileName);
  }

  /**
   * Returns null for an empty name, an unknown name, or before anything has been registered.
   */
  public static AudioCacheMap getCache(String fileName)
  {
    if (null == fileName || 0 >= fileName.length())
      return null;
    return null != cacheRegistry ? cacheRegistry.get(fileName) : null;
  }

  /**
   * Records in private preferences that a cache file must not be loaded again. requestLoad reads
   * the same key; for example, the name cache2 uses notfound_cache2.
   */
  private static void markNotFound(Context context, String fromUri)
  {
    if (null == fromUri || 0 >= fromUri.length())
      return;
    SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
    if (null == prefs)
      return;
    SharedPreferences.Editor e = prefs.edit();
    if (null == e)
      return;
    e.putBoolean("notfound_" + fromUri, true);
    // apply writes to disk in the background, while later reads in this process already see the
    // new value.
    e.apply();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind returns a new binder wrapping this service, so clients can call its methods
    // directly.
    return new ServiceBinder<>(this);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Instantiate the local broadcast manager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // Static settings shared with the map class and the network helper. They are in place before
    // any command is handled, because onCreate runs before onStartCommand.
    AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
    NetworkUtils.context = getApplicationContext();

    // Create a notification manager
    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    // Android 8.0 and later post notifications only to a registered channel. This one has low
    // importance, is hidden on the lock screen, and has no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      // Create a notification channel for versions that require it
      String channelName = getString(R.string.audio_manager_notification_channel);
      NotificationChannel notificationChannel = new NotificationChannel(notifChannelId, channelName, NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);

      notificationManager.createNotificationChannel(notificationChannel);
    }

    // Instantiate the AudioCache if necessary
    if (null == cache || cache == AudioCacheMap.EMPTY_CACHE)
    {
      // The field may be null or the EMPTY_CACHE map here. Either case gets a fresh map so the
      // status listener has a real map to attach to.
      cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    }
    // Attaching the listener routes the map's status changes into broadcasts and into
    // lastChangeTime.
    cache.statusListener = statusListener;

    // Register the file downloader broadcast receiver
    if (null == downloaderReceiver)
    {
      // Each receiver is registered once, guarded by its null field, and its filter lists only
      // that helper's result actions. onDestroy unregisters each receiver and nulls its field
      // again.
      IntentFilter localFilter =
        new IntentFilter(fileDownloaderDownloaded);
      localFilter.addAction(fileDownloaderDownloading);
      localFilter.addAction(fileDownloaderProgress);
      localFilter.addAction(fileDownloaderCancelled);
      localFilter.addAction(fileDownloaderError);
      localFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (null != downloaderReceiver)
        localBroadcastManager.registerReceiver(downloaderReceiver, localFilter);
    }

    // Register the cache saver broadcast receiver
    if (null == saverReceiver)
    {
      IntentFilter localFilter =
        new IntentFilter(saverSaved);
      localFilter.addAction(saverCancelled);
      localFilter.addAction(saverError);
      localFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (null != saverReceiver)
      {
        localBroadcastManager.registerReceiver(saverReceiver, localFilter);
        // Registering the saver receiver also clears the saving name, so no stale name blocks the
        // first save.
        savingFileName = "";
      }
    }

    // Register the cache loader broadcast receiver
    if (null == loaderReceiver)
    {
      IntentFilter localFilter =
        new IntentFilter(loaderLoaded);
      localFilter.addAction(loaderFileNotFound);
      localFilter.addAction(loaderCancelled);
      localFilter.addAction(loaderError);
      localFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (null != loaderReceiver)
      {
        localBroadcastManager.registerReceiver(loaderReceiver, localFilter);
        // Likewise, the loading name starts empty, so the first load is never taken for a repeat.
        loadingFileName = "";
      }
    }

    // Register the cache updater broadcast receiver
    if (null == updaterReceiver)
    {
      IntentFilter localFilter =
        new IntentFilter(updaterSaved);
      localFilter.addAction(updaterCancelled);
      localFilter.addAction(updaterError);
      localFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (null != updaterReceiver)
        localBroadcastManager.registerReceiver(updaterReceiver, localFilter);
    }
  }

  @Override
  public void onDestroy()
  {
    // Receivers are removed first, so no helper result is handled while the service is being torn
    // down.
    if (null != downloaderReceiver)
    {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (null != saverReceiver)
    {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }

    if (null != loaderReceiver)
    {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }

    if (null != updaterReceiver)
    {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Runs before the listeners are detached and the map is dropped. startSaving registers the map
    // in the static registry, so it stays reachable after the field is cleared below. The save
    // starts only when a change is newer than the last save and a current file name is set.
    saveIfChanged();

    if (null != cache)
    {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, final int startId)
  {
    // Extract the action as it determines the service action to perform.
    final String action = intent.getAction();
    // Each action is compared in turn; an action matching none of them falls through to the return
    // with no effect.
    if (action.equals(actionStart))
    {
      // Nothing to do; the service just has to be running.
    }
    else if (action.equals(actionSaveCache))
    {
      String fileName = intent.getStringExtra(extraFileName);
      // A missing or empty file name falls back to the current one. If both are empty, startSaving
      // ignores the request.
      if ((null == fileName || 0 == fileName.length())
          && null != currentFileName && 0 < currentFileName.length())
      {
        fileName = currentFileName;
      }
      boolean onlyIfChanged = intent.getBooleanExtra(extraOnlyIfChanged, false);
      // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the last
      // confirmed save.
      if (!onlyIfChanged || hasUnsavedChanges())
        saveCache(fileName);
    }
    else if (action.equals(actionLoadCache))
    {
      String fileName = intent.getStringExtra(extraFileName);
      // Same fallback as for saving; loadCache ignores an empty name.
      if ((null == fileName || 0 == fileName.length())
          && null != currentFileName && 0 < currentFileName.length())
      {
        fileName = currentFileName;
      }
      loadCache(fileName);
    }
    else if (action.equals(actionSetItem))
    {
      // Not handled
    }
    else if (action.equals(actionDownload))
    {
      // Download audio file
      final String fileName = intent.getStringExtra(extraFromUri);
      final boolean overwrite = intent.getBooleanExtra(extraOverwrite, false);
      final boolean autoPlay = intent.getBooleanExtra(extraAutoPlay, false);
      final PendingIntent autoPlayIntent =
        intent.getParcelableExtra(extraAutoPlayIntent);

      // The result of startDownload is dropped here. A refused download, for example without a
      // network, leaves the item status unchanged.
      startDownload(fileName, overwrite, autoPlay, autoPlayIntent);
    }
    else if (action.equals(actionDelete))
    {
      final String fileName = intent.getStringExtra(extraFromUri);

      // Delete requests use the FROM_URI extra, the same key that downloads use.
      deleteCachedFile(fileName);
    }

    // Do not restart the service if it gets killed
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true asks Android to call onRebind rather than onBind when clients bind again
    // after all have unbound.
    return true;
  }

  @Override
  public final void setProgress(String fromUri, int percentage)
  {
    // These setters do nothing while the map is null.
    if (null != cache)
      cache.setProgress(fromUri, percentage);
  }

  @Override
  public final void setProgressAndStatus(String fromUri, int percentage, CacheItem.DownloadStatus status)
  {
    if (null != cache)
      cache.setProgress(fromUri, percentage, status);
  }

  @Override
  public final void setStatus(String fromUri, CacheItem.DownloadStatus status)
  {
    if (null != cache)
      cache.setStatus(fromUri, status);
  }

  /**
   * Checks if a file is available in the cache.
   */
  public final boolean isAvailable(String fromUri)
  {
    if (null != cache)
      return cache.isAvailable(fromUri);
    return false;
  }

  public final boolean hasCachedFile(String fromUri)
  {
    if (null != cache)
      return cache.hasCachedFile(fromUri);
    return false;
  }

  public final String getFilePath(String fromUri)
  {
    if (null != cache)
      return cache.getFilePath(fromUri);
    return "";
  }

  public final String getFileName(String fromUri)
  {
    if (null != cache)
      return cache.getFileName(fromUri);
    return "";
  }

  public final CacheItem getCacheItem(String fromUri)
  {
    if (null != cache)
      return cache.getCacheItem(fromUri);
    // Falls back to CacheItem.empty() instead of null while no map exists.
    return CacheItem.empty();
  }

  public final void setPinned(String fromUri, boolean isPinned)
  {
    if (null != cache)
      cache.setPinned(fromUri, isPinned);
  }

  public final String getCacheDirectory()
  {
    if (null != cache)
      return cache.getDirectory();
    return "";
  }

  /**
   * Downloads the requested file without overwriting an existing one and without autoplay.
   */
  public final boolean download(final String fromUri)
  {
    // Because startDownload reports success early, true also covers a file that is already cached
    // or already pending.
    return startDownload(fromUri, false, false, null);
  }

  private static final String ACCEPT_DEFAULT = "audio/*";
  private static final String CONTENT_TYPE_HTML = "text/html";

  /**
   * Starts downloading the file at the specified URI unless it is already pending or, when not
   * overwriting, already cached. If autoplay is requested, the pending intent is sent once the
   * download has completed.
   */
  public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
  {
    // A URI already in the pending set counts as started. A second request therefore neither
    // counts again toward activeDownloads nor starts another downloader.
    if (isPending(fromUri))
      return true;

    // Checked after the pending test, so a pending URI reports true even when the map is null.
    if (null == cache || null == fromUri || 0 >= fromUri.length())
      return false;

    // Unless overwriting, a cached entry is trusted only when its file still exists. A missing
    // file falls through and is downloaded again under a path from createFilePath.
    if (!overwrite && cache.hasCachedFile(fromUri))
    {
      String onDevice = cache.getFilePath(fromUri);
      // Confirm on-device file actually exists
      File f = new File(onDevice);
      if (f.exists())
      {
        // The item is reset to READY, and ALREADY_IN_CACHE carries the on-device path. No download
        // starts and the foreground state is untouched.
        cache.setStatus(fromUri, CacheItem.DownloadStatus.READY);
        broadcastAlreadyInCache(fromUri, onDevice);

        return true;
      }
    }

    // Without a connection the request fails before any notification, status or counter change, so
    // nothing has to be undone.
    if (!NetworkUtils.isConnected())
      return false;

    // Enters the foreground state with empty text once the downloader is sure to be started, so
    // each started download counts once toward activeDownloads. Progress broadcasts fill in the
    // text and the bar later.
    Notification notification =
      getNotificationBuilder()
        .setContentText("")
        .build();
    // The counter rises here once per download that reaches this point. The receivers lower it
    // again when a pending download finishes, is cancelled or fails.
    startForegroundNotification(notification);

    cache.setStatus(fromUri, CacheItem.DownloadStatus.QUEUED);

    File cacheDir = new File(cache.getDirectory());
    // mkdirs creates the audio directory and any missing parents; an existing directory is left as
    // it is.
    cacheDir.mkdirs();

    // Generate a new file name for the target file
    String newFileName = cache.createFilePath(fromUri);
    // Add the file name and path
    cache.setPath(fromUri, newFileName);

    // Create the intent
    Intent intent = new Intent(this, FileDownloader.class);
    // Add extras
    intent.putExtra(extraFromUri, fromUri);
    // The target path is read back from the map after setPath, so the downloader writes exactly
    // where the map points.
    intent.putExtra(extraToPath, cache.getFilePath(fromUri));
    intent.putExtra(extraAcceptHeader, ACCEPT_DEFAULT);
    intent.putExtra(extraAutoPlay, autoPlay);
    // The current cache file name travels with the download. The receivers use it to tell whether
    // a result belongs to the map that is current when the result arrives.
    intent.putExtra(extraAudioCacheFileName, currentFileName);
    intent.putExtra(extraTimeStamp, System.currentTimeMillis());
    if (null != autoPlayIntent)
      intent.putExtra(extraAutoPlayIntent, autoPlayIntent);

    intent.putExtra(extraOverwrite, false);
    ArrayList<String> mimeTypes = new ArrayList<>();
    mimeTypes.add(CONTENT_TYPE_HTML);
    intent.putStringArrayListExtra(extraUnacceptableMimeTypes, mimeTypes);

    // Tell the FileDownloader service to begin the download
    startService(intent);
    // The URI joins the pending set only after the downloader is started. The DOWNLOADING
    // broadcast adds it again, which the set absorbs.
    addPendingDownload(fromUri);

    return true;
  }

  /**
   * Cancels a queued or running download.
   */
  public final void cancelDownload(String fromUri)
  {
    if (null != cache && null != fromUri && 0 < fromUri.length())
    {
      // Only QUEUED and DOWNLOADING items get a cancel intent; any other status sends nothing.
      CacheItem.DownloadStatus status = cache.getStatus(fromUri);
      if (status == CacheItem.DownloadStatus.QUEUED ||
          status == CacheItem.DownloadStatus.DOWNLOADING)
      {
        // The cancel goes to FileDownloader as a start intent carrying the URI, a time stamp and
        // the current cache file name.
        Intent cancelIntent =
          new Intent(fileDownloaderActionCancel, null, getApplicationContext(), FileDownloader.class)
            .putExtra(extraFromUri, fromUri)
            .putExtra(extraTimeStamp, System.currentTimeMillis())
            .putExtra(extraAudioCacheFileName, currentFileName)
          ;
        startService(cancelIntent);
      }
    }
  }

  /**
   * Deletes the cached file of the specified URI.
   */
  public final boolean deleteCachedFile(final String fromUri)
  {
    // Returns false for a null map, an empty URI, a missing connection, or a URI without a cached
    // file.
    if (null == cache || null == fromUri || 0 >= fromUri.length())
      return false;
    if (!NetworkUtils.isConnected())
      return false;
    if (!cache.hasCachedFile(fromUri))
      return false;

    final String path = cache.getFilePath(fromUri);
    // Past these checks the method returns true, even for an empty path, so true only means the
    // request was taken. When the file exists, the outcome arrives later as a DELETED or ERROR
    // broadcast.
    if (null != path && 0 < path.length())
    {
      File f = new File(path);
      if (f.exists())
      {
        // Runs after the background delete. On success the item is unpinned and reset to READY
        // before DELETED is broadcast.
        FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback()
        {
          @Override
          public final void onDeleteComplete(boolean success)
          {
            if (success)
            {
              cache.setPinned(fromUri, false);
              cache.setStatus(fromUri, CacheItem.DownloadStatus.READY);
              broadcastDeleted(fromUri, path);
            }
            else
              broadcastErrorWithMessage(fromUri, getString(R.string.unable_to_delete_file, path));
          }
        };
        // Delete media file
        new FileDeleteTask(callback).execute(path);
      }
      else
      {
        // A file that is already gone is treated as deleted: the item is unpinned and reset, but
        // no DELETED broadcast is sent.
        cache.setPinned(fromUri, false);
        cache.setStatus(fromUri, CacheItem.DownloadStatus.READY);
      }
    }

    return true;
  }

  // Counts the requests that keep the service in the foreground
  private void startForegroundNotification(Notification notification)
  {
    // Every call raises the count. Repeated startForeground calls with the same id just replace
    // the notification being shown.
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
  }

  private boolean hasUnsavedChanges()
  {
    // Example: a change at 1000 and a save confirmed at 900 gives true. A later confirmation at
    // 1200 makes it false until the next change.
    return lastChangeTime > lastSaveTime;
  }

  private NotificationCompat.Builder getNotificationBuilder()
  {
    // Built once and reused, so progress updates change only the text and the bar, while the
    // title, icon and ongoing flag persist.
    if (null == notificationBuilder)
    {
      notificationBuilder =
        new NotificationCompat.Builder(getApplicationContext(), notifChannelId)
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true) // so when data is updated don't make sound and alert in android 8.0+
          .setOngoing(true)
          .setShowWhen(false);
    }

    return notificationBuilder;
  }

  private void addPendingDownload(String fromUri)
  {
    // Created on first use, and the receivers null it again when the last URI leaves. ArraySet
    // ignores duplicate URIs.
    if (null == pendingDownloads)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(fromUri);
  }

  final boolean isPending(String fromUri)
  {
    // Handles both a missing set and a null URI without throwing.
    return
      null != this.pendingDownloads &&
      null != fromUri &&
      this.pendingDownloads.contains(fromUri);
  }

  private void saveCache(String filePath)
  {
    startSaving(filePath, cache);
  }

  /**
   * Registers the map under the file name and starts the saver service for it, unless that file
   * is already being saved.
   */
  private void startSaving(String fromUri, AudioCacheMap cache)
  {
    // Only one name is tracked. A save of another file replaces savingFileName, and the receiver
    // then ignores results for the earlier file.
    if (null == fromUri || 0 >= fromUri.length() || null == cache)
      return;
    if (fromUri.equals(savingFileName))
      return;

    Intent intent = new Intent(this, AudioCacheSaver.class);
    // The intent carries only the file name; registering first makes the map reachable through
    // getCache under that name.
    registerCache(fromUri, cache);
    intent
      .putExtra(extraFileName, fromUri);
    // Store the path of the file currently being saved
    savingFileName = fromUri;
    // On Android 8.0 and later, a service started this way must call startForeground soon after it
    // starts.
    ContextCompat.startForegroundService(this, intent);
  }

  /**
   * Initiates the loading of an entire file.
   */
  final void loadCache(String fromUri)
  {
    // A second request for the file already loading is dropped; a load of another name takes over
    // loadingFileName.
    if (null == fromUri || 0 >= fromUri.length())
      return;
    if (fromUri.equals(this.loadingFileName))
      return;

    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent
      .putExtra(extraFileName, fromUri);
    // Store the path of the file currently being loaded
    loadingFileName = fromUri;
    startService(intent);
    // Loading the pending file satisfies it, so it is not loaded again when a save ends.
    if (fromUri.equals(pendingFileName))
      pendingFileName = "";
  }

  /**
   * Loads the specified cache file so that it is merged into the current cache and deleted afterwards.
   */
  public final void requestLoad(String fromUri)
  {
    if (0 >= fromUri.length())
      return;

    // Files marked by markNotFound, after a failed merge load or after an earlier merge, are
    // skipped without starting the loader.
    boolean notFound = false;
    if (0 < fromUri.length())
    {
      SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (null != prefs)
        notFound = prefs.getBoolean("notfound_" + fromUri, false);
    }
    if (notFound)
      return; // If we previously tried to load this file but it was not found then don't even try again

    if (fromUri.equals(currentFileName))
      return; // If the current file name matches then the cache is already loaded

    // Unlike loadCache, this sets MERGE_AND_DELETE and leaves loadingFileName alone, so the result
    // is handled by the merge branches of the loader receiver.
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent
      .putExtra(extraFileName, fromUri)
      .putExtra(extraMergeAndDelete, true);

    // Start the loader to do the work
    startService(intent);
  }

  /**
   * Each of these helpers sends one local broadcast. broadcastLoaded and broadcastCancelled use
   * the FILENAME extra, and the download ones use FROM_URI and TO_PATH.
   */
  final void broadcastLoaded(String filePath)
  {
    Intent localIntent =
      new Intent()
        .setAction(broadcastLoaded)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(extraFileName, filePath);
    localBroadcastManager.sendBroadcast(localIntent);
  }

  final void broadcastDownloaded(String fromUri, String toPath)
  {
    Intent localIntent =
      new Intent()
        .setAction(broadcastDownloaded)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(extraFromUri, fromUri)
        .putExtra(extraToPath, toPath)
    ;
    localBroadcastManager.sendBroadcast(localIntent);
  }

  final void broadcastDeleted(String fromUri, String toPath)
  {
    Intent localIntent =
      new Intent()
        .setAction(broadcastDeleted)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(extraFromUri, fromUri)
        .putExtra(extraToPath, toPath)
    ;
    localBroadcastManager.sendBroadcast(localIntent);
  }

  final void broadcastAlreadyInCache(String fromUri, String toPath)
  {
    Intent localIntent =
      new Intent()
        .setAction(broadcastAlreadyInCache)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(extraFromUri, fromUri)
        .putExtra(extraToPath, toPath);
    localBroadcastManager.sendBroadcast(localIntent);
  }

  final void broadcastCancelled(String filePath)
  {
    Intent localIntent =
      new Intent()
        .setAction(broadcastCancelled)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(extraFileName, filePath)
      ;
    localBroadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Sends ERROR with an empty FILE extra and no message, for failures that have no URI or text to
   * report.
   */
  final void broadcastError()
  {
    Intent localIntent =
      new Intent()
        .setAction(broadcastError)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(extraFile, "");
    localBroadcastManager.sendBroadcast(localIntent);
  }

  final void broadcastErrorWithMessage(String filePath, String message)
  {
    Intent localIntent =
      new Intent()
        .setAction(broadcastError)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(extraErrorMessage, message)
        .putExtra(extraFile, filePath);
    localBroadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Switches the current cache to the specified file name.
   * <p>
   * If a current file name is set, the current cache is saved under it first; otherwise the
   * items of the current cache are merged into the cache of the new file.
   */
  public final void switchToFile(String fromUri)
  {
    // A request for the current file does nothing. Example: with current name a and a request for
    // b, the map is registered and saved under a, then b becomes current. With no current name,
    // the present map is instead merged into b's map if one is registered.
    if (0 >= fromUri.length())
      return;

    boolean reuse = false;
    if (null != cache)
    {
      if (fromUri.equals(currentFileName))
        return; // If the current file name matches then the cache is already loaded

      // An empty current name means the map belongs to no file, so its items are kept by merging
      // rather than saving.
      if (null == currentFileName || 0 >= currentFileName.length())
        reuse = true;
      else
      {
        // Save the current cache
        registerCache(currentFileName, cache);
        saveCache(currentFileName);
      }
    }

    switchCache(fromUri, reuse);
  }

  /**
   * The merge flag matters only when a map is already registered for the name. Otherwise a new
   * empty map is created, registered and handed to loadCache, and the outgoing map is not merged
   * into it.
   */
  private void switchCache(String fromUri, boolean merge)
  {
    // If the cache is already loaded (in memory) then reuse it, otherwise create a new
    // map and attempt to load it

    // Attempt to reuse a map if it is loaded in memory
    AudioCacheMap nextCache = getCache(fromUri);
    if (null == nextCache)
    {
      // Instantiate a new cache
      nextCache = cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
      // Subscribe to status change broadcasts
      cache.statusListener = statusListener;
      // Register the new cache under the new file name
      registerCache(fromUri, cache);
      // Load it from storage
      loadCache(fromUri);
    }
    else
    {
      // A registered map may have lost its listeners when an earlier instance was destroyed, so
      // both listeners are attached again before it becomes current.
      nextCache.deleteListener = deleteListener;
      // Subscribe to status change broadcasts
      nextCache.statusListener = statusListener;

      // Items move from the outgoing map only when asked and when the two are different objects,
      // so a map is never merged into itself.
      if (merge)
      {
        // Merge the old map into the new one if it is not the same map
        if (null != cache && cache != nextCache)
          nextCache.merge(cache);
      }
      cache = nextCache;
    }

    // New cache set
    this.currentFileName = fromUri;
  }

  /**
   * Returns false when the name is empty, is the current file, or has no registered map. Otherwise
   * the registered map absorbs the current items, becomes current and is registered under the
   * current name. Its source file is then deleted and marked not found.
   */
  private boolean mergeAndDelete(String fromUri)
  {
    if (null == fromUri || 0 >= fromUri.length())
      return false;

    if (fromUri.equals(currentFileName))
      return false; // If the current file name matches then the cache is already loaded

    AudioCacheMap nextCache = getCache(fromUri);
    if (null == nextCache)
      return false; // No cache found for the specified file name

    if (null != nextCache)
    {
      nextCache.deleteListener = deleteListener;
      // The loaded file cache map is subscribed to status change broadcasts
      nextCache.statusListener = statusListener;

      // Merge the old map into the loaded one if it is not the same map
      if (nextCache != cache && null != cache)
        nextCache.merge(cache);

      cache = nextCache;
      // If the current name is empty, registerCache ignores this call, and once the source entry
      // is removed below the merged map is registered under no name.
      registerCache(currentFileName, cache);
    }

    // Delete the source file
    File src = getFileStreamPath(fromUri);
    // getFileStreamPath resolves the cache file name inside the app's private files directory. The
    // delete runs in the background, and its outcome is not used.
    final String srcPath = src.getAbsolutePath();
    if (src.exists())
    {
      FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback()
      {
        @Override
        public final void onDeleteComplete(boolean success)
        {
          // Nothing to do once the merged file is deleted
        }
      };
      new FileDeleteTask(callback).execute(srcPath);
    }
    // Marked even when the file was absent, so requestLoad never loads this name again.
    markNotFound(this, fromUri);

    // After this, getCache no longer resolves the source name.
    if (null != fromUri && 0 < fromUri.length() && null != cacheRegistry)
      cacheRegistry.remove(fromUri);

    return true;
  }

  /**
   * Saves the current in-memory cache to file storage if changes occurred since the last time it was saved.
   */
  private void saveIfChanged()
  {
    // An empty current file name makes this a no-op, because startSaving ignores empty names.
    if (hasUnsavedChanges())
      saveCache(currentFileName);
  }

  // Handles responses from the AudioCacheSaver service
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Extract the action and extras from the intent
      final String action = intent.getAction();

      // Results for any name other than savingFileName are ignored, so a stale or foreign save
      // result changes nothing.
      if (saverSaved.equals(action))
      {
        // Retrieve broadcast extras
        final String fileName = intent.getStringExtra(extraFileName);
        if (null != fileName && fileName.equals(savingFileName))
        {
          // Stamping the save time clears hasUnsavedChanges for every change stamped before this
          // moment.
          lastSaveTime = System.currentTimeMillis();
          Intent localIntent =
            new Intent()
              .setAction(broadcastSaved)
              .addCategory(Intent.CATEGORY_DEFAULT)
              .putExtra(extraFileName, fileName);
          localBroadcastManager.sendBroadcast(localIntent);

          // Clear saving path
          savingFileName = "";
          // Now that the save has completed, load any outstanding cache file if one is pending
          if (null != pendingFileName && 0 < pendingFileName.length())
          {
            loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
      }
      else if (saverCancelled.equals(action))
      {
        // Retrieve broadcast extras
        final String fromUri = intent.getStringExtra(extraFileName);
        // Cancel and error follow the same pattern as success: match the name, report it, clear
        // it, and load any pending file. Neither updates lastSaveTime, so the changes remain
        // unsaved.
        if (null != fromUri && fromUri.equals(savingFileName))
        {
          // Broadcast that the operation was cancelled
          broadcastCancelled(fromUri);

          // Clear saving path
          savingFileName = "";
          // Now that the save has ended, load any outstanding cache file if one is pending
          if (null != pendingFileName && 0 < pendingFileName.length())
          {
            loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
      }
      else if (saverError.equals(action))
      {
        // Retrieve broadcast extras
        final String fromUri = intent.getStringExtra(extraFileName);
        if (null != fromUri && fromUri.equals(savingFileName))
        {
          // Sent without a file name or message, so listeners learn only that some operation
          // failed.
          broadcastError();

          // Clear saving path
          savingFileName = "";
          // Now that the save has completed (or at least failed), load any outstanding cache file if one is pending
          if (null != pendingFileName && 0 < pendingFileName.length())
          {
            loadCache(pendingFileName);
            pendingFileName = "";
          }
        }
      }
    }
  }

  // Handles responses from the AudioCacheLoader service
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Extract the action and extras from the intent
      final String action = intent.getAction();

      // LOADED either completes a merge request from requestLoad or finishes loading the current
      // file. A LOADED for a non-current name without the merge flag is ignored.
      if (loaderLoaded.equals(action))
      {
        // Retrieve broadcast extras
        final String fileName = intent.getStringExtra(extraFileName);
        if (null != fileName && 0 < fileName.length())
        {
          boolean merge = intent.getBooleanExtra(extraMergeAndDelete, false);
          if (merge)
          {
            // A refused merge sends no LOADED broadcast and leaves the change time alone.
            if (mergeAndDelete(fileName))
            {
              // The merged items count as a change, so the next saveIfChanged writes them under
              // the current name.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          }
          else
          if (fileName.equals(currentFileName))
          {
            // Take over the loaded cache and merge the current items into it
            switchCache(fileName, true);

            // If the requested file name and the pending file name are identical, remove it
            if (fileName.equals(pendingFileName))
              pendingFileName = "";

            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(fileName);

            // Clear loading file name
            loadingFileName = "";
          }
        }
      }
      else if (loaderCancelled.equals(action))
      {
        // Retrieve broadcast extras
        final String fromUri = intent.getStringExtra(extraFileName);
        // A cancel is reported only when it matches the load being tracked.
        if (null != fromUri && fromUri.equals(loadingFileName))
        {
          // Broadcast that the operation was cancelled
          broadcastCancelled(fromUri);

          loadingFileName = "";
        }
      }
      else if (loaderFileNotFound.equals(action))
      {
        // Retrieve broadcast extras
        final String fromUri = intent.getStringExtra(extraFileName);

        boolean merge = intent.getBooleanExtra(extraMergeAndDelete, false);
        // A merge request only records the missing file. No error is broadcast and loadingFileName
        // is untouched, because requestLoad never set it.
        if (merge)
        {
          // Just remember that this file was not found so we do not retry loading it the next time
          markNotFound(AudioCacheService.this, fromUri);
          return;
        }

        if (null != fromUri && fromUri.equals(loadingFileName))
        {
          // Broadcast the error
          broadcastError();

          loadingFileName = "";
        }
      }
      else if (loaderError.equals(action))
      {
        // Retrieve broadcast extras
        final String fromUri = intent.getStringExtra(extraFileName);

        // Failed merge loads are dropped for the same reason; only a failure of the tracked load
        // reaches listeners.
        boolean merge = intent.getBooleanExtra(extraMergeAndDelete, false);
        if (merge)
          return;

        if (null != fromUri && fromUri.equals(loadingFileName))
        {
          // Broadcast the error
          broadcastError();

          loadingFileName = "";
        }
      }
    }
  }

  /**
   * Handles results from AudioCacheUpdater, which this service starts for downloads finished under
   * another cache file. The results carry the URI in KEY and the file in PATH.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      final String action = intent.getAction();

      if (updaterSaved.equals(action))
      {
        String fromUri = intent.getStringExtra(extraKey);
        if (null == fromUri || 0 >= fromUri.length())
          return;

        String toPath = intent.getStringExtra(extraPath);

        // Autoplay if requested
        final boolean autoPlay = intent.getBooleanExtra(extraAutoPlay, false);
        // Autoplay for forwarded downloads fires here; a pending intent that was cancelled is
        // ignored.
        if (autoPlay)
        {
          PendingIntent autoPlayIntent = intent.getParcelableExtra(extraAutoPlayIntent);
          if (null != autoPlayIntent)
          {
            try
            {
              autoPlayIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
            }
          }
        }

        // Broadcast to indicate that we are done
        if (isPending(fromUri))
        {
          // The pending URI is cleared and the counter lowered just as in the downloader receiver,
          // with the same save and foreground exit at zero.
          if (null != pendingDownloads)
          {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          broadcastDownloaded(fromUri, toPath);

          // Example: with two downloads running the count is 2. This result drops it to 1 and the
          // notification stays. The next result reaches 0, saves if changed, and removes the
          // notification.
          --activeDownloads;
          if (0 >= activeDownloads)
          {
            activeDownloads = 0;
            // Save the new cache item if necessary
            saveIfChanged();

            stopForeground(true);
          }
        }
        else
          broadcastDownloaded(fromUri, toPath);
      }
      else if (updaterCancelled.equals(action))
      {
        // Cancellation and error from the updater only release the pending slot; no broadcast is
        // sent for them.
        String fromUri = intent.getStringExtra(extraKey);
        if (null == fromUri || 0 >= fromUri.length())
          return;

        if (isPending(fromUri))
        {
          if (null != pendingDownloads)
          {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }

          --activeDownloads;
          if (0 >= activeDownloads)
          {
            activeDownloads = 0;
            saveIfChanged();

            stopForeground(true);
          }
        }
      }
      else if (updaterError.equals(action))
      {
        String fromUri = intent.getStringExtra(extraKey);
        if (null == fromUri || 0 >= fromUri.length())
          return;

        if (isPending(fromUri))
        {
          if (null != pendingDownloads)
          {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }

          --activeDownloads;
          if (0 >= activeDownloads)
          {
            activeDownloads = 0;
            saveIfChanged();

            stopForeground(true);
          }
        }
      }
    }
  }

  /**
   * Handles FileDownloader broadcasts. A result is applied to the map when its cache file name
   * matches the current one, or when the current map reports the URI as available. A finished
   * download for another file is also passed on to AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    /**
     * This method is called when the BroadcastReceiver is receiving an Intent broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Extract the action and extras from the intent
      final String action = intent.getAction();
      final String fileName = intent.getStringExtra(extraAudioCacheFileName);
      // Decided per broadcast: after a file switch, downloads started under the earlier file no
      // longer count as current.
      final boolean isCurrent = null != fileName && fileName.equals(currentFileName);

      // The separate ifs test distinct action names, so at most one block runs per broadcast.
      if (fileDownloaderDownloading.equals(action))
      {
        final String fromUri = intent.getStringExtra(extraFromUri);
        if (null == fromUri || 0 >= fromUri.length())
          return;
        // Items unknown to the current map that came from another cache file skip this block.
        if (isCurrent || cache.isAvailable(fromUri))
        {
          String toPath = intent.getStringExtra(extraToPath);

          cache.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADING);
          // Adding the URI to the pending set makes later results for it take the pending branches
          // below.
          addPendingDownload(fromUri);

          Intent localIntent =
            new Intent()
              .setAction(broadcastDownloading)
              .addCategory(Intent.CATEGORY_DEFAULT)
              .putExtra(extraFromUri, fromUri)
              .putExtra(extraToPath, toPath)
          ;
          localBroadcastManager.sendBroadcast(localIntent);
        }
      }

      if (fileDownloaderDownloaded.equals(action))
      {
        final String fromUri = intent.getStringExtra(extraFromUri);
        if (null == fromUri || 0 >= fromUri.length())
          return;

        if (isCurrent || cache.isAvailable(fromUri))
        {
          String toPath = intent.getStringExtra(extraToPath);

          // The item is pinned and marked DOWNLOADED before any broadcast, so listeners that read
          // the map see the final state.
          cache.setPinned(fromUri, true);
          cache.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADED);

          // Autoplay if requested
          final boolean autoPlay = intent.getBooleanExtra(extraAutoPlay, false);
          if (autoPlay)
          {
            PendingIntent pendingIntent = intent.getParcelableExtra(extraAutoPlayIntent);
            if (null != pendingIntent)
            {
              try
              {
                pendingIntent.send();
              }
              catch (PendingIntent.CanceledException e)
              {
              }
            }
          }

          // Broadcast to indicate that this status change was handled
          boolean handled = isCurrent || isPending(fromUri);
          // handled is taken before the URI leaves the pending set; after removal, isPending would
          // report false.
          if (null != pendingDownloads)
          {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty())
              pendingDownloads = null;
          }
          broadcastDownloaded(fromUri, toPath);

          if (handled)
          {
            // Only a current or pending download lowers the counter. Reaching zero saves any
            // changes and removes the notification.
            --activeDownloads;
            if (0 >= activeDownloads)
            {
              activeDownloads = 0;
              // Save the new cache item if necessary
              saveIfChanged();

              stopForeground(true);
            }
          }
        }

        // Tell the AudioCacheUpdater to update all caches that may refer to this item
        if (!isCurrent)
        {
          // For another cache file, the updater gets all the original extras plus the cache file
          // name, KEY and PATH. The forwarding is skipped when any of these values is missing.
          String toPath = intent.getStringExtra(extraToPath);
          if (null == fileName || fileName.isEmpty() || null == fromUri || fromUri.isEmpty() || null == toPath || toPath.isEmpty())
            return;

          Intent updateIntent =
            new Intent(updaterActionSetDownloaded
              , null
              , getApplicationContext()
              , AudioCacheUpdater.class
            );
          if (null != intent)
            updateIntent.putExtras(intent.getExtras());

          updateIntent
            .putExtra(extraAudioCacheFileName, fileName)
            .putExtra(extraKey, fromUri)
            .putExtra(extraPath, toPath);
          // Started as a foreground service, in the same way as the saver.
          ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
        }
      }

      if (fileDownloaderProgress.equals(action))
      {
        String fromUri = intent.getStringExtra(extraFromUri);
        if (null == fromUri || 0 >= fromUri.length())
          return;

        if (isCurrent || cache.isAvailable(fromUri))
        {
          // Byte counts become the bar's progress and maximum. For example, 3 of 10 bytes fills
          // three tenths of the bar.
          long downloaded = intent.getLongExtra(extraProgressBytes, 0L);
          long total = intent.getLongExtra(extraTotalBytes, 0L);

          String toPath = intent.getStringExtra(extraToPath);
          String displayName = null != toPath ? fileNameFromPath(toPath) : "";

          Notification notification =
            getNotificationBuilder()
              .setContentText(displayName)
              .setProgress((int)total, (int)downloaded, false)
              .build();
          // Posting under the foreground id replaces the notification shown by startForeground,
          // adding the file name and progress.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }

      if (fileDownloaderCancelled.equals(action))
      {
        final String fromUri = intent.getStringExtra(extraFromUri);
        if (null == fromUri || 0 >= fromUri.length())
          return;

        if (isCurrent || cache.isAvailable(fromUri))
        {
          // The status changes for any matching item, but the counter falls only for a current or
          // pending download.
          cache.setStatus(fromUri, CacheItem.DownloadStatus.CANCELLED);
          if (isCurrent || isPending(fromUri))
          {
            if (null != pendingDownloads)
            {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            --activeDownloads;
            if (0 >= activeDownloads)
            {
              activeDownloads = 0;
              saveIfChanged();

              stopForeground(true);
            }
          }
        }
      }

      if (fileDownloaderError.equals(action))
      {
        final String fromUri = intent.getStringExtra(extraFromUri);
        if (null == fromUri || 0 >= fromUri.length())
          return;

        if (isCurrent || cache.isAvailable(fromUri))
        {
          cache.setStatus(fromUri, CacheItem.DownloadStatus.ERROR);

          String errorMessage = intent.getStringExtra(extraErrorMessage);
          // A non-empty message is broadcast with the URI; otherwise the generic ERROR without a
          // file name is sent.
          if (null != errorMessage && 0 < errorMessage.length())
          {
            Intent localIntent =
              new Intent()
                .setAction(broadcastError)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(extraErrorMessage, errorMessage)
                .putExtra(extraFile, fromUri);
            localBroadcastManager.sendBroadcast(localIntent);
          }
          else
            broadcastError();

          // As with cancellation, only a current or pending download releases its pending slot and
          // lowers the counter.
          if (isCurrent || isPending(fromUri))
          {
            if (null != pendingDownloads)
            {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }

            --activeDownloads;
            if (0 >= activeDownloads)
            {
              activeDownloads = 0;
              saveIfChanged();

              stopForeground(true);
            }
          }
        }
      }
    }
  }
}
