/*
 * When run, removes the player's dialog 3 and shows a long toast saying that track info could not
 * be fetched.
 */
package com.app.acdcsongsalbumcollection;

import android.widget.Toast;

final class Audioplayer_1614836027_bf0769a8b4$19 implements Runnable {
    final AudioplayerActivity player;

    Audioplayer_1614836027_bf0769a8b4$19(AudioplayerActivity plr) {
        player = plr;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
