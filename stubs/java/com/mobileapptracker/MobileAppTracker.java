// Stand-in for the MobileAppTracker (MAT) SDK: logs the installs and actions it is given.
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

/**
 * Only logs installs and actions, which the real SDK sends to MAT's servers; the context and
 * conversionKey go unused.
 */
public class MobileAppTracker {

	private static final String TAG = "MobileAppTracker";

	private final String advertiserId;
	private String referrer;

	public MobileAppTracker(Context context, String advertiserId, String conversionKey) {
		this.advertiserId = advertiserId;
	}

	public void setAllowDuplicates(boolean allow) {
		Log.i(TAG, advertiserId + " allowDuplicates " + allow);
	}

	public void setDebugMode(boolean debug) {
		Log.i(TAG, advertiserId + " debugMode " + debug);
	}

	public void setEventReferrer(String referrer) {
		this.referrer = referrer;
	}

	public void trackInstall() {
		Log.i(TAG, advertiserId + " install");
	}

	public void trackAction(String event) {
		Log.i(TAG, advertiserId + " action " + event + " referrer " + referrer);
	}

	public void trackAction(String event, double revenue, String currency) {
		Log.i(TAG, advertiserId + " action " + event + " " + revenue + " " + currency + " referrer " + referrer);
	}
}
