/*
 * Every setter goes through item(), which adds an unknown URI and trims at once, so any write can
 * evict other items and delete their files; readers use getCacheItem, which never adds. trim is
 * the only place files are deleted and the delete listener called, and setStatus the only place
 * the status listener is called, both under the map's lock. save and load are the two halves of
 * the tab-separated format, and merge copies another map's entries in while holding both maps'
 * locks.
 */
package com.app.acdcsongsalbumcollection;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The cached tracks by URI, at most <code>capacity</code> of them: adding one more drops the oldest
 * unpinned item that is not downloading, and deletes its file. The methods are synchronized, as the
 * helper services read and write maps on their worker threads.
 * <p>
 * A map is saved as text, one item a line: URI, path, status, progress and pinned, separated by tabs.
 */
public class AudioCacheMap
{
  /**
   * Told of each file the map deletes itself.
   */
  public interface DeleteListener
  {
    void onDeleteResult(String fromUri, String toPath, boolean success);
  }

  /**
   * Stands for no cache.
   */
  static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

  /**
   * Where the files of all maps go, set by AudioCacheService when it is created.
   */
  static String directory = "";

  private final int capacity;
  /**
   * Default insertion order, not access order: trim drops the items added first, and updating or
   * merging an existing URI keeps its place.
   */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
  public IAudioCache.StatusListener statusListener;
  DeleteListener deleteListener;

  AudioCacheMap(int capacity, DeleteListener deleteListener)
  {
    this.capacity = capacity;
    this.deleteListener = deleteListener;
  }

  String getDirectory()
  {
    return directory;
  }

  /**
   * Returns the path of the file for the URI in the directory, named after the URI's last segment
   * with the hash of the whole URI in front.
   */
  String createFilePath(String fromUri)
  {
    String name = Uri.parse(fromUri).getLastPathSegment();
    if (null == name)
      name = "";
    // toHexString prints a negative hash in two's complement, so the prefix is one to eight hex
    // digits with no sign. In the name, anything but letters, digits, underscore, dot and hyphen
    // becomes an underscore, so a last segment of Song 1.mp3 becomes Song_1.mp3; a URI with no
    // path leaves only the hash and the underscore.
    return new File(directory, Integer.toHexString(fromUri.hashCode()) + "_" + name.replaceAll("[^\\w.-]", "_")).getPath();
  }

  synchronized void setProgress(String fromUri, int percentage)
  {
    item(fromUri).progress = percentage;
  }

  synchronized void setProgress(String fromUri, int percentage, CacheItem.DownloadStatus status)
  {
    item(fromUri).progress = percentage;
    setStatus(fromUri, status);
  }

  /**
   * Sets the item's status, telling the status listener if it changed.
   */
  synchronized void setStatus(String fromUri, CacheItem.DownloadStatus status)
  {
    CacheItem item = item(fromUri);
    if (status == item.status)
      return;
    item.status = status;
    if (null != statusListener)
      statusListener.onStatusChanged(fromUri, status);
  }

  synchronized CacheItem.DownloadStatus getStatus(String fromUri)
  {
    return getCacheItem(fromUri).status;
  }

  /**
   * Returns whether the map knows the URI.
   */
  synchronized boolean isAvailable(String fromUri)
  {
    return items.containsKey(fromUri);
  }

  /**
   * Returns whether the item has a file that was downloaded and not deleted since, as far as the
   * map knows; the file itself may be gone.
   */
  synchronized boolean hasCachedFile(String fromUri)
  {
    CacheItem item = getCacheItem(fromUri);
    return 0 < item.path.length()
      && (CacheItem.DownloadStatus.DOWNLOADED == item.status || CacheItem.DownloadStatus.READY == item.status);
  }

  synchronized String getFilePath(String fromUri)
  {
    return getCacheItem(fromUri).path;
  }

  synchronized String getFileName(String fromUri)
  {
    return AudioCacheService.fileNameFromPath(getFilePath(fromUri));
  }

  /**
   * Returns the item of the URI, or an empty item if the map does not know it.
   */
  synchronized CacheItem getCacheItem(String fromUri)
  {
    CacheItem item = items.get(fromUri);
    return null != item ? item : CacheItem.empty();
  }

  synchronized void setPinned(String fromUri, boolean isPinned)
  {
    item(fromUri).pinned = isPinned;
  }

  synchronized void setPath(String fromUri, String path)
  {
    item(fromUri).path = path;
  }

  /**
   * Adds the other map's items, which replace this map's items of the same URI.
   */
  synchronized void merge(AudioCacheMap other)
  {
    synchronized (other)
    {
      // Entries are copied by reference, so both maps then share the same CacheItem objects, and a
      // change through one shows in the other.
      items.putAll(other.items);
    }
    // Nothing is kept back, so merging beyond capacity evicts the oldest evictable items from
    // either side and deletes their files.
    trim(null);
  }

  synchronized void save(File file) throws IOException
  {
    try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))
    {
      for (CacheItem item : items.values())
        out.write(item.uri + "\t" + item.path + "\t" + item.status.name() + "\t" + item.progress + "\t" + item.pinned + "\n");
    }
  }

  /**
   * Adds the items saved in the file.
   */
  synchronized void load(File file) throws IOException
  {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")))
    {
      String line;
      while (null != (line = in.readLine()))
      {
        // The limit -1 keeps trailing empty strings. A line with fewer than five fields throws
        // ArrayIndexOutOfBoundsException, and a bad status or number throws
        // IllegalArgumentException (NumberFormatException is one); the loader and updater catch
        // both.
        String[] fields = line.split("\t", -1);
        // Loading adds to what the map already holds: a known URI is overwritten in place, and
        // each new one can trim, evicting earlier lines once the file holds more items than the
        // capacity.
        CacheItem item = item(fields[0]);
        item.path = fields[1];
        item.status = CacheItem.DownloadStatus.valueOf(fields[2]);
        item.progress = Integer.parseInt(fields[3]);
        item.pinned = Boolean.parseBoolean(fields[4]);
      }
    }
  }

  /**
   * Returns the item of the URI, adding a new one if there is none.
   */
  private CacheItem item(String fromUri)
  {
    CacheItem item = items.get(fromUri);
    if (null == item)
    {
      item = new CacheItem(fromUri);
      items.put(fromUri, item);
      // The new item is passed as kept, so it survives its own insertion even when nothing else
      // can go, which leaves the map over capacity.
      trim(item);
    }
    return item;
  }

  /**
   * Drops the oldest items, other than the one kept, that are neither pinned nor downloading,
   * until the map is within its capacity.
   */
  private void trim(CacheItem kept)
  {
    Iterator<CacheItem> it = items.values().iterator();
    // One pass from oldest to newest that stops once the map is within capacity. Example: with
    // capacity 2, add A pinned, then B, then C. The size is 3, so A is skipped and B is removed,
    // and size 2 ends the loop.
    while (items.size() > capacity && it.hasNext())
    {
      CacheItem item = it.next();
      if (item == kept || item.pinned
          || CacheItem.DownloadStatus.QUEUED == item.status || CacheItem.DownloadStatus.DOWNLOADING == item.status)
        continue;
      // Removing through the iterator avoids a ConcurrentModificationException on the next call to
      // next().
      it.remove();
      File file = new File(item.path);
      // Only files that exist are deleted and reported; an item without a path, or whose file is
      // already gone, is dropped silently.
      if (0 < item.path.length() && file.exists())
      {
        boolean success = file.delete();
        if (null != deleteListener)
          deleteListener.onDeleteResult(item.uri, item.path, success);
      }
    }
  }
}
