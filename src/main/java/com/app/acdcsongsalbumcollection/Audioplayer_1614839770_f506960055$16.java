package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614839770_f506960055$16 implements TrackLookup.ItemCallback {
	final Audioplayer_1614839770_f506960055 owner;
	final AudioItem item;

	Audioplayer_1614839770_f506960055$16(final Audioplayer_1614839770_f506960055 activity, final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(LookupResult result) {
		Audioplayer_1614839770_f506960055.access$3300(owner, item, result);
	}
	

	@Override
	public final void onStatus(String id, int status) {
		// Only statuses -3 and -1 record the id; all others are ignored.
		if (status == -3 || status == -1) {
			owner.lookupId = id;
		} 
	}
}
