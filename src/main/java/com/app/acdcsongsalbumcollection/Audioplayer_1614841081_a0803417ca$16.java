package com.app.acdcsongsalbumcollection;

/**
 * Binds each lookup result to the item it was requested for. Any other error code is dropped with
 * no message kept.
 */
final class Audioplayer_1614841081_a0803417ca$16 implements TrackLookup.ItemCallback {
    final Audioplayer_1614841081_a0803417ca this$0;
    final AudioItem val$item;

    Audioplayer_1614841081_a0803417ca$16(Audioplayer_1614841081_a0803417ca activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onResult(LookupResult result) {
        Audioplayer_1614841081_a0803417ca.access$3300(this$0, val$item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only these error codes keep the message.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lookupError = message;
        }
    }
}
