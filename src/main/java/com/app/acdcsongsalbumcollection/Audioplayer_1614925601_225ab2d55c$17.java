package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614925601_225ab2d55c$17 implements TrackInfoCallback {
	private final Audioplayer_1614925601_225ab2d55c parent;
	private final AudioItem item;

	Audioplayer_1614925601_225ab2d55c$17(Audioplayer_1614925601_225ab2d55c parent, AudioItem item
			) {
		this.parent = parent;
		this.item = item;
	}

	@Override		
	public final void onTrackInfo(TrackInfo info) {
		this.parent.removeDialog(3);
		Audioplayer_1614925601_225ab2d55c.onTrackInfoLookupFinished(this.parent);
		// A null info clears artist, album and year, so no earlier track's values remain. The
		// comment is always cleared. trackInfoLoaded is set before the dialog is refreshed.
		this.parent.trackTitle = this.item.title;
		if (info != null) {
			this.parent.trackArtist = info.artist;
			this.parent.trackAlbum = info.album;
			this.parent.trackYear = info.year;
		} else {
			this.parent.trackArtist = "";
			this.parent.trackAlbum = "";
			this.parent.trackYear = "";
		}
		this.parent.trackComment = "";
		this.parent.trackDescription = this.item.description;
		Audioplayer_1614925601_225ab2d55c.updateTrackInfo(this.parent);
		this.parent.trackInfoLoaded = true;
		Audioplayer_1614925601_225ab2d55c.refreshTrackInfoDialog(this.parent);
		this.parent.showDialog(2);
	}		
}
