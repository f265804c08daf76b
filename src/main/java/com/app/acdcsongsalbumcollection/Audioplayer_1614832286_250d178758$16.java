/*
 * Callback for one audio item's lookup: a result goes to the activity's gotTrackResult, and only
 * error codes -3 or -1 store the message in the activity's lookupErrorText.
 */
package com.app.acdcsongsalbumcollection;

  final class Audioplayer_1614832286_250d178758$16
    implements GracenoteLookupTask.ItemCallback
  {
    	final AudioplayerActivity mainActivity;
    	final AudioItem audioItem;

        Audioplayer_1614832286_250d178758$16(AudioplayerActivity activity, AudioItem item)
        {
      mainActivity = activity;
      audioItem = item;
    }

    @Override
    public final void onResult(LookupResult result)
    {
		mainActivity.gotTrackResult(audioItem, result);
    }

    @Override
    public final void onError(String message, int code)
    {
    	// Any other error code is ignored and leaves lookupErrorText as it was.
    	if ((code == -3) || (code == -1))
      {
        mainActivity.lookupErrorText = message;
      }
    }
  }
