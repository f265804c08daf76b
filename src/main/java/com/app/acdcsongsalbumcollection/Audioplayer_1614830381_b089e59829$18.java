package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614830381_b089e59829$18 implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1614830381_b089e59829$18(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback with no track info: it fills the same fields with empty metadata, but calls
        // updateUI before infoDialogShown is set.
        this.activity.removeDialog(3);
        this.activity.stopLookupProgress();
        this.activity.updateUI();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoNotes = "";
        this.activity.infoPath = this.item.path;
        this.activity.refreshTreeViewList();
        this.activity.infoDialogShown = true;
        this.activity.showDialog(2);
    }
}
