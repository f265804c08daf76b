/*
 * Runs queued HTTP downloads one at a time on a worker thread, streams each response into a file
 * and announces each stage through local broadcasts. Each request carries a timestamp. Cancel
 * requests are caught on the main thread in onStartCommand and recorded in cancelTimes. The worker
 * checks that map before it connects and after each read, so a cancel can stop a download already
 * running. Every broadcast is built by reply, so listeners always get back the request's
 * identifying and autoplay extras, and on failure an error message too.
 */
package com.app.acdcsongsalbumcollection;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP for AudioCacheService, one request at a time, and reports each step as
 * a local broadcast that echoes the request's URI, path, cache file name and autoplay extras.
 * <p>
 * The action, broadcast and extra strings must match those in AudioCacheService.
 */
public class FileDownloader extends IntentService
{
  /**
   * Marks an intent as a cancel rather than a download; it names the URI to cancel and may carry
   * the time of the cancel.
   */
  static final String actionCancel = "com.app.acdcsongsalbumcollection.FileDownloader.action.CANCEL";
  /**
   * Sent to the requester: DOWNLOADING before connecting, PROGRESS while streaming, then one of
   * DOWNLOADED, CANCELLED or ERROR to end the request.
   */
  static final String broadcastDownloaded = "com.app.acdcsongsalbumcollection.FileDownloader.broadcast.DOWNLOADED";
  static final String broadcastDownloading = "com.app.acdcsongsalbumcollection.FileDownloader.broadcast.DOWNLOADING";
  static final String broadcastProgress = "com.app.acdcsongsalbumcollection.FileDownloader.broadcast.PROGRESS";
  static final String broadcastCancelled = "com.app.acdcsongsalbumcollection.FileDownloader.broadcast.CANCELLED";
  static final String broadcastError = "com.app.acdcsongsalbumcollection.FileDownloader.broadcast.ERROR";
  /**
   * Requests and replies use the same keys, so reply can copy values across unchanged.
   */
  private static final String extraFromUri = "com.app.acdcsongsalbumcollection.extra.FROM_URI";
  private static final String extraToPath = "com.app.acdcsongsalbumcollection.extra.TO_PATH";
  private static final String extraErrorMessage = "com.app.acdcsongsalbumcollection.extra.ERROR_MESSAGE";
  private static final String extraAutoPlay = "com.app.acdcsongsalbumcollection.extra.AUTOPLAY";
  private static final String extraAutoPlayIntent = "com.app.acdcsongsalbumcollection.extra.AUTOPLAY_INTENT";
  private static final String extraProgressBytes = "com.app.acdcsongsalbumcollection.extra.PROGRESS_BYTES";
  private static final String extraTotalBytes = "com.app.acdcsongsalbumcollection.extra.TOTAL_BYTES";
  private static final String extraTimeStamp = "com.app.acdcsongsalbumcollection.extra.TIMESTAMP";
  private static final String extraAudioCacheFileName = "com.app.acdcsongsalbumcollection.extra.AUDIO_CACHE_FILENAME";
  private static final String extraUnacceptableMimeTypes = "com.app.acdcsongsalbumcollection.extra.UNACCEPTABLE_MIME_TYPES";
  private static final String extraAcceptHeader = "com.app.acdcsongsalbumcollection.extra.ACCEPT_HEADER";

  /**
   * The least time between two progress broadcasts.
   */
  private static final long progressInterval = 250;

  /**
   * The time of the latest cancel request of each URI; it cancels the requests made before it.
   */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

  public FileDownloader()
  {
    super("FileDownloader");
  }

