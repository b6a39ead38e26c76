// Stand-in for Google Play services analytics (GoogleAnalytics): an analytics service, not
// rebuilt; its trackers write each hit to the log (tag "Analytics") instead of sending it.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Entry point that hands out trackers.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	/**
	 * The tracker configuration (an xml resource) is not read: the stand-in sends nowhere.
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
