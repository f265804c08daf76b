/*
 * Binds one AudioItem to a lookup callback, so the activity's gotTrackResult receives that item
 * with each result, and some error messages reach lookupErrorText.
 */
package com.app.acdcsongsalbumcollection;

final class AudioplayerActivity_ItemCallbackImpl implements GracenoteLookupTask.ItemCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity_ItemCallbackImpl(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(LookupResult lookupresult) {
        outer.gotTrackResult(item, lookupresult);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -1 and -3 record their message; any other error code is ignored.
        if (errorCode == -3 || errorCode == -1)
            outer.lookupErrorText = message;
    }
}
