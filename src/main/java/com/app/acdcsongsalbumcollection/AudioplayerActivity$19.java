/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained; it
 * holds only the activity reference.
 */
package com.app.acdcsongsalbumcollection;

import android.widget.Toast;

final class AudioplayerActivity$19
    implements Runnable
{
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final AudioplayerActivity activity;

    AudioplayerActivity$19(AudioplayerActivity value)
    {
        activity = value;
    }
}
