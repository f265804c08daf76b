package com.app.acdcsongsalbumcollection;

import android.widget.Toast;

final class AudioplayerActivity_TrackInfoErrorToast
    implements Runnable
{
    final AudioplayerActivity outer;

    /**
     * Toast duration 1 equals Toast.LENGTH_LONG.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    AudioplayerActivity_TrackInfoErrorToast(AudioplayerActivity activity)
    {
        outer = activity;
    }
}
