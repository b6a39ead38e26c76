// Stand-in for Google Play services analytics (Tracker): an analytics service, not rebuilt; each
// hit is written to the log, e.g. "screenview /home/" under the tag "Analytics".
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Sends hits for the screen last set.
 */
public class Tracker {

	private String screenName;

	Tracker() {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i("Analytics", hit.get(HitBuilders.HIT_TYPE) + " " + screenName);
	}
}
