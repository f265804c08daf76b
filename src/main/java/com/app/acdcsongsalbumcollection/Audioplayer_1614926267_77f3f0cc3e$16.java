/*
 * Relays the outcome of a track lookup for one AudioItem to AudioplayerActivity: a result goes to
 * gotTrackResult along with the item it belongs to, and an error can only update lookupErrorText.
 */
package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614926267_77f3f0cc3e$16 implements GracenoteLookupTask.ItemCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1614926267_77f3f0cc3e$16(AudioplayerActivity activity,
                                         AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult result) {
        activity.gotTrackResult(item, result);
    }

    @Override
    public final void onError(String message, int cause) {
        // Only causes -3 and -1 record the message in lookupErrorText; any other cause is dropped.
        if (cause == -3 || cause == -1) {
            activity.lookupErrorText = message;
        }
    }
}
