// Stand-in for the Mixpanel Android SDK's MixpanelAPI: logs the events it is given.
package com.mixpanel.android.mpmetrics;

import org.json.JSONObject;

import android.content.Context;
import android.util.Log;

public class MixpanelAPI {

	private final String token;

	private MixpanelAPI(String token) {
		this.token = token;
	}

	public static MixpanelAPI getInstance(Context context, String token) {
		return new MixpanelAPI(token);
	}

	public void track(String eventName, JSONObject properties) {
		Log.i("Mixpanel", token + " track " + eventName + " " + properties);
	}
}
