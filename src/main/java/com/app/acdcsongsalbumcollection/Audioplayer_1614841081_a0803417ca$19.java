/*
 * Runnable that removes dialog 3 and shows a long toast with the unable-to-get-track-info string.
 * Both calls touch the UI, so it belongs on the main thread.
 */
package com.app.acdcsongsalbumcollection;

import android.widget.Toast;

final class Audioplayer_1614841081_a0803417ca$19 implements Runnable {
    final AudioplayerActivity activity;

    Audioplayer_1614841081_a0803417ca$19(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
