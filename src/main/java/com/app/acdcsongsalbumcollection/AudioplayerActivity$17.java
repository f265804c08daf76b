package com.app.acdcsongsalbumcollection;

final class AudioplayerActivity$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.stopLookupProgress();
        this$0.infoTitle = item.title;
        // Null track info clears artist, album and genre rather than keeping values from an
        // earlier item.
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // Notes are always cleared, whether or not track info was found.
        this$0.infoNotes = "";
        this$0.infoPath = item.path;
        this$0.refreshTreeViewList();
        this$0.infoDialogShown = true;
        this$0.updateUI();
        this$0.showDialog(2);
    }

    final AudioplayerActivity this$0;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity value, AudioItem audioitem)
    {
        this$0 = value;
        item = audioitem;
    }
}
