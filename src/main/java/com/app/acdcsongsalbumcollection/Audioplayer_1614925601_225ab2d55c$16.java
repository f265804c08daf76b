package com.app.acdcsongsalbumcollection;

/**
 * Passes lookup results to the parent. onError records responseStr as lookupErrorText only for
 * codes -3 and -1 and ignores all others.
 */
final class Audioplayer_1614925601_225ab2d55c$16 implements GracenoteLookupTask.ItemCallback {
	private final AudioplayerActivity parent;
	private final AudioItem item;

	Audioplayer_1614925601_225ab2d55c$16(AudioplayerActivity parent, AudioItem item
			) {
		this.parent = parent;
		this.item = item;
	}

	@Override		
	public final void onResult(LookupResult result) {
		this.parent.gotTrackResult(this.item, result);
	}		
	@Override	
	public final void onError(String responseStr, int responseCode) {
		if (responseCode == -3 
				|| responseCode == -1) {
			this.parent.lookupErrorText = responseStr;
		}
	}
}
