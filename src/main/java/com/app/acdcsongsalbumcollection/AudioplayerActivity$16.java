package com.app.acdcsongsalbumcollection;

final class AudioplayerActivity$16 implements GracenoteLookupTask.ItemCallback
{
    @Override
    public final void onResult(LookupResult result)
    {
        this$0.gotTrackResult(item, result);
    }

    @Override
    public final void onError(String value, int errorCode)
    {
        // Only error codes -3 and -1 store the message; any other code leaves lookupErrorText as
        // it was.
        if(errorCode == -3 || errorCode == -1)
            this$0.lookupErrorText = value;
    }

    final AudioplayerActivity this$0;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity value, AudioItem audioitem)
    {
        this$0 = value;
        item = audioitem;
    }
}
