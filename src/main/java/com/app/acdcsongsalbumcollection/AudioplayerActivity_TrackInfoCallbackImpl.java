package com.app.acdcsongsalbumcollection;

final class AudioplayerActivity_TrackInfoCallbackImpl implements TrackInfoCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity_TrackInfoCallbackImpl(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    /**
     * A null trackinfo yields empty strings rather than nulls; title and path always come
     * from the item. Every field and infoDialogShown is set before showDialog(2).
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.stopLookupProgress();
        outer.infoTitle = item.title;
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
        outer.infoDialogShown = true;
        outer.updateUI();
        outer.showDialog(2);
    }
}
