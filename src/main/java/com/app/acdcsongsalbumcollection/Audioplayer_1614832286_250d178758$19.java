/*
 * Runnable that closes dialog 3 and shows a long toast that track info could not be obtained,
 * leaving the activity's info fields unchanged.
 */
package com.app.acdcsongsalbumcollection;

import android.widget.Toast;

  final class Audioplayer_1614832286_250d178758$19
    implements Runnable
  {
    final AudioplayerActivity mainActivity;

    Audioplayer_1614832286_250d178758$19(AudioplayerActivity activity)
    {
    	mainActivity = activity;
    }

    @Override
    public final void run()
    {
    	mainActivity.removeDialog(3);
      Toast.makeText(mainActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
