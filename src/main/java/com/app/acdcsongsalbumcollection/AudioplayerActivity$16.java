/*
 * Callback for one audio item's lookup: it passes a result, paired with the item captured at
 * construction, to the activity's gotTrackResult.
 */
package com.app.acdcsongsalbumcollection;

final class AudioplayerActivity$16 implements GracenoteLookupTask.ItemCallback
{
    @Override
    public final void onResult(LookupResult result)
    {
        activity.gotTrackResult(item, result);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only error codes -3 and -1 record the message; any other code is ignored and leaves
        // lookupErrorText as it was.
        if(errorCode == -3 || errorCode == -1)
            activity.lookupErrorText = message;
    }

    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity value, AudioItem audioitem)
    {
        activity = value;
        item = audioitem;
    }
}
