/*
 * Callback for one AudioItem's Gracenote lookup: a result is passed to the owning activity's
 * gotTrackResult, and selected error codes store their message in the activity's lookupErrorText.
 */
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
	public final void onError(String message, int errorCode) {
		// Only codes -3 and -1 record the message; all others are ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lookupErrorText = message;
		} 
	}
}