  /**
   * Takes a cancel request on the main thread as it arrives, so that it reaches the download in
   * progress; the request is then queued as a no-op.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Recorded here because the worker thread may be busy with the running download; the
    // concurrent map lets the worker see the entry. A cancel without a timestamp takes the current
    // time.
    if (null != intent && actionCancel.equals(intent.getAction()))
      cancelTimes.put(intent.getStringExtra(extraFromUri), intent.getLongExtra(extraTimeStamp, System.currentTimeMillis()));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Queued cancels need no work here, since onStartCommand already recorded them.
    if (null == intent || actionCancel.equals(intent.getAction()))
      return;

    final String fromUri = intent.getStringExtra(extraFromUri);
    final String toPath = intent.getStringExtra(extraToPath);
    // A request cancelled while it waited in the queue is answered CANCELLED without opening a
    // connection.
    if (isCancelled(intent))
    {
      send(reply(broadcastCancelled, intent));
      return;
    }
    send(reply(broadcastDownloading, intent));

    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection)new URL(fromUri).openConnection();
      String accept = intent.getStringExtra(extraAcceptHeader);
      if (null != accept)
        connection.setRequestProperty("Accept", accept);

      // Any code outside 200-299, e.g. 304 or 404, is reported with its status line and nothing is
      // written.
      int code = connection.getResponseCode();
      if (200 > code || 300 <= code)
      {
        send(reply(broadcastError, intent).putExtra(extraErrorMessage, "HTTP " + code + " " + connection.getResponseMessage()));
        return;
      }
      String contentType = connection.getContentType();
      // Only the media type before any parameters is compared, e.g. "audio/mpeg; charset=UTF-8"
      // becomes "audio/mpeg".
      String mimeType = null != contentType ? contentType.split(";")[0].trim() : "";
      ArrayList<String> unacceptable = intent.getStringArrayListExtra(extraUnacceptableMimeTypes);
      if (null != unacceptable && unacceptable.contains(mimeType))
      {
        send(reply(broadcastError, intent).putExtra(extraErrorMessage, "Unacceptable content type " + mimeType));
        return;
      }

      // getContentLength gives -1 when the server sends no length, and that value goes out as the
      // total in progress broadcasts.
      long total = connection.getContentLength();
      long downloaded = 0;
      // Starting at 0 makes the first chunk always send a progress broadcast.
      long lastProgressTime = 0;
      byte[] buffer = new byte[8192];
      // Both streams are closed on every exit, including the cancel return inside the loop.
      try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath))
      {
        int count;
        while (0 <= (count = in.read(buffer)))
        {
          // Checked after each read, so a cancel recorded mid-download stops it within one buffer
          // and the partial file is removed.
          if (isCancelled(intent))
          {
            new File(toPath).delete();
            send(reply(broadcastCancelled, intent));
            return;
          }
          out.write(buffer, 0, count);
          downloaded += count;
          long now = System.currentTimeMillis();
          // With a 250 ms interval, chunks at 0, 100, 260 and 400 ms after the first send progress
          // only at 0 and 260.
          if (progressInterval <= now - lastProgressTime)
          {
            lastProgressTime = now;
            send(reply(broadcastProgress, intent)
              .putExtra(extraProgressBytes, downloaded)
              .putExtra(extraTotalBytes, total));
          }
        }
      }
      // No final progress broadcast is forced, so the last PROGRESS may show fewer bytes than were
      // written.
      send(reply(broadcastDownloaded, intent));
    }
    catch (IOException e)
    {
      // A bad URL, a failed connection or a failed write all end here; the partly written file is
      // removed and the exception text is reported.
      new File(toPath).delete();
      send(reply(broadcastError, intent).putExtra(extraErrorMessage, e.toString()));
    }
    finally
    {
      // connection is still null when the URL could not be parsed or opened.
      if (null != connection)
        connection.disconnect();
    }
  }

  /**
   * Returns whether a cancel request for the URI came after the request was made.
   */
  private boolean isCancelled(Intent request)
  {
    // A cancel stamped 1000 stops requests stamped 1000 or earlier but not one stamped 1001, so a
    // track can be requested again after a cancel. A request without a timestamp counts as 0 and
    // is stopped by any cancel of its URI.
    Long cancelTime = cancelTimes.get(request.getStringExtra(extraFromUri));
    return null != cancelTime && cancelTime >= request.getLongExtra(extraTimeStamp, 0);
  }

  /**
   * Returns a broadcast of the action that echoes the request's extras.
   */
  private static Intent reply(String action, Intent request)
  {
    // The autoplay flag defaults to false when absent, so every reply carries it.
    Intent intent =
      new Intent()
        .setAction(action)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra(extraFromUri, request.getStringExtra(extraFromUri))
        .putExtra(extraToPath, request.getStringExtra(extraToPath))
        .putExtra(extraAudioCacheFileName, request.getStringExtra(extraAudioCacheFileName))
        .putExtra(extraAutoPlay, request.getBooleanExtra(extraAutoPlay, false));
    PendingIntent autoPlayIntent = request.getParcelableExtra(extraAutoPlayIntent);
    if (null != autoPlayIntent)
      intent.putExtra(extraAutoPlayIntent, autoPlayIntent);
    return intent;
  }

  private void send(Intent intent)
  {
    // Local broadcasts reach only receivers registered in this app's process.
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
