package com.app.acdcsongsalbumcollection;

/**
 * Shows track info from the item alone, with every metadata field blank.
 */
final class Audioplayer_1614926267_77f3f0cc3e$18 implements Runnable {
    final AudioplayerActivity this$0;
    final AudioItem item;
    Audioplayer_1614926267_77f3f0cc3e$18(AudioplayerActivity this$0,
                                         AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {

        // Show the track without looked-up meta data
        this$0.removeDialog(3);
        this$0.stopLookupProgress();
        this$0.updateUI();
        this$0.infoTitle = item.title;
        // These are blanked explicitly so values from a previously shown track do not remain.
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoNotes = "";
        this$0.infoPath = item.path;
        this$0.refreshTreeViewList();
        this$0.infoDialogShown = true;
        this$0.showDialog(2);
    }
}
