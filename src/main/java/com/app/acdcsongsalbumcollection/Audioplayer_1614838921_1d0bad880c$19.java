/*
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * obtained.
 */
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
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
