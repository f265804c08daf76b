package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614830381_b089e59829$17 implements TrackInfoCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1614830381_b089e59829$17(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes dialog 3 before the fields are filled and dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.stopLookupProgress();
        this.activity.infoTitle = this.item.title;
        // A null info clears artist, album and genre, so values from the previous track do not
        // remain. Notes are always cleared.
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoGenre = info.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoNotes = "";
        this.activity.infoPath = this.item.path;
        this.activity.refreshTreeViewList();
        // Set after the file path and before updateUI runs, which is the reverse of the order
        // in the fallback runnable.
        this.activity.infoDialogShown = true;
        this.activity.updateUI();
        this.activity.showDialog(2);
    }
}
