package com.app.acdcsongsalbumcollection;

final class AudioplayerActivity_ItemCallbackImpl implements GracenoteLookupTask.ItemCallback {
    final AudioplayerActivity outer;
    final AudioItem val$item;

    AudioplayerActivity_ItemCallbackImpl(AudioplayerActivity pthis, AudioItem audioitem) {
        outer = pthis;
        val$item = audioitem;
    }

    @Override
    public final void onResult(LookupResult lookupresult) {
        outer.gotTrackResult(val$item, lookupresult);
    }

    /**
     * Keeps the message only for codes -3 and -1; any other code is ignored.
     */
    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            outer.lookupErrorText = s;
    }
}
