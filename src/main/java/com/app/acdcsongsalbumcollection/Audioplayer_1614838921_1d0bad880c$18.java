/*
 * Runnable that shows the info dialog for an item with no lookup data: it closes dialog 3, stops
 * progress, fills title and path from the item, blanks the other fields, then shows dialog 2.
 */
package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614838921_1d0bad880c$18 implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1614838921_1d0bad880c$18(AudioplayerActivity argument,
                                         AudioItem audioitem) {
        this.outer = argument;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopLookupProgress();
        // Unlike the track-info callback, updateUI runs here before the fields are set and before
        // infoDialogShown becomes true.
        outer.updateUI();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoNotes = "";
        outer.infoPath = item.path;
        outer.refreshTreeViewList();
        outer.infoDialogShown = true;
        outer.showDialog(2);
    }
}
