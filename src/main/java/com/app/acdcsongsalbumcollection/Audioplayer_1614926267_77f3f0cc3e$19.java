/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.app.acdcsongsalbumcollection;

import android.widget.Toast;

final class Audioplayer_1614926267_77f3f0cc3e$19 implements Runnable {
    final AudioplayerActivity activity;

    Audioplayer_1614926267_77f3f0cc3e$19(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
