package com.app.acdcsongsalbumcollection;

import android.widget.Toast;

/**
 * On a track info error, removes the dialog and toasts a message to
 * the user.
 */
final class TrackInfoFailedRunnable implements Runnable {

    Audioplayer_1614928412_06adbd941a player;

    TrackInfoFailedRunnable(Audioplayer_1614928412_06adbd941a player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed. No info dialog opens, and trackInfoDialogOpen is left
        // unchanged.
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
