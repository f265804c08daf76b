package com.app.acdcsongsalbumcollection;

  /**
   * Fallback when no track info is available: only the item's own title and description are shown.
   */
  final class Audioplayer_1614832286_250d178758$18
    implements Runnable
  {
    final Audioplayer_1614832286_250d178758 mainActivity;
    final AudioItem audioItem;

    Audioplayer_1614832286_250d178758$18(Audioplayer_1614832286_250d178758 activity, AudioItem item)
    {
    	mainActivity = activity;
    	audioItem = item;
    }

    @Override
    public final void run()
    {
    	mainActivity.removeDialog(3);
    	
    	mainActivity.stopLookupProgress();
    	
    	// updateUI runs before the fields are set and before trackInfoReady becomes true.
    	mainActivity.updateUI();
    	mainActivity.infoTitle = audioItem.title;
    	mainActivity.infoArtist = "";
    	mainActivity.infoAlbum = "";
    	mainActivity.infoYear = "";
    	mainActivity.infoGenre = "";
    	mainActivity.infoDescription = audioItem.description;
    	mainActivity.refreshTreeViewList();
    	mainActivity.trackInfoReady = true;
      mainActivity.showDialog(2);
    }
  }
