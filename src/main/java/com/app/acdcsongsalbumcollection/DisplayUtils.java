/*
 * Answers two questions about the current display from a Context's resources: whether it is in
 * landscape, and how wide it is when held upright.
 */
package com.app.acdcsongsalbumcollection;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Facts about the display that the layouts need.
 */
final class DisplayUtils {
	private DisplayUtils() {
	}

	static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** The width of the display in portrait, in pixels: its shorter side. */
	static int getPortraitWidth(Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Taking the smaller side gives the same answer in either orientation, e.g. 1080x1920 and
		// 1920x1080 both give 1080.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
