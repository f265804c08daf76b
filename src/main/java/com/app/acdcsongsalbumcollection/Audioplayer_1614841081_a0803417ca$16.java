package com.app.acdcsongsalbumcollection;

/**
 * Binds each lookup result to the item it was requested for. Any other error code is dropped with
 * no message kept.
 */
final class Audioplayer_1614841081_a0803417ca$16 implements GracenoteLookupTask.ItemCallback {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    Audioplayer_1614841081_a0803417ca$16(AudioplayerActivity activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onResult(LookupResult result) {
        this$0.gotTrackResult(val$item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only these error codes keep the message.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lookupErrorText = message;
        }
    }
}
