package com.app.acdcsongsalbumcollection;

/**
 * Shows the info dialog from the item alone, with artist, album, genre and notes blank. Here
 * updateUI runs before the fields are set.
 */
final class Audioplayer_1614841081_a0803417ca$18 implements Runnable {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    Audioplayer_1614841081_a0803417ca$18(AudioplayerActivity activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        this$0.removeDialog(3);
        this$0.stopLookupProgress();
        this$0.updateUI();
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoNotes = "";
        this$0.infoPath = val$item.path;
        this$0.refreshTreeViewList();
        this$0.infoDialogShown = true;
        this$0.showDialog(2);
    }
}
