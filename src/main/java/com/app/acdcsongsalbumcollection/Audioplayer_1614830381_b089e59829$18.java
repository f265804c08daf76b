package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614830381_b089e59829$18 implements Runnable {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    Audioplayer_1614830381_b089e59829$18(AudioplayerActivity activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback with no track info: it fills the same fields with empty metadata, but calls
        // updateUI before infoDialogShown is set.
        this.this$0.removeDialog(3);
        this.this$0.stopLookupProgress();
        this.this$0.updateUI();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoNotes = "";
        this.this$0.infoPath = this.val$item.path;
        this.this$0.refreshTreeViewList();
        this.this$0.infoDialogShown = true;
        this.this$0.showDialog(2);
    }
}
