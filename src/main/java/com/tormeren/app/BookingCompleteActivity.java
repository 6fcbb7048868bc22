/*
 * Shows the booking-confirmation screen. It greets the user by the stored name, then fetches the
 * user's bookings and the first booking's detail on a background thread, saves both to the local
 * database and fills in the confirmation numbers. initAuth prepares the rest client with the API
 * root and an auth interceptor. onCreate then starts the fetch, and the background method passes
 * its results to the UI-thread method through the bookings and bookingDetail fields. The remaining
 * handlers open the store listing, email, phone or Skype apps, a share chooser, or tabs of the
 * main screen.
 */
package com.tormeren.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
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
import com.tormeren.app.domain.MyBooking;
import com.tormeren.app.domain.MyBookingDetail;
import com.tormeren.app.rest.MyAuthInterceptor;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.utils.DatabaseManager;
import com.tormeren.app.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

@EActivity(R.layout.booking_complete_activity)
public class BookingCompleteActivity extends MenuBaseActivity {

	@ViewById
	TextView congrats;
	
	@ViewById
	TextView confirmationNumber;
	
	@ViewById
	TextView hotelConfirmation;
	
	@ViewById
	TextView review;
	
	AQuery aq; 

	/**
	 * Written by the background fetch and read afterwards on the UI thread; null until the fetch
	 * returns.
	 */
	MyBooking[] bookings;
	/**
	 * Stays null when no booking came back, which makes doBDDataOnUiThread skip the detail
	 * section.
	 */
	MyBookingDetail bookingDetail;

	@RestService
	RestClient restClient;

	@Bean
	MyAuthInterceptor authInterceptor;
	
	@Bean
	Utils utils;

	@Pref
	UserPreferences_ userPreferences;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes before
        // super.onCreate.
        requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
       
        //just to make sure it "inits"
        DatabaseManager.init(this);
        

		// Runs on a background thread, so the network calls never block the UI thread.
		doSomethingInBackground();
		
		if (!WeHostelApplication.isDebug()) {
			WeHostelApplication.getMixPanel().track("On Success: Load", null);
		}

		aq = new AQuery(this);

