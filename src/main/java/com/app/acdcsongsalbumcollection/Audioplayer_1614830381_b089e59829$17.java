package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614830381_b089e59829$17 implements TrackInfoCallback {
    final Audioplayer_1614830381_b089e59829 this$0;
    final AudioItem val$item;

    Audioplayer_1614830381_b089e59829$17(Audioplayer_1614830381_b089e59829 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes dialog 3 before the fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audioplayer_1614830381_b089e59829.access$5300(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // A null info clears artist, album and genre, so values from the previous track do not
        // remain. Lyrics are always cleared.
        if (info != null) {
            this.this$0.artist = info.artist;
            this.this$0.album = info.album;
            this.this$0.genre = info.genre;
        } else {
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.genre = "";
        }
        this.this$0.lyrics = "";
        this.this$0.filePath = this.val$item.path;
        Audioplayer_1614830381_b089e59829.access$5100(this.this$0);
        // Set after the file path and before access$5500 runs, which is the reverse of the order
        // in the fallback runnable.
        this.this$0.trackInfoReady = true;
        Audioplayer_1614830381_b089e59829.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
