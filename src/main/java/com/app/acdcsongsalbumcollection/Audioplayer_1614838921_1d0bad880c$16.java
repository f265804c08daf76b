/*
 * Lookup callback bound to one AudioItem: a result is forwarded with that item to the activity's
 * gotTrackResult, and an error message is kept only for two specific codes.
 */
package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614838921_1d0bad880c$16 implements GracenoteLookupTask.ItemCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1614838921_1d0bad880c$16(AudioplayerActivity argument,
                                         AudioItem audioitem) {
        this.outer = argument;
        this.item = audioitem;
    }

    @Override
    public final void onResult(LookupResult lookupresult) {
        outer.gotTrackResult(item, lookupresult);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 store the message in lookupErrorText; every other error is dropped
        // without any effect.
        if (errorCode == -3 || errorCode == -1)
            outer.lookupErrorText = message;
    }
}