		// Turns the progress spinner on; doSomethingElseOnUiThread turns it off again.
		utils.progressBarIndeterminate(this, true);
        
    }
    
    @AfterViews
    public void afterViews()
    {
    	Resources res = getResources();
		congrats.setText(res.getString(R.string.congrats, userPreferences.name().get()));
		// The literal comes first, so a null provider is just a non-match. The match is exact and
		// case-sensitive, so only "Ean" reveals the hotel confirmation row.
		if ("Ean".equals(userPreferences.lastProvider().get())){
			hotelConfirmation.setVisibility(View.VISIBLE);
		}

		// Hides the spinner as soon as the views are bound, even if the background fetch is still
		// running.
		doSomethingElseOnUiThread();
		
		review.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A market: URI pointing at this app's own package, so the store opens this app's
                // listing.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException activityException) {
                    // With no app to handle the URI, the tap is only logged and the screen stays
                    // as it is.
                    Log.e("REVIEW", "No store app", activityException);
                }
            }
        });
    }
    
	@UiThread
	void doSomethingElseOnUiThread() {
		utils.progressBarIndeterminate(this, false);
	}
    
    @Background
	void doSomethingInBackground() {
    	
		utils.progressBarIndeterminate(this, true);
		String token = userPreferences.user_token().get();

		// ANDROID_ID is sent along with the token and app version to identify the device to the
		// bookings endpoint.
		String device_unique_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		bookings = restClient.getMyBookings(token, device_unique_id, utils.getAppVersion(this));
		
		// details of the first booking returned, when there is one
		if (bookings != null && bookings.length > 0) {
			// Only the first element is fetched in detail, so which booking is shown depends on
			// the order the server returns.
			bookingDetail = restClient.getBooking(bookings[0].getId(), utils.getAppVersion(this));
		}

		// Both fields are assigned before this hand-off (bookingDetail stays null without a
		// booking), so the UI-thread method reads the finished results.
		doBDDataOnUiThread();
		
	}
    
	@UiThread
	void doBDDataOnUiThread() {

		//note: if there are any bookings returned, then, first clear all bookings in the db for simplicity
		//finally, then, insert these.
		ArrayList<MyBooking> bookingList = bookings == null ? null : new ArrayList<MyBooking>(Arrays.asList(bookings));
		// The delete runs only when at least one booking came back. An empty array or null leaves
		// the stored bookings untouched instead of wiping them.
		if (bookingList != null && bookingList.size() > 0) {
			DatabaseManager.getInstance().deleteAllBookings();
			for(MyBooking myBooking : bookingList) { 
				DatabaseManager.getInstance().addBookings(myBooking);
			}
		}
		
		// The property must be non-null as well, because the check-in time, directions and
		// location below are read from it.
		if (bookingDetail != null && bookingDetail.getProperty() != null){
			
	    	Resources res = getResources();
            confirmationNumber.setText(res.getString(R.string.v6_confirmation_number)+bookingDetail.getConfirmation_itinerary());
            hotelConfirmation.setText(res.getString(R.string.v6_hotel_confirmation)+bookingDetail.getConfirmation_hotel());

			// builds a text like "Aug 3 - Aug 5" from the arrival and departure dates
			StringBuffer dates = new StringBuffer();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Date arrival = null;
			Date departure = null;
			try {
				arrival = sdf.parse(bookingDetail.getDates().getArrival());
				departure = sdf.parse(bookingDetail.getDates().getDeparture());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(arrival);
			sdf.setCalendar(calendar);
			dates.append(sdf.getCalendar().getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
			dates.append(" " + sdf.getCalendar().get(Calendar.DAY_OF_MONTH));
			dates.append(" - ");
			calendar.setTime(departure);
			sdf.setCalendar(calendar);
			dates.append(sdf.getCalendar().getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
			dates.append(" " + sdf.getCalendar().get(Calendar.DAY_OF_MONTH));

			// Derived display values are copied into flat fields on the detail, so the stored
			// record already holds ready-to-show strings.
			bookingDetail.setDatesText(dates.toString());
			bookingDetail.setCheckin(bookingDetail.getProperty().getCheck_in_time().getLatest());
			bookingDetail.setPay(bookingDetail.getBill().getAmount_due());
			bookingDetail.setDirections(bookingDetail.getProperty().getDirections());
			// The coordinates are stored as their String.valueOf text rather than as numbers.
			bookingDetail.setLatitude(String.valueOf(bookingDetail.getProperty().getLocation().getLatitude()));
			bookingDetail.setLongitude(String.valueOf(bookingDetail.getProperty().getLocation().getLongitude()));
			
			// Saved only after every derived field is set, so the database copy includes them.
			DatabaseManager.getInstance().addBookingDetails(bookingDetail);
		}

	}	
    
    @AfterInject
	void initAuth() {

		// @AfterInject runs once the rest client is injected. The root URL and interceptor are
		// therefore in place before any request this activity makes.
		restClient.setRootUrl(WeHostelApplication.getAPI_URL());

		// Set Authentication interceptor
		RestTemplate myRestTemplate = restClient.getRestTemplate();
		@SuppressWarnings("rawtypes") 
		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
		interceptors.add(authInterceptor);
		// setInterceptors installs this new list, making the auth interceptor the only one this
		// code registers.
		myRestTemplate.setInterceptors(interceptors);
	}

    
    @Click
	void continueBtn(){
    	MyBookingsActivity_.intent(this).start();
    	// finish removes this screen, so pressing back from the bookings list does not return to
    	// the confirmation.
    	finish();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater();
		return true;
	}
	@Click
	public void myBookingsButton() {
		// Sets the shared static flag on MainActivity before opening its third tab (position 2).
		MainActivity.dirty = true;
		MainActivity_.intent(this).tabPos(2).start();
	}
	@Click
	public void email() {	
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		String[] recipients = new String[]{"support@company.example"};
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.v5_email_subject));
		String emailBody ="";
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
		String title = getResources().getString(R.string.v5_email_title);
		startActivity(Intent.createChooser(emailIntent, title));			
	}
	
	@Click
	public void call() {
    	//call_phone
    	final String tran_phone= getResources().getString(R.string.v5_call_phone);
    	// The item order fixes the indexes: 0 is Skype and 1 is the phone number, as onClick below
    	// expects.
    	CharSequence[] items = {"Skype", tran_phone };
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);				
    	builder
    	.setTitle(R.string.call_using)
    	.setItems(items, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			if (which == 0){
    				skype();
    			}
    			if (which == 1){
    				phone();
    			}
    		}
    	})
    	.show();
    }


	void phone(){
		String weTel = "+1(555)010-0000";
	    try{
	        Intent callIntent = new Intent(Intent.ACTION_VIEW);
	        // The number is trimmed and wrapped in a tel: URI. ACTION_VIEW hands it to whichever
	        // app handles tel: links.
	        callIntent.setData(Uri.parse("tel:"+ weTel.trim() ));
	        Log.d("UTILS", "tel:" + weTel);
	        startActivity(callIntent);  
	    } catch (ActivityNotFoundException activityException){	           
	        Log.e("CALL", "Call failed", activityException);
	    } 		
	}
		
	void skype(){
    	String skypeUser = "support.caller";
	    try{
	        Intent callIntent = new Intent(Intent.ACTION_VIEW);
	        // Uses a skype: URI; if no installed app handles it, the catch below only logs the
	        // failure.
	        callIntent.setData(Uri.parse("skype:"+ skypeUser ));
	        Log.d("UTILS", "skype:" + skypeUser);
	        startActivity(callIntent);  
	    } catch (ActivityNotFoundException activityException){
	        Log.e("SKYPE CALL", "Skype failed", activityException);
	    }
					
	}
	
	@Click
	void tellFriends(){
        
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareLink= "https://www.company.example";
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "TravelApp");
		String shareMsg = getResources().getString(R.string.v5_share_book);
		// The message and link are joined with no separator, so any space must come from the end
		// of the string resource.
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMsg+shareLink );
		String share = getResources().getString(R.string.v5_share_via);
		startActivity(Intent.createChooser(sharingIntent, share));
	}

	@Click
	public void continueButton() {
		// Opens the first tab (position 0) without finishing this activity, unlike continueBtn.
		MainActivity_.intent(this).tabPos(0).start();
	}

	@Click
	public void myBookings() {
		// Same as myBookingsButton: sets the static flag and opens tab position 2.
		MainActivity.dirty = true;
		MainActivity_.intent(this).tabPos(2).start();
	}

}
