package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614925601_225ab2d55c$17 implements TrackInfoCallback {
	private final AudioplayerActivity parent;
	private final AudioItem item;

	Audioplayer_1614925601_225ab2d55c$17(AudioplayerActivity parent, AudioItem item
			) {
		this.parent = parent;
		this.item = item;
	}

	@Override		
	public final void onTrackInfo(TrackInfo info) {
		this.parent.removeDialog(3);
		this.parent.stopLookupProgress();
		// A null info clears artist, album and genre, so no earlier track's values remain. The
		// notes are always cleared. infoDialogShown is set before the dialog is refreshed.
		this.parent.infoTitle = this.item.title;
		if (info != null) {
			this.parent.infoArtist = info.artist;
			this.parent.infoAlbum = info.album;
			this.parent.infoGenre = info.genre;
		} else {
			this.parent.infoArtist = "";
			this.parent.infoAlbum = "";
			this.parent.infoGenre = "";
		}
		this.parent.infoNotes = "";
		this.parent.infoPath = this.item.path;
		this.parent.refreshTreeViewList();
		this.parent.infoDialogShown = true;
		this.parent.updateUI();
		this.parent.showDialog(2);
	}		
}
