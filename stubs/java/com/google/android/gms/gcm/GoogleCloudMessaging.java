// Stand-in for Google Play services' GoogleCloudMessaging (the GCM device service): register
// makes a registration id on the device for the sender; getMessageType reads a received intent as
// the real one does.
package com.google.android.gms.gcm;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static GoogleCloudMessaging instance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		String regId = "local-" + UUID.randomUUID();
		Log.i("GoogleCloudMessaging", "register " + Arrays.toString(senderIds) + " -> " + regId);
		return regId;
	}

	/** Null for an intent that is no GCM message; else its message_type extra, "gcm" when absent. */
	public String getMessageType(Intent intent) {
		if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
