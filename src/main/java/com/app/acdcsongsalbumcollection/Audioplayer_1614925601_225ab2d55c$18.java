package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614925601_225ab2d55c$18 implements Runnable {
	private final Audioplayer_1614925601_225ab2d55c parent;
	private final AudioItem item;

	Audioplayer_1614925601_225ab2d55c$18(Audioplayer_1614925601_225ab2d55c parent, AudioItem item
			) {
		this.parent = parent;
		this.item = item;
	}

	@Override		
	public final void run() {
		this.parent.removeDialog(3);
		Audioplayer_1614925601_225ab2d55c.onTrackInfoLookupFinished(this.parent);
		Audioplayer_1614925601_225ab2d55c.refreshTrackInfoDialog(this.parent);
		this.parent.trackTitle = this.item.title;
		this.parent.trackArtist = "";
		this.parent.trackAlbum = "";
		this.parent.trackYear = "";
		this.parent.trackComment = "";
		this.parent.trackDescription = this.item.description;
		Audioplayer_1614925601_225ab2d55c.updateTrackInfo(this.parent);
		this.parent.trackInfoLoaded = true;
		this.parent.showDialog(2);
	}		
}
