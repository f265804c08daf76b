/*
 * Each save runs on the IntentService worker thread while the service is in the foreground.
 * onStartCommand posts the notification on every start; onHandleIntent then looks the map up by
 * file name, writes it with AudioCacheMap.save and sends one local broadcast with the outcome as
 * its action. onDestroy on the main thread shares only the volatile cancelled flag with the
 * worker.
 */
package com.app.acdcsongsalbumcollection;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the audio cache map registered under a file name (AudioCacheService.getCache) to that file
 * in the app's files directory, and answers with a local broadcast naming the file. Stopping the
 * service before it writes cancels the save.
 * <p>
 * The broadcast and extra strings must match those in AudioCacheService.
 */
public class AudioCacheSaver extends IntentService
{
  static final String broadcastSaved = "com.app.acdcsongsalbumcollection.AudioCacheSaver.broadcast.SAVED";
  static final String broadcastCancelled = "com.app.acdcsongsalbumcollection.AudioCacheSaver.broadcast.CANCELLED";
  static final String broadcastError = "com.app.acdcsongsalbumcollection.AudioCacheSaver.broadcast.ERROR";
  private static final String extraFileName = "com.app.acdcsongsalbumcollection.extra.FILENAME";
  /**
   * The notification channel that AudioCacheService creates.
   */
  private static final String notifChannelId = "audio_cache";

  private volatile boolean cancelled;

  public AudioCacheSaver()
  {
    super("AudioCacheSaver");
  }

  /**
   * Returns the notification of the saver and the updater, which are started as foreground
   * services.
   */
  static Notification foregroundNotification(Context context)
  {
    return
      new NotificationCompat.Builder(context, notifChannelId)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setOngoing(true)
        .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs before super queues the intent, so the service is in the foreground before any
    // work starts; AudioCacheUpdater uses the same id and notification.
    startForeground(R.id.audio_download_notification, foregroundNotification(this));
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
    final String fileName = intent.getStringExtra(extraFileName);
    String result = broadcastSaved;
    // The map is the registered one, shared with other users, and save holds its lock, so their
    // calls on it wait until the file is written.
    AudioCacheMap map = AudioCacheService.getCache(fileName);
    // Cancellation is checked once, before the write. A save already under way runs to the end,
    // and a stopped service reports CANCELLED even when no map is registered.
    if (cancelled)
      result = broadcastCancelled;
    else if (null == map)
      result = broadcastError;
    else
    {
      try
      {
        map.save(getFileStreamPath(fileName));
      }
      catch (IOException e)
      {
        result = broadcastError;
      }
    }

    Intent localIntent =
      new Intent()
        .setAction(result)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(extraFileName, fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
  }
}
