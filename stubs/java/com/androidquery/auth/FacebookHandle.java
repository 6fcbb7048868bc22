// Stand-in for AQuery's Facebook sign-in handle (com.androidquery.auth.FacebookHandle, which the
// android-query jar lacks): no Facebook login; signing in gives a local user an access token made
// on the device, and requests to https://graph.facebook.com go to the app's backend stand-in
// (WeHostelApplication.getAPI_URL()) with that token as access_token.
package com.androidquery.auth;

import java.util.UUID;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.tormeren.app.WeHostelApplication;

public class FacebookHandle extends AccountHandle {

	private static final String GRAPH = "https://graph.facebook.com";

	private final Activity activity;
	private String token;

	public FacebookHandle(Activity activity, String appId, String permissions) {
		this.activity = activity;
	}

	/** Signs in at once: there is no login screen, so no result comes back for requestCode. */
	public void sso(int requestCode) {
		signIn();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public String getToken() {
		return token;
	}

	@Override
	public boolean authenticated() {
		return token != null;
	}

	@Override
	protected void auth() {
		signIn();
		success(activity);
	}

	/** Tokens made on the device do not expire. */
	@Override
	public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
		return false;
	}

	@Override
	public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
		return false;
	}

	@Override
	public String getNetworkUrl(String url) {
		if (url.startsWith(GRAPH)) {
			String api = WeHostelApplication.getAPI_URL();
			url = (api.endsWith("/") ? api.substring(0, api.length() - 1) : api) + url.substring(GRAPH.length());
		}
		// The token holds only URL-safe characters.
		return url + (url.contains("?") ? "&" : "?") + "access_token=" + token;
	}

	private void signIn() {
		if (token == null) {
			token = "local-" + UUID.randomUUID();
			Log.i("FacebookHandle", "signed in a local user, token " + token);
		}
	}
}
