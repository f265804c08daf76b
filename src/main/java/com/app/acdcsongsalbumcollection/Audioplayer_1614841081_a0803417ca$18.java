package com.app.acdcsongsalbumcollection;

/**
 * Shows the info dialog from the item alone, with artist, album, genre and notes blank. Here
 * updateUI runs before the fields are set.
 */
final class Audioplayer_1614841081_a0803417ca$18 implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1614841081_a0803417ca$18(AudioplayerActivity activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        activity.removeDialog(3);
        activity.stopLookupProgress();
        activity.updateUI();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoNotes = "";
        activity.infoPath = item.path;
        activity.refreshTreeViewList();
        activity.infoDialogShown = true;
        activity.showDialog(2);
    }
}
