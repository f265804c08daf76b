package com.app.acdcsongsalbumcollection;

final class AudioplayerActivity$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // Fills the fields as a null track-info result does, with only title and path taken from
        // item, but calls updateUI before setting them.
        activity.removeDialog(3);
        activity.stopLookupProgress();
        activity.updateUI();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoNotes = "";
        activity.infoPath = item.path;
        activity.refreshTreeViewList();
        activity.infoDialogShown = true;
        activity.showDialog(2);
    }

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity value, AudioItem audioitem)
    {
        activity = value;
        item = audioitem;
    }
}
