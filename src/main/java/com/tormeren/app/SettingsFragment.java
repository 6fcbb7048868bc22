/*
 * Settings screen inside the main pager. Four buttons move MainActivity_'s pager to a page. The
 * contact buttons open an email chooser or a Skype-or-phone dialog, and about and terms open fixed
 * pages in WebViewActivity_. Subscribe and unsubscribe run on a worker thread: each first signs in
 * with the stored Facebook access token, saves the returned user id as user_token, sends that
 * token to the newsletter endpoint, and then posts a toast with the outcome on the UI thread. The
 * progress indicator is turned on in getUserToken and off in each caller's finally block, and
 * initAuth sets the REST root and auth interceptor after injection.
 */
package com.tormeren.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.androidquery.AQuery;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.tormeren.app.domain.City;
import com.tormeren.app.domain.SubscribeNewsLetterResponse;
import com.tormeren.app.domain.User;
import com.tormeren.app.rest.MyAuthInterceptor;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

@EFragment(R.layout.settings_fragment)
public class SettingsFragment extends Fragment {
	/**
	 * Tag for the newsletter error logs.
	 */
	private static final String TAG = "SettingsFragment";

	/**
	 * fb_access_token is read from here and user_token is written here, both by getUserToken.
	 */
	@Pref
	UserPreferences_ userPreferences;

	@Click
	public void footer() {

	}

	/**
	 * These four handlers map to pager pages find 0, hot 1, myBookings 2 and settings 3, each
	 * scrolled with animation. The cast requires the host activity to be MainActivity_.
	 */
	@Click
	public void hot() {
		MainActivity_ mainActivity = (MainActivity_) getActivity();
		mainActivity.pager.setCurrentItem(1, true);
	}

	@Click
	public void find() {
		MainActivity_ mainActivity = (MainActivity_) getActivity();
		mainActivity.pager.setCurrentItem(0, true);
	}

	@Click
	public void myBookings() {
		MainActivity_ mainActivity = (MainActivity_) getActivity();
		mainActivity.pager.setCurrentItem(2, true);
	}

	@Click
	public void settings() {
		MainActivity_ mainActivity = (MainActivity_) getActivity();
		mainActivity.pager.setCurrentItem(3, true);
	}

	@RestService
	RestClient restClient;

	@AfterViews
	void afterViews() {
		// Hide keypboard
		Utils.hideKeyboard(getActivity());
	}

	@Click
	public void changeCurrency() {
		// Show currency choices
		Intent i = new Intent(getActivity(), UserSettingsActivity.class);
		getActivity().startActivity(i);
	}

