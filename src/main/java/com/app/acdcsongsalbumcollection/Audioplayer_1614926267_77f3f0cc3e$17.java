package com.app.acdcsongsalbumcollection;

/**
 * Fills the track info fields from the item and any looked-up metadata, then swaps dialog 3 for
 * dialog 2.
 */
final class Audioplayer_1614926267_77f3f0cc3e$17 implements TrackInfoCallback {
    final AudioplayerActivity this$0;
    final AudioItem item;
    Audioplayer_1614926267_77f3f0cc3e$17(AudioplayerActivity this$0,
                                         AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Show track meta data if available
        this$0.removeDialog(3);
        this$0.stopLookupProgress();
        this$0.infoTitle = item.title;
        // Without track info, artist, album and genre become empty strings rather than null.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // Notes are always cleared, so nothing from an earlier track carries over.
        this$0.infoNotes = "";
        this$0.infoPath = item.path;
        this$0.refreshTreeViewList();
        this$0.infoDialogShown = true;
        this$0.updateUI();
        this$0.showDialog(2);
    }
}
