package com.app.acdcsongsalbumcollection;

final class AudioplayerActivity$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Fills the fields as a null track-info result does, with only title and path taken from
        // item, but calls updateUI before setting them.
        this$0.removeDialog(3);
        this$0.stopLookupProgress();
        this$0.updateUI();
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoNotes = "";
        this$0.infoPath = item.path;
        this$0.refreshTreeViewList();
        this$0.infoDialogShown = true;
        this$0.showDialog(2);
    }

    final AudioplayerActivity this$0;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity value, AudioItem audioitem)
    {
        this$0 = value;
        item = audioitem;
    }
}
