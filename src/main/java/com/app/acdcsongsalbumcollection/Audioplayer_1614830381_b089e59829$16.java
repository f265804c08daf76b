package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614830381_b089e59829$16 implements GracenoteLookupTask.ItemCallback {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    Audioplayer_1614830381_b089e59829$16(AudioplayerActivity activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(LookupResult result) {
        // Passes on the result together with the item captured when the lookup started.
        this.this$0.gotTrackResult(this.val$item, result);
    }

    @Override
    public final void onError(String errMessage, int sourceId) {
        // Only errors with sourceId -3 or -1 are kept in lookupErrorText; all other errors are
        // ignored.
        if (sourceId == -3 || sourceId == -1) {
            this.this$0.lookupErrorText = errMessage;
        }
    }
}
