/*
 * Handles a track lookup for one player and item: a result goes to the player's gotTrackResult
 * along with the item. Error text is kept in lookupErrorText only for response codes -3 and -1,
 * and other codes are ignored.
 */
package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614836027_bf0769a8b4$16 implements GracenoteLookupTask.ItemCallback {
    final AudioItem item;
    final AudioplayerActivity player;

    Audioplayer_1614836027_bf0769a8b4$16(AudioplayerActivity plr, AudioItem item) {
        player = plr;
        this.item = item;
    }

    @Override
    public final void onError(String error, int responseCode) {
        if ((responseCode == -3)
            || (responseCode == -1)) {
            player.lookupErrorText = error;
        }
    }

    @Override
    public final void onResult(LookupResult result) {
        player.gotTrackResult(item, result);
    }
}
