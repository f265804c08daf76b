/*
 * Closes dialog 3 on the parent and shows a long toast with unable_to_get_track_info; no info
 * field is changed.
 */
package com.app.acdcsongsalbumcollection;

import android.widget.Toast;

final class Audioplayer_1614925601_225ab2d55c$19 implements Runnable {
	private final AudioplayerActivity parent;

	Audioplayer_1614925601_225ab2d55c$19(AudioplayerActivity parent
			) {
		this.parent = parent;
	}

	@Override		
	public final void run() {
		this.parent.removeDialog(3);
		Toast.makeText(this.parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}		
}
