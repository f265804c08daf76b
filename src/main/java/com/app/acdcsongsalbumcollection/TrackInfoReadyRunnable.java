package com.app.acdcsongsalbumcollection;

/**
 * Sets the track info variables from the audio item alone and shows the
 * track info dialog.
 */
final class TrackInfoReadyRunnable implements Runnable {

    AudioplayerActivity player;

    /**
     * The track for which we are showing track info.
     */
    AudioItem item;

    /**
     * @param player the player showing the track info
     * @param item The track for which we are showing track info
     */
    TrackInfoReadyRunnable(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as TrackInfoLoadedListener, with no TrackInfo. Artist, album, genre
        // and notes are all empty.
        player.removeDialog(3);
        player.stopLookupProgress();
        // Unlike TrackInfoLoadedListener, this call runs before the info fields are set.
        player.updateUI();

        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoNotes = "";
        player.infoPath = item.path;
        player.refreshTreeViewList();

        // mark the track info dialog as open
        player.infoDialogShown = true;

        player.showDialog(2);
    }
}
