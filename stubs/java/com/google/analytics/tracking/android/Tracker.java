// Stand-in for Google Analytics v3 Tracker: logs the fields it is given.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void set(String key, String value) {
		Log.i("GoogleAnalytics", trackingId + " set " + key + "=" + value);
	}
}
