package com.app.acdcsongsalbumcollection;

/**
 * Lookup listener bound to one AudioItem. It passes results back to the enclosing activity.
 */
final class Audioplayer_1614926267_77f3f0cc3e$16 implements TrackLookup.LoadListener {
    final Audioplayer_1614926267_77f3f0cc3e this$0;
    final AudioItem item;

    Audioplayer_1614926267_77f3f0cc3e$16(Audioplayer_1614926267_77f3f0cc3e this$0,
                                         AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onLookupResult(LookupResult result) {
        Audioplayer_1614926267_77f3f0cc3e.access$3300(this$0, item, result);
    }

    @Override
    public final void onLookupError(String message, int cause) {
        // Only causes -3 and -1 record the message in lookupError; any other cause is dropped.
        if (cause == -3 || cause == -1) {
            this$0.lookupError = message;
        }
    }
}
