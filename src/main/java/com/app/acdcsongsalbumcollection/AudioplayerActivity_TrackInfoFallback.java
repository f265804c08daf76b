package com.app.acdcsongsalbumcollection;

final class AudioplayerActivity_TrackInfoFallback
    implements Runnable
{
    final AudioplayerActivity outer;
    final AudioItem val$item;

    /**
     * Same outcome as a null TrackInfo, but access$5500 runs here before the fields and
     * infoDialogShown are set.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        AudioplayerActivity.access$5300(outer);
        AudioplayerActivity.access$5500(outer);
        outer.infoTitle = val$item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoNotes = "";
        outer.infoPath = val$item.path;
        AudioplayerActivity.access$5100(outer);
        outer.infoDialogShown = true;
        outer.showDialog(2);
    }

    AudioplayerActivity_TrackInfoFallback(AudioplayerActivity pthis, AudioItem audioitem)
    {
        outer = pthis;
        val$item = audioitem;
    }
}
