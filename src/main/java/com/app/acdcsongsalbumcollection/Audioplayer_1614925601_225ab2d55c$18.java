/*
 * Closes dialog 3 and stops the lookup progress. It then fills the parent's info fields with the
 * item's title and path only, blanking artist, album, genre and notes, and opens dialog 2.
 * updateUI runs before the fields change.
 */
package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614925601_225ab2d55c$18 implements Runnable {
	private final AudioplayerActivity parent;
	private final AudioItem item;

	Audioplayer_1614925601_225ab2d55c$18(AudioplayerActivity parent, AudioItem item
			) {
		this.parent = parent;
		this.item = item;
	}

	@Override		
	public final void run() {
		this.parent.removeDialog(3);
		this.parent.stopLookupProgress();
		this.parent.updateUI();
		this.parent.infoTitle = this.item.title;
		this.parent.infoArtist = "";
		this.parent.infoAlbum = "";
		this.parent.infoGenre = "";
		this.parent.infoNotes = "";
		this.parent.infoPath = this.item.path;
		this.parent.refreshTreeViewList();
		this.parent.infoDialogShown = true;
		this.parent.showDialog(2);
	}		
}
