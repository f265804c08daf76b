/*
 * Runnable that removes dialog 3 and then shows a long toast saying the track info could not be
 * fetched.
 */
package com.app.acdcsongsalbumcollection;

import android.widget.Toast;

final class AudioplayerActivity_TrackInfoErrorToast
    implements Runnable
{
    final AudioplayerActivity outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The activity also serves as the Context the toast needs.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    AudioplayerActivity_TrackInfoErrorToast(AudioplayerActivity activity)
    {
        outer = activity;
    }
}
