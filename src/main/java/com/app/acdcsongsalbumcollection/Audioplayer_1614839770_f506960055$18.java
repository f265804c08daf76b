/*
 * Applies the same steps as a null track-info result for one AudioItem: closes dialog 3, stops
 * progress, blanks artist, album, genre and notes, keeps title and path, and shows dialog 2.
 */
package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614839770_f506960055$18 implements Runnable {
	final AudioplayerActivity owner;
	final AudioItem item;

	Audioplayer_1614839770_f506960055$18(final AudioplayerActivity activity, final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopLookupProgress();
		// updateUI runs here before the info fields are filled, unlike the track-info callback.
		owner.updateUI();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoNotes = "";
		owner.infoPath = item.path;
		owner.refreshTreeViewList();
		owner.infoDialogShown = true;
		owner.showDialog(2);
	}
}
