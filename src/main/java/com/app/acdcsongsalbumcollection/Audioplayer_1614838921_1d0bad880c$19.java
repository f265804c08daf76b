package com.app.acdcsongsalbumcollection;

import android.widget.Toast;

final class Audioplayer_1614838921_1d0bad880c$19 implements Runnable {
    final AudioplayerActivity outer;

    Audioplayer_1614838921_1d0bad880c$19(AudioplayerActivity argument) {
        this.outer = argument;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