	@Click
	public void email() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The chooser lists the apps that can send this MIME type; the body is left empty for the
		// user to fill in.
		emailIntent.setType("text/html");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@company.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, this.getResources().getString(R.string.v5_email_subject));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		String title = this.getResources().getString(R.string.v5_email_title);
		// The contact event is tracked only outside debug builds; phone and skype use the same
		// guard.
		if (!WeHostelApplication.isDebug()) WeHostelApplication.getMixPanel().track("Contact", null);
		startActivity(Intent.createChooser(emailIntent, title));
	}

	@Click
	public void call() {
		final String phone =  this.getResources().getString(R.string.v5_call_phone);
		// The array order fixes the dialog indexes: 0 is Skype and 1 is the phone number, matching
		// the checks in onClick.
		final CharSequence[] items = { "Skype", phone };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.call_using).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					skype();
				}
				if (which == 1) {
					phone();
				}
			}
		});
		builder.show();
	}

	
	void phone() {
		String tel = "+1(555)010-0100";
		try {
			// ACTION_VIEW opens window with call option
			final Intent dialIntent = new Intent(Intent.ACTION_VIEW);
			// Builds a tel: URI from the trimmed number. If no app handles it, the
			// ActivityNotFoundException is logged and nothing is shown to the user.
			dialIntent.setData(Uri.parse("tel:" + tel.trim()));

			Log.d("UTILS", "tel:" + tel);
			if (!WeHostelApplication.isDebug()) WeHostelApplication.getMixPanel().track("Contact", null);
			startActivity(dialIntent);
		} catch (ActivityNotFoundException ex) {
			Log.e("CALL", "Call failed", ex);
		}
	}

	void skype() {
		String skypeId = "example.user";
		try {
			final Intent skypeIntent = new Intent(Intent.ACTION_VIEW);
			// Builds a skype: URI with the fixed id. On a device with no handler, the call ends in
			// the logged ActivityNotFoundException.
			skypeIntent.setData(Uri.parse("skype:" + skypeId));

			Log.d("UTILS", "skype:" + skypeId);

			if (!WeHostelApplication.isDebug()) WeHostelApplication.getMixPanel().track("Contact", null);
			startActivity(skypeIntent);
		} catch (ActivityNotFoundException ex) {
			Log.e("SKYPE CALL", "Skype failed", ex);
		}
	}

	
	@Click
	public void about() {
		WebViewActivity_.intent(getActivity()).URL("http://company.example/en/about-us-app").start();
	}

	@Click
	public void terms() {
		WebViewActivity_.intent(getActivity()).URL("http://m.company.example/terms-app").start();
	}

	@Click
	public void subscribe() {
		// subscribeOnBackground requests the token itself before subscribing.
		subscribeOnBackground();
	}

	@Background
	public void subscribeOnBackground() {
		try {
			getUserToken();

			// Reads the token that getUserToken has just stored; an empty string is the fallback
			// when none is set.
			SubscribeNewsLetterResponse snl = restClient.SubscribeNewsLetter(userPreferences.user_token().getOr(""));

			// A null response skips the toast, while finally still clears the indicator.
			if (snl != null) {
				notifyUser(snl.getSubscribe());
			}
		} catch (Exception ex) {
			// Any failure is logged and shown. The finally block turns the progress indicator off
			// whether the request succeeds or fails.
			Log.e(TAG, "Error subscribing user from newsletter: " + ex.getMessage());
			utils.showToast(getActivity(), R.string.restError);
		} finally {
			utils.progressBarIndeterminate(getActivity(), false);
		}
	}

	@Click
	public void unsubscribe() {
		unSubscribeOnBackground();
	}

	@Background
	public void unSubscribeOnBackground() {
		try {
			getUserToken();

			// Same flow as subscribing, but against the unsubscribe endpoint.
			SubscribeNewsLetterResponse snl = restClient.UnsubscribeNewsLetter(userPreferences.user_token().getOr(""));

			if (snl != null) {
				notifyUser(snl.getSubscribe());
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error unsubscribing user from newsletter: " + ex.getMessage());
			utils.showToast(getActivity(), R.string.restError);
		} finally {
			utils.progressBarIndeterminate(getActivity(), false);
		}
	}

	@Bean
	Utils utils;

	// Runs inside the background (un)subscribe calls, so the token is stored before they use it.
	void getUserToken() {
		utils.progressBarIndeterminate(getActivity(), true);

		// Signs in with provider "facebook" and the stored access token. Any exception here,
		// including one from a null user, reaches the caller's catch, and the newsletter request
		// is skipped.
		User user = restClient.authenticate("facebook", userPreferences.fb_access_token().get(), utils.getAppVersion(getActivity()));
		// The user id is what the newsletter calls later send as the token.
		userPreferences.user_token().put(user.getId());
	}

	@UiThread
	public void notifyUser(boolean isSubscribed) {
		// The response's subscribe flag picks the message, so a reply of false shows the
		// unsubscribe text.
		if (isSubscribed) {
			utils.showToast(getActivity(), getResources().getString(R.string.settings_notifications_message_subscribe));
		} else {
			utils.showToast(getActivity(), getResources().getString(R.string.settings_notifications_message_unsubscribe));
		}
	}

	@AfterInject
	void initAuth() {
		// Sets the root URL and makes authInterceptor the template's only interceptor for every
		// call through restClient.
		restClient.setRootUrl(WeHostelApplication.getAPI_URL());
		RestTemplate restTemplate = restClient.getRestTemplate();
		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
		interceptors.add(authInterceptor);
		restTemplate.setInterceptors(interceptors);
	}

	@Bean
	MyAuthInterceptor authInterceptor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aq = new AQuery(getActivity());
	}

	AQuery aq;

	@UiThread
	void doHereOnUiThread(City city) {

	}

	@Background
	void doHereBackground() {
	}

}
