package com.app.acdcsongsalbumcollection;

import android.widget.Toast;

/**
 * On a track info error, removes the dialog and toasts a message to
 * the user.
 */
final class TrackInfoFailedRunnable implements Runnable {

    AudioplayerActivity player;

    TrackInfoFailedRunnable(AudioplayerActivity player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // Only dialog 3 is removed. No info dialog opens, and infoDialogShown is left
        // unchanged.
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
