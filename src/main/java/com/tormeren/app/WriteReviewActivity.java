/*
 * Lets a signed-in user rate a property passed in the launching intent and post the review. A
 * click on send first checks for a stored user token. Without one it starts Facebook single
 * sign-on; facebookCb stores the Facebook token and getUserToken swaps it on a background thread
 * for the app's user token, then calls send again. With a token, a non-zero rating and a title,
 * the form is posted in the background and the UI thread reports success and clears the fields.
 * initAuth runs after injection, so every request goes to the configured root URL through the auth
 * interceptor.
 */
package com.tormeren.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.auth.FacebookHandle;
import com.androidquery.callback.AjaxStatus;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.tormeren.app.domain.Property;
import com.tormeren.app.domain.User;
import com.tormeren.app.rest.MyAuthInterceptor;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.utils.RatingBarAnimation;
import com.tormeren.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@EActivity(R.layout.write_review_activity)
public class WriteReviewActivity extends MenuBaseActivity {
	
	// Facebook login sdk
	private FacebookHandle handle;
	public static final int ACTIVITY_SSO = 1000;
	private static String PERMISSIONS = "read_stream,user_photos,user_likes";
	@Extra
	Property property;
	@ViewById
	TextView send;
	@ViewById
	RatingBar rating;
	@ViewById
	EditText title;
	@ViewById
	EditText optional;
	@ViewById
	ImageView hostelImage;
	
	@RestService
	RestClient restClient;
	@Bean
	Utils utils;
	
	@Pref
	UserPreferences_ userPreferences;
	
	AQuery aq;
	
	// Auth facebook
	User user;
	
	@Bean
	MyAuthInterceptor authInterceptor;
	
	@Override
	public void onCreate (Bundle savedInstanceState){
		// The progress window feature must be requested before the content view is set, so it
		// comes ahead of super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);
		// afterViews uses aq, so it has to be created here in onCreate.
		aq = new AQuery(this);
	}
	
	
	@AfterViews
	void afterViews() {
		aq.id(R.id.hostelData).text(property.getName());
		
		// The cover is cached in memory and on file, scaled toward a 200-pixel width, with no
		// fallback image; the view with id progress shows while it loads.
		aq.id(R.id.hostelImage).progress(R.id.progress).image(property.getImages().getCover(), true,
				true, 200, 0);
		
		// The rating bar plays a one-second animation from 0 to 5 when the screen opens.
		RatingBarAnimation anim = new RatingBarAnimation(rating, 0, 5);
        anim.setDuration(1000);
        rating.startAnimation(anim);
	}
	
	@Override
	public void onBackPressed() {
	   super.onBackPressed();
		// Back always lands on a fresh main screen: CLEAR_TASK together with NEW_TASK empties the
		// task, so the main activity becomes its only root.
		Intent i = new Intent(this, MainActivity_.class);
	   i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	         Intent.FLAG_ACTIVITY_CLEAR_TASK);
	   i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	   startActivity(i);
	}
	
	@Click
	void send() {
		// A missing or empty token counts as signed out. The login flow later calls send again
		// once a token is stored, so the form is checked then.
		if (userPreferences.user_token().getOr("").equals("")) {
			auth_facebook_sso();
		} else {
			// Zero progress means no star was set; a title is required and the extra comment may
			// be empty.
			if (rating.getProgress() == 0 || title.getText().toString().length() == 0) {
				utils.showToast(this, R.string.completeAllData);
			} else {
				doSomethingInBackground();
			}	
		}
	}
	
	@UiThread
	void doSomethingElseOnUiThread() {
		utils.progressBarIndeterminate(this, false);
		utils.showToast(this, "Review sent!");
		
		// Track event  for mixpanel
    	if (!WeHostelApplication.isDebug()) {
    		WeHostelApplication.getMixPanel().track("Leave Review", null);
    	}
    	
		// Clear data
		rating.setProgress(0);
		title.getText().clear();
		optional.getText().clear();
	}
	
	@Background
	void doSomethingInBackground() {
		utils.progressBarIndeterminate(this, true);
		try {
			MultiValueMap<String, Object> mvMap = new LinkedMultiValueMap<String, Object>();
			// The map keys are the form fields the review endpoint reads; the rating goes as text,
			// so four stars is sent as "4".
			mvMap.add("provider", property.getProvider());
			mvMap.add("property_id", String.valueOf(property.getProperty_id()));
			mvMap.add("user_token", userPreferences.user_token().get());
			mvMap.add("rating", String.valueOf(rating.getProgress()));
			mvMap.add("description", title.getText().toString());
			mvMap.add("comment", optional.getText().toString());
			mvMap.add("tacp", "android");
			mvMap.add("tacv", utils.getAppVersion(this));
			restClient.writeReview(mvMap);
			// This is reached only when writeReview did not throw, so the form is cleared only
			// after a successful post.
			doSomethingElseOnUiThread();
			
		} catch (RestClientException e) {
			Log.d("REST", "Error sending a review");
			utils.progressBarIndeterminate(this, false);
			utils.showToast(this, R.string.restError);
		}
	
	}
	
	/** Facebook auth */
	public void auth_facebook_sso() {
		// handle is kept in a field so onActivityResult can pass the sign-on result back to it.
		handle = new FacebookHandle(this, WeHostelApplication.getFB_APP_ID(), PERMISSIONS);
		handle.sso(ACTIVITY_SSO);
		
		String url = "https://graph.facebook.com/me";

		Dialog loading = new Dialog(this);
		loading.setTitle(R.string.loading);
		// AQuery calls facebookCb on this object by name, with url, JSON and status, so that
		// method's name and signature must not change.
		aq.auth(handle).progress(loading)
				.ajax(url, JSONObject.class, this, "facebookCb");
	}

    /**
     * Stores the Facebook token, then exchanges it for the app's own user token. jo is null when
     * the login was cancelled or failed, and then nothing is stored or sent.
     */
    public void facebookCb(String url, JSONObject jo, AjaxStatus status) {
    	if (jo == null) {
    		return;
    	}
    	userPreferences.fb_oauth().put(handle.getToken());
    	getUserToken();
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case ACTIVITY_SSO:
			// handle is null when no login was started, so a stray result with this code is
			// ignored.
			if (handle != null){
				handle.onActivityResult(requestCode, resultCode, data);
			}
			break;
		default:
			break;
		}
	}
	@Background
	void getUserToken() {
		utils.progressBarIndeterminate(this, true);
		try {
			// If the call throws, user keeps its earlier value, which is null when no login has
			// succeeded before.
			user = restClient.authenticate("facebook", userPreferences.fb_oauth().get(), utils.getAppVersion(this));
		} catch (RestClientException e) {
			utils.showToast(this, R.string.restError);
		}
		if (user != null) {
			// The user's id is stored as the token that later reviews send.
			userPreferences.user_token().put(user.getId());
		}
		
		if (!userPreferences.user_token().getOr("").equals("")) {
			// Calling send again passes the token check and then validates the form, so the review
			// goes out without a second click.
			send();
		} 
		utils.progressBarIndeterminate(this, false);
	}
	
	@AfterInject
	void initAuth() {
		// Runs after restClient and authInterceptor are injected and before any request, so all
		// calls use this root URL. The interceptor list replaces any list the template held
		// before.
		restClient.setRootUrl(WeHostelApplication.getAPI_URL());
		
		RestTemplate template = restClient.getRestTemplate();
		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
		interceptors.add(authInterceptor);
		template.setInterceptors(interceptors);
	}
}
