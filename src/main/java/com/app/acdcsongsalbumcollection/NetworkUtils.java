/*
 * Reports whether the device has a connected active network, asking through a context kept in a
 * static field.
 */
package com.app.acdcsongsalbumcollection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity state.
 */
final class NetworkUtils
{
  /**
   * The application context to ask, set by AudioCacheService when it is created.
   */
  static Context context;

  private NetworkUtils()
  {
  }

  /**
   * Returns whether the active network is connected.
   */
  static boolean isConnected()
  {
    // context must be set before the first call or this throws NullPointerException.
    ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    // No active network, e.g. in airplane mode, counts as not connected.
    return null != info && info.isConnected();
  }
}
