package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614830381_b089e59829$17 implements TrackInfoCallback {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    Audioplayer_1614830381_b089e59829$17(AudioplayerActivity activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes dialog 3 before the fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.stopLookupProgress();
        this.this$0.infoTitle = this.val$item.title;
        // A null info clears artist, album and genre, so values from the previous track do not
        // remain. Notes are always cleared.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoNotes = "";
        this.this$0.infoPath = this.val$item.path;
        this.this$0.refreshTreeViewList();
        // Set after the file path and before updateUI runs, which is the reverse of the order
        // in the fallback runnable.
        this.this$0.infoDialogShown = true;
        this.this$0.updateUI();
        this.this$0.showDialog(2);
    }
}
