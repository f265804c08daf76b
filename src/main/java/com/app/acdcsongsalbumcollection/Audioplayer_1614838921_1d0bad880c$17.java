/*
 * Track-info callback that closes dialog 3 and stops the lookup progress, then fills the
 * activity's info fields from the result or blanks them when the result is null. Title and path
 * always come from the item and notes are always blank; it then refreshes the list and updates the
 * UI before showing dialog 2.
 */
package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614838921_1d0bad880c$17 implements TrackInfoCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1614838921_1d0bad880c$17(AudioplayerActivity argument,
                                         AudioItem audioitem) {
        this.outer = argument;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.stopLookupProgress();
        outer.infoTitle = item.title;
        // A null trackinfo still opens the info dialog, only with empty artist, album and genre.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoNotes = "";
        outer.infoPath = item.path;
        outer.refreshTreeViewList();
        // The flag is set before showDialog, so updateUI already sees the dialog as shown.
        outer.infoDialogShown = true;
        outer.updateUI();
        outer.showDialog(2);
    }
}
