/*
 * Receives track info for one item and closes dialog 3 and the lookup progress. It copies the
 * item's title and path, plus artist, album and genre, into the activity's info fields, then
 * refreshes the list and shows dialog 2.
 */
package com.app.acdcsongsalbumcollection;

final class AudioplayerActivity$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.stopLookupProgress();
        activity.infoTitle = item.title;
        // A null result still opens the info dialog, with artist, album and genre set to empty
        // strings rather than null.
        if(trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoNotes = "";
        activity.infoPath = item.path;
        activity.refreshTreeViewList();
        // infoDialogShown is set before updateUI runs, so updateUI already sees it as true.
        activity.infoDialogShown = true;
        activity.updateUI();
        activity.showDialog(2);
    }

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity value, AudioItem audioitem)
    {
        activity = value;
        item = audioitem;
    }
}
