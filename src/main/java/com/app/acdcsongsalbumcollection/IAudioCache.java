/*
 * Every call is keyed by a track's source URI, and setProgressAndStatus carries both values in one
 * call.
 */
package com.app.acdcsongsalbumcollection;

/**
 * The calls by which a download's progress and status reach the audio cache.
 */
public interface IAudioCache
{
  /**
   * Told of each status change of a cached track.
   */
  interface StatusListener
  {
    void onStatusChanged(String fromUri, CacheItem.DownloadStatus status);
  }

  void setProgress(String fromUri, int percentage);

  void setProgressAndStatus(String fromUri, int percentage, CacheItem.DownloadStatus status);

  void setStatus(String fromUri, CacheItem.DownloadStatus status);
}
