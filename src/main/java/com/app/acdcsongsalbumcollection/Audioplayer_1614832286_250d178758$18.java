package com.app.acdcsongsalbumcollection;

  /**
   * Fallback when no track info is available: only the item's own title and path are shown.
   */
  final class Audioplayer_1614832286_250d178758$18
    implements Runnable
  {
    final AudioplayerActivity mainActivity;
    final AudioItem audioItem;

    Audioplayer_1614832286_250d178758$18(AudioplayerActivity activity, AudioItem item)
    {
    	mainActivity = activity;
    	audioItem = item;
    }

    @Override
    public final void run()
    {
    	mainActivity.removeDialog(3);
    	
    	mainActivity.stopLookupProgress();
    	
    	// updateUI runs before the fields are set and before infoDialogShown becomes true.
    	mainActivity.updateUI();
    	mainActivity.infoTitle = audioItem.title;
    	mainActivity.infoArtist = "";
    	mainActivity.infoAlbum = "";
    	mainActivity.infoGenre = "";
    	mainActivity.infoNotes = "";
    	mainActivity.infoPath = audioItem.path;
    	mainActivity.refreshTreeViewList();
    	mainActivity.infoDialogShown = true;
      mainActivity.showDialog(2);
    }
  }
