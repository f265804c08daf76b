package com.app.acdcsongsalbumcollection;

final class Audioplayer_1614839770_f506960055$16 implements GracenoteLookupTask.ItemCallback {
	final AudioplayerActivity owner;
	final AudioItem item;

	Audioplayer_1614839770_f506960055$16(final AudioplayerActivity activity, final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(LookupResult result) {
		owner.gotTrackResult(item, result);
	}
	

	@Override
	public final void onError(String id, int status) {
		// Only statuses -3 and -1 record the id; all others are ignored.
		if (status == -3 || status == -1) {
			owner.lookupErrorText = id;
		} 
	}
}
