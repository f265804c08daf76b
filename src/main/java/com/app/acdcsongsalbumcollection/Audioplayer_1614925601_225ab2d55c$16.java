package com.app.acdcsongsalbumcollection;

/**
 * Passes lookup results to the parent. onResponse records responseStr as lookupError only for
 * codes -3 and -1 and ignores all others.
 */
final class Audioplayer_1614925601_225ab2d55c$16 implements LookupCallback.ItemCallback {
	private final Audioplayer_1614925601_225ab2d55c parent;
	private final AudioItem item;

	Audioplayer_1614925601_225ab2d55c$16(Audioplayer_1614925601_225ab2d55c parent, AudioItem item
			) {
		this.parent = parent;
		this.item = item;
	}

	@Override		
	public final void onResult(LookupResult result) {
		Audioplayer_1614925601_225ab2d55c.handleLookupResult(this.parent, this.item, result);
	}		
	@Override	
	public final void onResponse(String responseStr, int responseCode) {
		if (responseCode == -3 
				|| responseCode == -1) {
			this.parent.lookupError = responseStr;
		}
	}
}
