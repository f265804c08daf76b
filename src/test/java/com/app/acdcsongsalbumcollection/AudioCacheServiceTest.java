/*
 * Exercises the audio cache service in Robolectric over a real loopback HTTP server: download
 * progress in the notification, repeat and cancelled downloads, deletion, and saving, switching
 * and merging named cache files. Each test gets a fresh server, a receiver that collects every
 * cache broadcast in arrival order, and a started service reached through its binder. Downloads
 * finish on server and service threads, so tests poll with ServiceDriver.await until a status or
 * broadcast shows up instead of asserting at once. tearDown opens the gate before stopping the
 * server, then destroys the service, unregisters the receiver and clears the static cache
 * registrations the tests used.
 */
package com.app.acdcsongsalbumcollection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Drives AudioCacheService and its helper services against a local HTTP server: "/gated..." tracks
 * send half their bytes and the rest once the gate opens, "/missing..." answers 404, "....html" is
 * a web page, and anything else is a whole track.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
  /**
   * Sixteen bytes, so a gated track sends 8 bytes, stalls, then sends the other 8; the progress
   * checks expect 8 of 16.
   */
  private static final byte[] TRACK = "0123456789abcdef".getBytes();
  /**
   * Milliseconds handed to every ServiceDriver.await in this class.
   */
  private static final long TIMEOUT = 10000;

  /**
   * One count: gated handlers block after the first half until countDown, and tearDown counts it
   * down too so no handler thread stays waiting when a test never opens it.
   */
  private final CountDownLatch gate = new CountDownLatch(1);
  private final List<Intent> broadcasts = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      broadcasts.add(intent);
    }
  };
  private HttpServer server;
  private Application app;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;

  @Before
  @SuppressWarnings("unchecked")
  public void setUp() throws Exception
  {
    // Port 0 lets the system choose a free port, which url() reads back from the bound address; a
    // backlog of 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // A thread per request keeps one blocked gated handler from stalling any other request made
    // while it waits.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange ->
    {
      String path = exchange.getRequestURI().getPath();
      // A length of -1 sends the 404 with no body at all.
      if (path.startsWith("/missing"))
        exchange.sendResponseHeaders(404, -1);
      else
      {
        // Only the suffix decides the type; refusedAnswersEndInError expects the text/html answer
        // to be refused even though its body is the same track bytes.
        exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
        // Announces all 16 bytes up front, so the client knows the total while only half has come;
        // the notification's progress maximum is expected to equal it.
        exchange.sendResponseHeaders(200, TRACK.length);
        OutputStream out = exchange.getResponseBody();
        out.write(TRACK, 0, TRACK.length / 2);
        // Pushes the first 8 bytes out now, so the client can report progress 8 while a gated
        // handler waits below.
        out.flush();
        try
        {
          if (path.startsWith("/gated"))
            gate.await();
        }
        catch (InterruptedException e)
        {
          // Restores the interrupt flag and still writes the rest of the track.
          Thread.currentThread().interrupt();
        }
        // The second part starts at TRACK.length / 2 and takes what is left, 16 - 8 = 8 bytes
        // here; with an odd length it would carry the extra byte.
        out.write(TRACK, TRACK.length / 2, TRACK.length - TRACK.length / 2);
      }
      // Closing ends the exchange on both branches, including the bodiless 404.
      exchange.close();
    });
    server.start();

    app = RuntimeEnvironment.getApplication();
    IntentFilter filter = new IntentFilter();
    // Listens for all six cache broadcasts, so received() can find any of them.
    for (String action : new String[] { AudioCacheService.broadcastAlreadyInCache, AudioCacheService.broadcastDownloaded,
        AudioCacheService.broadcastDeleted, AudioCacheService.broadcastSaved, AudioCacheService.broadcastLoaded,
        AudioCacheService.broadcastError })
      filter.addAction(action);
    // An intent matches only if the filter holds each of its categories, so this lets broadcasts
    // carrying the default category through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

    // Starts the service with actionStart as start id 1 before binding, so it runs as a started
    // service as well as a bound one.
    controller = Robolectric.buildService(AudioCacheService.class, new Intent(AudioCacheService.actionStart)).create().startCommand(0, 1);
    // onBind returns a plain IBinder, hence the unchecked cast; getService then gives the instance
    // itself for direct calls.
    service = ((ServiceBinder<AudioCacheService>)controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
  }

  @After
  public void tearDown()
  {
    gate.countDown();
    server.stop(0);
    // The broadcast manager outlives the test, so nothing of this test may stay registered with it
    controller.destroy();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    // Cache registrations are static and outlive the test, so every name used here is cleared to
    // keep the next test from reusing them.
    for (String name : new String[] { "a", "b", "other" })
      AudioCacheService.registerCache(name, null);
  }

  private String url(String name)
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  /** Returns the last broadcast of the action since the test began, or null. */
  private Intent received(String action)
  {
    // Keeps the last match, so after a repeated action the newest broadcast wins, e.g. the second
    // broadcastSaved in savedCacheLoadsIntoANewCacheWithTheSameItems.
    Intent last = null;
    for (Intent intent : broadcasts)
      if (action.equals(intent.getAction()))
        last = intent;
    return last;
  }

  private void awaitStatus(String uri, CacheItem.DownloadStatus status)
  {
    // Polls the current item's status until it equals the wanted one.
    ServiceDriver.await(() -> status == service.getCacheItem(uri).status, TIMEOUT);
  }

  /** Downloads a whole track into the cache and returns its URI. */
  private String downloadTrack(String name)
  {
    String uri = url(name);
    assertTrue(service.download(uri));
    awaitStatus(uri, CacheItem.DownloadStatus.DOWNLOADED);
    return uri;
  }

  @Test
  public void downloadShowsProgressAndStoresTheTrack() throws Exception
  {
    // A gated path holds the download half done, so its progress can be read mid-transfer.
    String uri = url("gated/song.mp3");
    assertTrue(service.download(uri));
    NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Waits for the notification to exist and show 8 of the 16 bytes, the half sent before the
    // gate.
    ServiceDriver.await(() ->
    {
      Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
      return null != n && TRACK.length / 2 == n.extras.getInt(Notification.EXTRA_PROGRESS);
    }, TIMEOUT);
    Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
    assertEquals(TRACK.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertEquals(CacheItem.DownloadStatus.DOWNLOADING, service.getCacheItem(uri).status);

    gate.countDown();
    ServiceDriver.await(() -> null != received(AudioCacheService.broadcastDownloaded), TIMEOUT);
    CacheItem item = service.getCacheItem(uri);
    assertEquals(CacheItem.DownloadStatus.DOWNLOADED, item.status);
    // A finished download is expected to leave its item pinned.
    assertTrue(item.pinned);
    assertEquals(item.path, received(AudioCacheService.broadcastDownloaded).getStringExtra(AudioCacheService.extraToPath));
    assertTrue(item.path.startsWith(service.getCacheDirectory()));
    assertTrue(service.getFileName(uri).endsWith("song.mp3"));
    assertArrayEquals(TRACK, Files.readAllBytes(new File(item.path).toPath()));
    // The last download over, the service leaves the foreground
    assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
  }

  @Test
  public void trackInCacheIsNotDownloadedAgain()
  {
    String uri = downloadTrack("song.mp3");
    // A second download of a cached track still returns true, yet starts no service; only the
    // already-in-cache broadcast answers it.
    assertTrue(service.download(uri));
    assertNull(shadowOf(app).peekNextStartedService());
    ServiceDriver.await(() -> null != received(AudioCacheService.broadcastAlreadyInCache), TIMEOUT);
    assertEquals(service.getFilePath(uri), received(AudioCacheService.broadcastAlreadyInCache).getStringExtra(AudioCacheService.extraToPath));
    // The item now reads READY, not the DOWNLOADED left by the first download.
    assertEquals(CacheItem.DownloadStatus.READY, service.getCacheItem(uri).status);
    // Nothing to download, so the service does not go back to the foreground
    NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
  }

  @Test
  public void cancelStopsTheRunningDownload()
  {
    String uri = url("gated/song.mp3");
    assertTrue(service.download(uri));
    // Waiting for DOWNLOADING makes sure the cancel lands mid-transfer, not before the request is
    // made.
    awaitStatus(uri, CacheItem.DownloadStatus.DOWNLOADING);
    service.cancelDownload(uri);
    // Runs the queued service starts before opening the gate; the track must then end CANCELLED
    // with no file and no downloaded broadcast.
    ServiceDriver.runStartedServices(app);
    gate.countDown();
    awaitStatus(uri, CacheItem.DownloadStatus.CANCELLED);
    assertFalse(new File(service.getFilePath(uri)).exists());
    assertNull(received(AudioCacheService.broadcastDownloaded));
  }

  @Test
  public void deleteRemovesTheCachedFile()
  {
    String uri = downloadTrack("song.mp3");
    File file = new File(service.getFilePath(uri));
    assertTrue(service.deleteCachedFile(uri));
    ServiceDriver.await(() -> null != received(AudioCacheService.broadcastDeleted), TIMEOUT);
    assertFalse(file.exists());
    // After deletion the item goes back to READY and loses its pin.
    assertEquals(CacheItem.DownloadStatus.READY, service.getCacheItem(uri).status);
    assertFalse(service.getCacheItem(uri).pinned);
  }

  @Test
  public void savedCacheLoadsIntoANewCacheWithTheSameItems()
  {
    // Binds the cache to file "a", the name both save broadcasts must carry.
    service.switchToFile("a");
    String downloaded = downloadTrack("song.mp3");
    // The last download over, the service saves its cache file
    ServiceDriver.await(() -> null != received(AudioCacheService.broadcastSaved), TIMEOUT);
    String failed = url("other.mp3");
    // An ERROR item with progress 40 checks that entries which never downloaded also survive a
    // save and load.
    service.setProgressAndStatus(failed, 40, CacheItem.DownloadStatus.ERROR);
    // Cleared so the next await sees only the save caused by the explicit save command.
    broadcasts.clear();
    controller.withIntent(new Intent(AudioCacheService.actionSaveCache)).startCommand(0, 2);
    ServiceDriver.await(() -> null != received(AudioCacheService.broadcastSaved), TIMEOUT);
    assertEquals("a", received(AudioCacheService.broadcastSaved).getStringExtra(AudioCacheService.extraFileName));
    CacheItem saved = service.getCacheItem(downloaded);

    // Destroying the service and clearing "a" forces the new service to read "a" back from disk
    // rather than reuse the registered cache.
    controller.destroy();
    AudioCacheService.registerCache("a", null);
    // Only created, never given a start command; the test calls it directly through
    // controller.get().
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
    service.switchToFile("a");
    ServiceDriver.await(() -> null != received(AudioCacheService.broadcastLoaded), TIMEOUT);
    CacheItem item = service.getCacheItem(downloaded);
    assertEquals(CacheItem.DownloadStatus.DOWNLOADED, item.status);
    assertEquals(saved.path, item.path);
    assertTrue(item.pinned);
    assertEquals(CacheItem.DownloadStatus.ERROR, service.getCacheItem(failed).status);
    assertEquals(40, service.getCacheItem(failed).progress);
  }

  @Test
  public void switchSavesTheCurrentFileAndReusesARegisteredOne()
  {
    String uri = url("song.mp3");
    service.switchToFile("a");
    // Sets the status directly, so no download is needed to fill cache "a".
    service.setStatus(uri, CacheItem.DownloadStatus.DOWNLOADED);
    service.switchToFile("b");
    // After the switch the current cache is "b", where the URI is unknown.
    assertFalse(service.isAvailable(uri));
    ServiceDriver.await(() -> null != received(AudioCacheService.broadcastSaved), TIMEOUT);
    assertEquals("a", received(AudioCacheService.broadcastSaved).getStringExtra(AudioCacheService.extraFileName));
    assertTrue(app.getFileStreamPath("a").exists());

    // "a" is still registered, so switching back reuses it with its DOWNLOADED item.
    service.switchToFile("a");
    assertTrue(service.isAvailable(uri));
    assertEquals(CacheItem.DownloadStatus.DOWNLOADED, service.getCacheItem(uri).status);
  }

  @Test
  public void requestLoadMergesAnotherFileAndDeletesIt() throws Exception
  {
    String other = url("other.mp3");
    // A separate map saved under "other" acts as the file to merge; the current cache holds a
    // different item with ERROR.
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
    map.setStatus(other, CacheItem.DownloadStatus.DOWNLOADED);
    map.save(app.getFileStreamPath("other"));
    String current = url("song.mp3");
    service.setStatus(current, CacheItem.DownloadStatus.ERROR);

    service.requestLoad("other");
    ServiceDriver.await(() -> null != received(AudioCacheService.broadcastLoaded), TIMEOUT);
    assertEquals(CacheItem.DownloadStatus.DOWNLOADED, service.getCacheItem(other).status);
    // The merge adds the other file's items and keeps those already in the current cache.
    assertEquals(CacheItem.DownloadStatus.ERROR, service.getCacheItem(current).status);
    // Merging deletes the file and drops its registration.
    ServiceDriver.await(() -> !app.getFileStreamPath("other").exists(), TIMEOUT);
    assertNull(AudioCacheService.getCache("other"));
    // A merged file is not looked for again
    service.requestLoad("other");
    assertNull(shadowOf(app).peekNextStartedService());
  }

  @Test
  public void downloadEndingAfterASwitchUpdatesItsOwnCacheFile() throws Exception
  {
    String uri = url("gated/song.mp3");
    service.switchToFile("a");
    assertTrue(service.download(uri));
    awaitStatus(uri, CacheItem.DownloadStatus.DOWNLOADING);
    // Switching while gated leaves the running download tied to cache "a".
    service.switchToFile("b");
    gate.countDown();
    ServiceDriver.await(() -> null != received(AudioCacheService.broadcastDownloaded), TIMEOUT);

    // The finished download updates cache "a" and its saved file, not the current cache "b".
    assertFalse(service.isAvailable(uri));
    assertEquals(CacheItem.DownloadStatus.DOWNLOADED, AudioCacheService.getCache("a").getStatus(uri));
    AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
    saved.load(app.getFileStreamPath("a"));
    CacheItem item = saved.getCacheItem(uri);
    assertEquals(CacheItem.DownloadStatus.DOWNLOADED, item.status);
    assertTrue(item.pinned);
    assertArrayEquals(TRACK, Files.readAllBytes(new File(item.path).toPath()));
  }

  @Test
  public void refusedAnswersEndInError()
  {
    String missing = url("missing.mp3");
    String page = url("page.html");
    assertTrue(service.download(missing));
    assertTrue(service.download(page));
    // Both downloads run at once; each must end in ERROR with its own error broadcast.
    awaitStatus(missing, CacheItem.DownloadStatus.ERROR);
    awaitStatus(page, CacheItem.DownloadStatus.ERROR);
    List<String> messages = new ArrayList<>();
    for (Intent intent : broadcasts)
      if (AudioCacheService.broadcastError.equals(intent.getAction()))
        messages.add(intent.getStringExtra(AudioCacheService.extraErrorMessage));
    assertEquals(2, messages.size());
    // One message must name the 404 and the other the refused content type.
    assertTrue(messages.toString(), String.join(" ", messages).contains("404"));
    assertTrue(messages.toString(), String.join(" ", messages).contains("text/html"));
    // The refused page leaves no file behind and is not counted as cached.
    assertFalse(new File(service.getFilePath(page)).exists());
    assertFalse(service.hasCachedFile(page));
  }

  @Test
  public void nothingStartsWithoutAUriOrAConnection()
  {
    // An empty URI is refused before anything starts.
    assertFalse(service.download(""));
    String cached = downloadTrack("song.mp3");

    ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Reports the active network as disconnected Wi-Fi for the rest of the test.
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    String uri = url("other.mp3");
    // Without a connection, download, availability and delete all answer false, no service is
    // started and the cached file is kept.
    assertFalse(service.download(uri));
    assertFalse(service.isAvailable(uri));
    assertFalse(service.deleteCachedFile(cached));
    assertNull(shadowOf(app).peekNextStartedService());
    assertTrue(new File(service.getFilePath(cached)).exists());
  }
}
