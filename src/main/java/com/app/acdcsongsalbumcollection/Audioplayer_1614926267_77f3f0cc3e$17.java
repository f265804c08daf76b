/*
 * Fills the activity's info fields for one AudioItem once track info arrives, then closes dialog
 * 3, ends the lookup progress, refreshes the tree list and the UI, and opens dialog 2.
 */
package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614926267_77f3f0cc3e$17 implements TrackInfoCallback {
    final AudioplayerActivity activity;
    final AudioItem item;
    Audioplayer_1614926267_77f3f0cc3e$17(AudioplayerActivity activity,
                                         AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Show track meta data if available
        activity.removeDialog(3);
        activity.stopLookupProgress();
        activity.infoTitle = item.title;
        // A null trackInfo leaves artist, album and genre as empty strings rather than null.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoNotes = "";
        activity.infoPath = item.path;
        activity.refreshTreeViewList();
        activity.infoDialogShown = true;
        activity.updateUI();
        activity.showDialog(2);
    }
}
