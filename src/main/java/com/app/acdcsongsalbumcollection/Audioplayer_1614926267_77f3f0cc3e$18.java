/*
 * Opens the info dialog for one AudioItem without track info: artist, album, genre and notes are
 * cleared, and title and path come from the item.
 */
package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614926267_77f3f0cc3e$18 implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;
    Audioplayer_1614926267_77f3f0cc3e$18(AudioplayerActivity activity,
                                         AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {

        // Show the track without looked-up meta data
        activity.removeDialog(3);
        activity.stopLookupProgress();
        // Here updateUI runs before the info fields are set, whereas the track-info callback sets
        // them first.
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
