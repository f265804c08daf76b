/*
 * Track-info callback that closes dialog 3, stops the lookup progress, fills the activity's info
 * fields from the track info, refreshes the tree list and UI, then shows dialog 2.
 */
package com.app.acdcsongsalbumcollection;

  final class Audioplayer_1614832286_250d178758$17
    implements TrackInfoCallback
  {
    	final AudioplayerActivity mainActivity;
    	final AudioItem audioItem;

        Audioplayer_1614832286_250d178758$17(AudioplayerActivity activity, AudioItem item)
        {
      mainActivity = activity;
      audioItem = item;
    }

    @Override
      public final void onTrackInfo(TrackInfo trackInfo)
    {
		mainActivity.removeDialog(3);
      
          mainActivity.stopLookupProgress();
		mainActivity.infoTitle = audioItem.title;
      
      // A null trackInfo blanks artist, album and genre instead of keeping earlier values.
      if (trackInfo != null)
      {
    	  mainActivity.infoArtist = trackInfo.artist;
    	  mainActivity.infoAlbum = trackInfo.album;
    	  mainActivity.infoGenre = trackInfo.genre;
      }
      else
      {
    	  mainActivity.infoArtist = "";
    	  mainActivity.infoAlbum = "";
    	  mainActivity.infoGenre = "";
      }
      
      // Notes are always cleared, since the track info sets no notes.
      mainActivity.infoNotes = "";
  		mainActivity.infoPath = audioItem.path;
      mainActivity.refreshTreeViewList();
      // The flag is set before updateUI and showDialog, so both run with it already true.
      mainActivity.infoDialogShown = true;
      mainActivity.updateUI();
      mainActivity.showDialog(2);
    }
  }
