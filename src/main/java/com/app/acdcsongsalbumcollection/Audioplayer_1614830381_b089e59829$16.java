/*
 * Lookup callback bound to one activity and audio item, forwarding each result for that item to
 * the activity.
 */
package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614830381_b089e59829$16 implements GracenoteLookupTask.ItemCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1614830381_b089e59829$16(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LookupResult result) {
        // The item captured at construction is passed along, so the result stays paired with the
        // item it was requested for.
        this.activity.gotTrackResult(this.item, result);
    }

    @Override
    public final void onError(String errMessage, int sourceId) {
        // Only errors with sourceId -3 or -1 are kept in lookupErrorText; all other errors are
        // ignored.
        if (sourceId == -3 || sourceId == -1) {
            this.activity.lookupErrorText = errMessage;
        }
    }
}
