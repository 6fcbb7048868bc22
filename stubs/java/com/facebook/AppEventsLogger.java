// Stand-in for the Facebook SDK's AppEventsLogger: logs the app events it is given.
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

	private AppEventsLogger() {
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		Log.i("AppEventsLogger", eventName + " " + valueToSum + " " + parameters);
	}
}
