/*
 * Callback for one item's lookup. A result goes to the activity's gotTrackResult with that item,
 * while an error only stores its message on the activity, and only for two error codes.
 */
package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614841081_a0803417ca$16 implements GracenoteLookupTask.ItemCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1614841081_a0803417ca$16(AudioplayerActivity activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(LookupResult result) {
        activity.gotTrackResult(item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only these error codes keep the message.
        if (errorCode == -3 || errorCode == -1) {
            activity.lookupErrorText = message;
        }
    }
}
