/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.app.acdcsongsalbumcollection;

import android.widget.Toast;

final class Audioplayer_1614839770_f506960055$19 implements Runnable {
	final AudioplayerActivity owner;

	Audioplayer_1614839770_f506960055$19(final AudioplayerActivity activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
