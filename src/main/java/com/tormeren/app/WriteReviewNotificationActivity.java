/*
 * Shows the same review form, but loads the property from the server when the launching intent's
 * extras hold a collapse_key. onCreate starts a background fetch with the provider and property_id
 * extras. When the fetch succeeds, the property field is set and the name and cover are shown on
 * the UI thread. send posts only when the form is complete and a property has been loaded, and it
 * uses the user token already stored in preferences. initAuth sets the root URL and auth
 * interceptor before any request.
 */
package com.tormeren.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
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

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@EActivity(R.layout.write_review_activity)
public class WriteReviewNotificationActivity extends MenuBaseActivity {
	
	/**
	 * This is not filled from an intent extra here; it stays null until doWriteReviewInBackground
	 * loads it, and send checks for that.
	 */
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
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
		        String key = "collapse_key";
		        // Only extras that hold a collapse_key start the fetch; for any other intent the
		        // property stays null and send refuses to post.
		        if (extras.containsKey(key)) {
					// Get all the data from the intent
		        	doWriteReviewInBackground(extras);
		        }
			}
		aq = new AQuery(this);
	}
	
	
	@AfterViews
	void afterViews() {
		RatingBarAnimation anim = new RatingBarAnimation(rating, 0, 5);
        anim.setDuration(1000);
        rating.startAnimation(anim);
	}
	
	@Background
	public void doWriteReviewInBackground(Bundle extras) {
		String provider = extras.getString("provider");
		Log.i("NOTIFICATION", "Provider param: " + provider);
		// getInt gives 0 when property_id is missing or is not an int.
		int property_id = extras.getInt("property_id");
		Log.i("NOTIFICATION", "PropertyId param: " + String.valueOf(property_id));
		try {
			// If the call throws, property stays null and the screen keeps its empty name and
			// image.
			property = restClient.getProperty(provider, property_id, utils.getAppVersion(this));
		} catch (RestClientException e) {
			utils.showToast(this, R.string.restError);
		}
		// A failure or null result leaves the name and cover image unset.
		if (property != null) {
			Log.i("NOTIFICATION", "Property not null");
			// The view updates are handed to updateUI, which runs them on the UI thread.
			updateUI();
		}
	}
	
	@UiThread
	public void updateUI() {
		aq.id(R.id.hostelData).text(property.getName());
		Log.i("NOTIFICATION", "Setting hostel data -> name");
		// The cover is cached in memory and on file, scaled toward a 200-pixel width, with no
		// fallback image.
		aq.id(R.id.hostelImage).progress(R.id.progress).image(property.getImages().getCover(), true,
				true, 200, 0);
		Log.i("NOTIFICATION", "Setting hostel cover image");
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
		// The form is checked first, so an unfinished form gets the fill-in message even if the
		// property failed to load.
		if (rating.getProgress() == 0 || title.getText().toString().length() == 0) {
			utils.showToast(this, R.string.completeAllData);
		} else if (property == null) { // not loaded: there is nothing to review
			utils.showToast(this, R.string.restError);
		} else {
			doSomethingInBackground();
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
			// property is not null here because send only calls this method after its null check.
			mvMap.add("provider", property.getProvider());
			mvMap.add("property_id", String.valueOf(property.getProperty_id()));
			// No login is started on this screen; whatever token is stored is sent as it is.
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
			// The rating and text stay in place after a failure, so the user can send again.
			utils.showToast(this, R.string.restError);
		}
	
	}
	
	@Background
	void getUserToken() {
		utils.progressBarIndeterminate(this, true);
		// This trades the stored Facebook token for the app's user token and stores the user's id
		// as that token.
		user = restClient.authenticate("facebook", userPreferences.fb_oauth().get(), utils.getAppVersion(this));
		userPreferences.user_token().put(user.getId());
		
		if (!userPreferences.user_token().getOr("").equals("")) {
			// Calling send again checks the form and the loaded property before anything is
			// posted.
			send();
		} 
		utils.progressBarIndeterminate(this, false);
	}
	
	@AfterInject
	void initAuth() {
		// Runs after injection and before any request, so the property fetch started in onCreate
		// already uses this root URL and the interceptor.
		restClient.setRootUrl(WeHostelApplication.getAPI_URL());
		
		RestTemplate template = restClient.getRestTemplate();
		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
		interceptors.add(authInterceptor);
		template.setInterceptors(interceptors);
	}
}
