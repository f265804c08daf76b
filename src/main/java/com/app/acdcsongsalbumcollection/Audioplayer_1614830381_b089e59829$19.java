/*
 * Runnable that dismisses dialog 3 on the activity and then shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.app.acdcsongsalbumcollection;

import android.widget.Toast;

final class Audioplayer_1614830381_b089e59829$19 implements Runnable {
    final AudioplayerActivity activity;

    Audioplayer_1614830381_b089e59829$19(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
