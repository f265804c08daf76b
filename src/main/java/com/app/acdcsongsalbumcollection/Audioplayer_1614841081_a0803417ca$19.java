package com.app.acdcsongsalbumcollection;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast. The info dialog is not opened.
 */
final class Audioplayer_1614841081_a0803417ca$19 implements Runnable {
    final AudioplayerActivity this$0;

    Audioplayer_1614841081_a0803417ca$19(AudioplayerActivity activity) {
        this$0 = activity;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
