package com.app.acdcsongsalbumcollection;

final class AudioplayerActivity_TrackInfoCallbackImpl implements TrackInfoCallback {
    final AudioplayerActivity outer;
    final AudioItem val$item;

    AudioplayerActivity_TrackInfoCallbackImpl(AudioplayerActivity pthis, AudioItem audioitem) {
        outer = pthis;
        val$item = audioitem;
    }

    /**
     * A null trackinfo yields empty strings rather than nulls; title and description always come
     * from the item. Every field and trackInfoReady is set before showDialog(2).
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        AudioplayerActivity.access$5300(outer);
        outer.trackTitle = val$item.title;
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackDescription = val$item.description;
        AudioplayerActivity.access$5100(outer);
        outer.trackInfoReady = true;
        AudioplayerActivity.access$5500(outer);
        outer.showDialog(2);
    }
}
