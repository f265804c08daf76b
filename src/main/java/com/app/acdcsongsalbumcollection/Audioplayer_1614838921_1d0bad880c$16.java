package com.app.acdcsongsalbumcollection;

/**
 * Carries the outer object and the item being looked up into the lookup callbacks.
 */
final class Audioplayer_1614838921_1d0bad880c$16 implements LookupCallback.ItemCallback {
    final Audioplayer_1614838921_1d0bad880c outer;
    final AudioItem item;

    Audioplayer_1614838921_1d0bad880c$16(Audioplayer_1614838921_1d0bad880c argument,
                                         AudioItem audioitem) {
        this.outer = argument;
        this.item = audioitem;
    }

    @Override
    public final void onResult(LookupResult lookupresult) {
        Audioplayer_1614838921_1d0bad880c.access$3300(outer, item, lookupresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 store their message, and all other codes are ignored.
        if (i == -3 || i == -1)
            outer.lookupMessage = s;
    }
}
