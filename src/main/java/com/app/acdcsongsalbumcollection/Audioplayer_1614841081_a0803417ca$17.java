package com.app.acdcsongsalbumcollection;

/**
 * Fills the activity's info fields for one item from the lookup; notes are always blank and
 * path comes from the item.
 */
final class Audioplayer_1614841081_a0803417ca$17 implements TrackInfoCallback {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    Audioplayer_1614841081_a0803417ca$17(AudioplayerActivity activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        this$0.removeDialog(3);
        this$0.stopLookupProgress();
        this$0.infoTitle = val$item.title;
        // A null result still shows the info dialog, with blank artist, album and genre.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoNotes = "";
        this$0.infoPath = val$item.path;
        this$0.refreshTreeViewList();
        this$0.infoDialogShown = true;
        this$0.updateUI();
        this$0.showDialog(2);
    }
}
