/*
 * Tries to delete every given path on a background thread, then hands the caller one combined
 * success flag on the main thread.
 */
package com.app.acdcsongsalbumcollection;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports on the main thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
  /**
   * Told once the deletion has ended.
   */
  public interface DeleteCallback
  {
    void onDeleteComplete(boolean success);
  }

  private final DeleteCallback callback;

  FileDeleteTask(DeleteCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    boolean success = true;
    for (String path : paths)
      success &= new File(path).delete();
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success)
  {
    callback.onDeleteComplete(success);
  }
}
