package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614830381_b089e59829$18 implements Runnable {
    final Audioplayer_1614830381_b089e59829 this$0;
    final AudioItem val$item;

    Audioplayer_1614830381_b089e59829$18(Audioplayer_1614830381_b089e59829 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback with no track info: it fills the same fields with empty metadata, but calls
        // access$5500 before trackInfoReady is set.
        this.this$0.removeDialog(3);
        Audioplayer_1614830381_b089e59829.access$5300(this.this$0);
        Audioplayer_1614830381_b089e59829.access$5500(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.genre = "";
        this.this$0.lyrics = "";
        this.this$0.filePath = this.val$item.path;
        Audioplayer_1614830381_b089e59829.access$5100(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
