// Stand-in for the Facebook SDK 3.x Session (sign-in): no Facebook login screen; opening a session
// signs in a local user with an access token made on the device, valid for 60 days, and tells the
// status callback on the main thread, as the real one does once its login completes.
package com.facebook;

import java.util.Date;
import java.util.UUID;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class OpenRequest {

		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static final long TOKEN_LIFE_MS = 60L * 24 * 60 * 60 * 1000;

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private Date expirationDate;

	private Session() {
	}

	/** The session opened last, or null when none was, as in the real SDK. */
	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		activeSession = session;
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		accessToken = "local-" + UUID.randomUUID();
		expirationDate = new Date(System.currentTimeMillis() + TOKEN_LIFE_MS);
		state = SessionState.OPENED;
		Log.i("FacebookSession", "opened for a local user, token " + accessToken);
		final StatusCallback callback = request.callback;
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					callback.call(Session.this, state, null);
				}
			});
		}
	}

	/** No login screen is ever started here, so no result belongs to this session. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}
}
