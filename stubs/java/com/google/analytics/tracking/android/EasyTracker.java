// Stand-in for Google Analytics v3 EasyTracker: logs the activity stops it is told of.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

	private static EasyTracker instance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStop(Activity activity) {
		Log.i("GoogleAnalytics", "activityStop " + activity.getClass().getName());
	}
}
