/*
 * Each request runs on the IntentService worker thread, one at a time. onHandleIntent resolves the
 * name, fills a fresh AudioCacheMap from the file and registers it unless cancelled, then sends
 * exactly one local broadcast whose action is the outcome. The cancelled flag is the only state
 * that the main thread, through onDestroy, shares with that worker.
 */
package com.app.acdcsongsalbumcollection;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Loads an audio cache file of the app's files directory into a new map, registers the map under
 * the file name (AudioCacheService.registerCache), and answers with a local broadcast naming the
 * file and echoing the merge flag. Stopping the service before it registers the map cancels the
 * load.
 * <p>
 * The broadcast and extra strings must match those in AudioCacheService.
 */
public class AudioCacheLoader extends IntentService
{
  static final String broadcastLoaded = "com.app.acdcsongsalbumcollection.AudioCacheLoader.broadcast.LOADED";
  static final String broadcastFileNotFound = "com.app.acdcsongsalbumcollection.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  static final String broadcastCancelled = "com.app.acdcsongsalbumcollection.AudioCacheLoader.broadcast.CANCELLED";
  static final String broadcastError = "com.app.acdcsongsalbumcollection.AudioCacheLoader.broadcast.ERROR";
  private static final String extraFileName = "com.app.acdcsongsalbumcollection.extra.FILENAME";
  private static final String extraMergeAndDelete = "com.app.acdcsongsalbumcollection.extra.MERGE_AND_DELETE";

  /**
   * Volatile because onDestroy writes it on the main thread while the worker reads it; nothing
   * resets it for the life of the instance.
   */
  private volatile boolean cancelled;

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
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
    final String fileName = intent.getStringExtra(extraFileName);
    String result = broadcastLoaded;
    File file = getFileStreamPath(fileName);
    if (!file.exists())
      result = broadcastFileNotFound;
    else
    {
      try
      {
        // No delete listener is given, so items trimmed while loading a file longer than the
        // default capacity lose their files without anyone being told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        map.load(file);
        // Checked only once the whole file is read, so a stop during the load still reads
        // everything and then discards the map.
        if (cancelled)
          result = broadcastCancelled;
        else
          AudioCacheService.registerCache(fileName, map);
      }
      catch (Exception e)
      {
        // A read error or a malformed line
        result = broadcastError;
      }
    }

    Intent localIntent =
      new Intent()
        .setAction(result)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(extraFileName, fileName)
        .putExtra(extraMergeAndDelete, intent.getBooleanExtra(extraMergeAndDelete, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
  }
}
