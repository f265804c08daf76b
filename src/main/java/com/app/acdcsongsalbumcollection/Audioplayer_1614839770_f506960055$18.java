package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614839770_f506960055$18 implements Runnable {
	final Audioplayer_1614839770_f506960055 owner;
	final AudioItem item;

	Audioplayer_1614839770_f506960055$18(final Audioplayer_1614839770_f506960055 activity, final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1614839770_f506960055.access$5300(owner);
		Audioplayer_1614839770_f506960055.access$5500(owner);
		owner.editTitle = item.title;
		owner.editArtist = "";
		owner.editAlbum = "";
		owner.editYear = "";
		owner.editComment = "";
		owner.editLocation = item.location;
		Audioplayer_1614839770_f506960055.access$5100(owner);
		owner.editingTrackInfo = true;
		owner.showDialog(2);
	}
}
