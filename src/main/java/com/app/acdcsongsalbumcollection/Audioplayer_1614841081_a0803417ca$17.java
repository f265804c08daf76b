package com.app.acdcsongsalbumcollection;

/**
 * Fills the activity's info fields for one item from the lookup; notes are always blank and
 * path comes from the item.
 */
final class Audioplayer_1614841081_a0803417ca$17 implements TrackInfoCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1614841081_a0803417ca$17(AudioplayerActivity activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is the progress dialog, dialog 2 shows the track info.
        activity.removeDialog(3);
        activity.stopLookupProgress();
        activity.infoTitle = item.title;
        // A null result still shows the info dialog, with blank artist, album and genre.
        if (trackinfo != null) {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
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
