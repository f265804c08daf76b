package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614839770_f506960055$17 implements TrackInfoCallback {
	final Audioplayer_1614839770_f506960055 owner;
	final AudioItem item;

	Audioplayer_1614839770_f506960055$17(final Audioplayer_1614839770_f506960055 activity, final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1614839770_f506960055.access$5300(owner);
		owner.editTitle = item.title;
		if (trackInfo != null) {
			owner.editArtist = trackInfo.artist;
			owner.editAlbum = trackInfo.album;
			owner.editYear = trackInfo.year;
		} else {
			owner.editArtist = "";
			owner.editAlbum = "";
			owner.editYear = "";
		}
		owner.editComment = "";
		owner.editLocation = item.location;
		Audioplayer_1614839770_f506960055.access$5100(owner);
		owner.editingTrackInfo = true;
		Audioplayer_1614839770_f506960055.access$5500(owner);
		owner.showDialog(2);
	}
}
