package com.app.acdcsongsalbumcollection;

/**
 * When the track info has been loaded, sets all the track info
 * variables and shows the track info dialog.
 */
final class TrackInfoLoadedListener implements TrackInfoCallback {

    AudioplayerActivity player;

    /**
     * The track for which we are showing track info.
     */
    AudioItem item;

    /**
     * @param player the player showing the track info
     * @param item The track for which we are showing track info
     */
    TrackInfoLoadedListener(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    /**
     * Fills the track info variables.
     * @param trackInfo Track data if successfully loaded
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        player.removeDialog(3);
        player.stopLookupProgress();

        // Title and path always come from the item. Only artist, album and genre come
        // from the loaded info.
        player.infoTitle = item.title;
        if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoGenre = trackInfo.genre;
        } else {
            // No track info retrieved
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        // The notes are always empty, even when info is loaded.
        player.infoNotes = "";
        player.infoPath = item.path;
        player.refreshTreeViewList();

        // mark the track info dialog as open
        player.infoDialogShown = true;
        player.updateUI();

        player.showDialog(2);
    }
}
