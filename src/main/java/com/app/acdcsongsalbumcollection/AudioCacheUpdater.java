/*
 * Only SET_DOWNLOADED is handled; any other action returns without a broadcast. For that action,
 * onHandleIntent finds or loads the map, marks the item and rewrites the file, then always sends
 * one local broadcast, even on cancel or error. The volatile cancelled flag set by onDestroy is
 * the only state shared with the main thread.
 */
package com.app.acdcsongsalbumcollection;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Marks a downloaded track in an audio cache other than the current one: the map registered under
 * the cache file name, or else the one saved in that file, gets the item downloaded at the path
 * and is saved to the file. Answers with a local broadcast of the item's key and path and the
 * autoplay extras. Stopping the service before it changes the map cancels the update.
 * <p>
 * The action, broadcast and extra strings must match those in AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService
{
  static final String actionSetDownloaded = "com.app.acdcsongsalbumcollection.AudioCacheUpdater.action.SET_DOWNLOADED";
  static final String broadcastSaved = "com.app.acdcsongsalbumcollection.AudioCacheUpdater.broadcast.SAVED";
  static final String broadcastCancelled = "com.app.acdcsongsalbumcollection.AudioCacheUpdater.broadcast.CANCELLED";
  static final String broadcastError = "com.app.acdcsongsalbumcollection.AudioCacheUpdater.broadcast.ERROR";
  private static final String extraKey = "com.app.acdcsongsalbumcollection.extra.KEY";
  private static final String extraPath = "com.app.acdcsongsalbumcollection.extra.PATH";
  private static final String extraAutoPlay = "com.app.acdcsongsalbumcollection.extra.AUTOPLAY";
  private static final String extraAutoPlayIntent = "com.app.acdcsongsalbumcollection.extra.AUTOPLAY_INTENT";
  private static final String extraAudioCacheFileName = "com.app.acdcsongsalbumcollection.extra.AUDIO_CACHE_FILENAME";

  private volatile boolean cancelled;

  public AudioCacheUpdater()
  {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy()
  {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (!actionSetDownloaded.equals(intent.getAction()))
      return;

    final String fileName = intent.getStringExtra(extraAudioCacheFileName);
    final String key = intent.getStringExtra(extraKey);
    final String path = intent.getStringExtra(extraPath);
    String result = broadcastSaved;
    try
    {
      File file = getFileStreamPath(fileName);
      // A registered map is changed in place, so everyone holding it sees the change. Otherwise a
      // private map is filled from the file, or left empty when there is no file, and the file
      // then ends up holding just this item.
      AudioCacheMap map = AudioCacheService.getCache(fileName);
      if (null == map)
      {
        map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        if (file.exists())
          map.load(file);
      }
      // Checked after loading and before any change, so a cancelled update leaves both the map and
      // the file as they were.
      if (cancelled)
        result = broadcastCancelled;
      else
      {
        map.setPath(key, path);
        // setPath adds the item if needed, and pinning it before anything else is added keeps
        // later trims from evicting it.
        map.setPinned(key, true);
        map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
        // The file is rewritten even for a registered map, so the saved copy has the change at
        // once.
        map.save(file);
      }
    }
    catch (Exception e)
    {
      // A read or write error, or a malformed line
      result = broadcastError;
    }

    // The key, path and autoplay flag are echoed for every result, so a receiver can match the
    // answer to its request.
    Intent localIntent =
      new Intent()
        .setAction(result)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(extraKey, key)
        .putExtra(extraPath, path)
        .putExtra(extraAutoPlay, intent.getBooleanExtra(extraAutoPlay, false));
    PendingIntent autoPlayIntent = intent.getParcelableExtra(extraAutoPlayIntent);
    // The autoplay PendingIntent is copied only when present; otherwise the extra is absent rather
    // than null.
    if (null != autoPlayIntent)
      localIntent.putExtra(extraAutoPlayIntent, autoPlayIntent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
  }
}
