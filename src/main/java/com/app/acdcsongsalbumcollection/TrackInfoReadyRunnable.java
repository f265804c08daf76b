package com.app.acdcsongsalbumcollection;

/**
 * Sets the track info variables from the audio item alone and shows the
 * track info dialog.
 */
final class TrackInfoReadyRunnable implements Runnable {

    Audioplayer_1614928412_06adbd941a player;

    /**
     * The track for which we are showing track info.
     */
    AudioItem item;

    /**
     * @param player the player showing the track info
     * @param item The track for which we are showing track info
     */
    TrackInfoReadyRunnable(Audioplayer_1614928412_06adbd941a player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as TrackInfoLoadedListener, with no TrackInfo. Author, description, license
        // and link are all empty.
        player.removeDialog(3);
        Audioplayer_1614928412_06adbd941a.access$5300(player);
        // Unlike TrackInfoLoadedListener, this call runs before the info fields are set.
        Audioplayer_1614928412_06adbd941a.access$5500(player);

        player.trackInfoTitle = item.title;
        player.trackInfoAuthor = "";
        player.trackInfoDescription = "";
        player.trackInfoLicense = "";
        player.trackInfoLink = "";
        player.trackInfoDetails = item.details;
        Audioplayer_1614928412_06adbd941a.access$5100(player);

        // mark the track info dialog as open
        player.trackInfoDialogOpen = true;

        player.showDialog(2);
    }
}
