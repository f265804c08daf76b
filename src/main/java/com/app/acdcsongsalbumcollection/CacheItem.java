/*
 * Holds the mutable download record of one cached track. The source URI is fixed, while the file
 * path, a status that starts at READY, a progress count and a pinned flag change as the track is
 * cached.
 */
package com.app.acdcsongsalbumcollection;

/**
 * One cached track: where it comes from, where its file goes, and how far its download got.
 */
public class CacheItem
{
  /**
   * The states of a cached track's download.
   */
  public enum DownloadStatus
  {
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR
  }

  public final String uri;
  public String path = "";
  public DownloadStatus status = DownloadStatus.READY;
  public int progress;
  public boolean pinned;

  CacheItem(String uri)
  {
    this.uri = uri;
  }

  /**
   * Returns a new item of no track, the answer for a URI the cache does not know.
   */
  static CacheItem empty()
  {
    return new CacheItem("");
  }
}
