package com.app.acdcsongsalbumcollection;

final class AudioplayerActivity_TrackInfoFallback
    implements Runnable
{
    final AudioplayerActivity outer;
    final AudioItem item;

    /**
     * Same outcome as a null TrackInfo, but updateUI runs here before the fields and
     * infoDialogShown are set.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopLookupProgress();
        outer.updateUI();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoNotes = "";
        outer.infoPath = item.path;
        outer.refreshTreeViewList();
        outer.infoDialogShown = true;
        outer.showDialog(2);
    }

    AudioplayerActivity_TrackInfoFallback(AudioplayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }
}
