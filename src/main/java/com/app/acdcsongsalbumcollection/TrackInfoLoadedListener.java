package com.app.acdcsongsalbumcollection;

/**
 * When the track info has been loaded, sets all the track info
 * variables and shows the track info dialog.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {

    Audioplayer_1614928412_06adbd941a player;

    /**
     * The track for which we are showing track info.
     */
    AudioItem item;

    /**
     * @param player the player showing the track info
     * @param item The track for which we are showing track info
     */
    TrackInfoLoadedListener(Audioplayer_1614928412_06adbd941a player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Fills the track info variables.
     * @param trackInfo Track data if successfully loaded
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        player.removeDialog(3);
        Audioplayer_1614928412_06adbd941a.access$5300(player);

        // Title and details always come from the item. Only author, description and license come
        // from the loaded info.
        player.trackInfoTitle = item.title;
        if (trackInfo != null) {
            player.trackInfoAuthor = trackInfo.author;
            player.trackInfoDescription = trackInfo.description;
            player.trackInfoLicense = trackInfo.license;
        } else {
            // No track info retrieved
            player.trackInfoAuthor = "";
            player.trackInfoDescription = "";
            player.trackInfoLicense = "";
        }
        // The link is always empty, even when info is loaded.
        player.trackInfoLink = "";
        player.trackInfoDetails = item.details;
        Audioplayer_1614928412_06adbd941a.access$5100(player);

        // mark the track info dialog as open
        player.trackInfoDialogOpen = true;
        Audioplayer_1614928412_06adbd941a.access$5500(player);

        player.showDialog(2);
    }
}
