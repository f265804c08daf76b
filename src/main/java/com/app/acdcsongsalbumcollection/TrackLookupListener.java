package com.app.acdcsongsalbumcollection;

/**
 * Passes a finished track lookup on to the player, and keeps the error
 * message of certain failed lookups.
 */
final class TrackLookupListener implements GracenoteLookupTask.ItemCallback {

    AudioplayerActivity player;

    AudioItem item;

    /**
     * @param player the player that started the lookup
     * @param item Audio item that we are loading info for
     */
    TrackLookupListener(AudioplayerActivity player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult lookup) {
        // The item is passed along so the player knows which track the lookup belongs to.
        player.gotTrackResult(item, lookup);
    }

    /**
     * Errors with any other request code are dropped. A successful lookup does not clear an
     * earlier stored message.
     */
    @Override
    public final void onError(String error, int requestCode) {
        // Only the messages for codes -3 and -1 are kept
        if (requestCode == -3 || requestCode == -1) {
            player.lookupErrorText = error;
        }
    }
}
