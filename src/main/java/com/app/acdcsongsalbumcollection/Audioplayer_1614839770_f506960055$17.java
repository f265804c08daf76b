/*
 * Handles track info for one AudioItem: removes dialog 3, stops lookup progress, copies title and
 * path from the item and artist, album and genre from the info, then refreshes the list and UI and
 * shows dialog 2.
 */
package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614839770_f506960055$17 implements TrackInfoCallback {
	final AudioplayerActivity owner;
	final AudioItem item;

	Audioplayer_1614839770_f506960055$17(final AudioplayerActivity activity, final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopLookupProgress();
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoNotes = "";
		owner.infoPath = item.path;
		owner.refreshTreeViewList();
		owner.infoDialogShown = true;
		owner.updateUI();
		owner.showDialog(2);
	}
}
