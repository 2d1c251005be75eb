/*
 * Decides from the screen's configured size class whether it counts as a tablet: large or bigger
 * does.
 */
package com.TorvoVio.aDownloader.util;

import android.content.res.Configuration;
import android.content.res.Resources;

public class UIUtils {
	/** A large or extra-large screen. */
	public static boolean isTablet(Resources res) {
		return (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
