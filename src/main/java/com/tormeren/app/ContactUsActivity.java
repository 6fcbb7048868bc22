/*
 * Contact screen that sends feedback text and an email address to the server and offers phone and
 * Skype calls. Clicking send checks that both fields are filled, then posts the feedback on a
 * background thread. On success it switches to the UI thread to clear the spinner and confirm; on
 * a rest error it clears the spinner and shows an error toast instead. initAuth sets the client's
 * API root and auth interceptor after injection, before any request is made.
 */
package com.tormeren.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.tormeren.app.rest.MyAuthInterceptor;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@EActivity(R.layout.contact_us_activity)
public class ContactUsActivity extends MenuBaseActivity {

	@ViewById
	ImageView skype;
	
	@ViewById
	ImageView phone;
	
	@ViewById
	EditText feedback;
	
	@ViewById
	EditText email;
	
	AQuery aq;

	@Bean
	Utils utils;

	@Bean
	MyAuthInterceptor authInterceptor;

	@RestService
	RestClient restClient;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);		
		aq = new AQuery(this);

	}
	
	
	@Click
	void send() {		
		// Both fields are required. Length is checked without trimming, so a field holding only
		// spaces passes.
		if (feedback.getText().toString().length() == 0 || email.getText().toString().length() == 0) {
			utils.showToast(this, R.string.completeAllData);
		} else {
			// Runs on a background thread so the network call stays off the UI thread.
			doSomethingInBackground();
		}
	}
	
	@UiThread
	void doSomethingElseOnUiThread() {
		utils.progressBarIndeterminate(this, false);
		utils.showToast(this, R.string.emailSent);
	}

	@Background
	void doSomethingInBackground() {

		utils.progressBarIndeterminate(this, true);

		try {
			// sending feedbak
			restClient.sendFeedback(feedback.getText().toString(), email.getText().toString(), utils.getAppVersion(this), utils.getAppVersion(this));
			
		} catch (RestClientException e) {
			// On a rest failure the spinner is cleared and an error toast shown here. The early
			// return keeps the success toast from also appearing.
			Log.d("REST", "Error sending feedback");

			utils.progressBarIndeterminate(this, false);
			utils.showToast(this, R.string.restError);
			return;
		}
	
		// Reached only when sendFeedback returned without a RestClientException.
		doSomethingElseOnUiThread();

	}
	
	@Click
	void callUs(){
		// Delegates to phone, so both the call button and the phone icon open the same number.
		phone();
	}

	@Click
	void phone(){
		String weTel = "+1(555)010-0000";
	    try{
	        Intent callIntent = new Intent(Intent.ACTION_VIEW);
	        callIntent.setData(Uri.parse("tel:"+ weTel.trim() ));
	        Log.d("UTILS", "tel:" + weTel);
	        startActivity(callIntent);  
	    } catch (ActivityNotFoundException activityException){	           
	        Log.e("CALL", "Call failed", activityException);
	    } 		
	}
		
	@Click
	void skype(){
    	String skypeUser = "support.caller";
	    try{
	        Intent callIntent = new Intent(Intent.ACTION_VIEW);
	        callIntent.setData(Uri.parse("skype:"+ skypeUser ));
	        Log.d("UTILS", "skype:" + skypeUser);
	        startActivity(callIntent);  
	    } catch (ActivityNotFoundException activityException){
	        Log.e("SKYPE CALL", "Skype failed", activityException);
	    }
					
	}


	@AfterInject
	void initAuth() {
		restClient.setRootUrl(WeHostelApplication.getAPI_URL());

		// Set Authentication interceptor
		RestTemplate myRestTemplate = restClient.getRestTemplate();
		@SuppressWarnings("rawtypes")
		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
		interceptors.add(authInterceptor);
		// The auth interceptor is the only entry in the new list, so it is the one this code
		// applies to each feedback request.
		myRestTemplate.setInterceptors(interceptors);
	}

}
