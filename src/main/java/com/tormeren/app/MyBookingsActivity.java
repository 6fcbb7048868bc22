/*
 * Lists the user's bookings in two stages. The list is first filled from the local database, and a
 * background REST call then fetches the server's list, shows it and replaces the stored rows.
 * Server objects carry nested Dates and PropertyBooked parts, while stored rows carry the same
 * values as flat fields, so each load path copies values from one shape into the other before the
 * adapter sees them. Tapping a row opens MyBookingDetailActivity_ with the booking id, property
 * name, location and nights. initAuth configures the REST client's root URL and auth interceptor
 * before the fetch.
 */
package com.tormeren.app;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.androidquery.AQuery;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.tormeren.app.adapter.MyBookingAdapter;
import com.tormeren.app.domain.MyBooking;
import com.tormeren.app.rest.MyAuthInterceptor;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.utils.DatabaseManager;
import com.tormeren.app.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@EActivity(R.layout.my_bookings_activity) 
public class MyBookingsActivity extends MenuBaseActivity{
	
	// views
	@ViewById ListView listView;	
	/**
	 * Made visible only when the server returned no bookings and the database holds none either.
	 */
	@ViewById TextView empty;

	/**
	 * Set by the background fetch and read by the UI pass it triggers.
	 */
	MyBooking[] bookings;
	AQuery aq;

	/**
	 * Root URL and interceptors are set in initAuth before the fetch runs.
	 */
	@RestService
	RestClient restClient;

	// Auth
	@Bean
	MyAuthInterceptor authInterceptor;

	// Shared prefs
	@Pref
	UserPreferences_ userPreferences;

	@Bean
	Utils utils;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate adds the content view.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		WeHostelApplication.getMixPanel().track("On MyBookings: List", null);
		// DB 
        DatabaseManager.init(this);
        // Stored bookings are shown first; the network refresh then starts in the background.
        doBDDataOnUiThread();
		aq = new AQuery(this);
        doSomethingInBackground();
	}
	
	@AfterViews
    public void afterViews() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
				// open the booking detail
				final Intent intent = new Intent(getApplicationContext(), MyBookingDetailActivity_.class);
				// Reads the item from whichever adapter is currently set, stored or fetched. A
				// non-numeric id makes Integer.valueOf throw NumberFormatException.
				MyBooking mybooking = (MyBooking) listView.getAdapter().getItem(position);
				intent.putExtra("bookingId", Integer.valueOf(mybooking.getId()));
				intent.putExtra("hostelName", mybooking.getProperty().getProperty_name());
				intent.putExtra("city", mybooking.getProperty().getProperty_location());
				
				intent.putExtra("numNights", mybooking.getDates().getNights());
				
				startActivity(intent);
             }
          });
    }
	
	@UiThread
	void doBDDataOnUiThread(){
		MyBookingAdapter myBookingAdapter = new MyBookingAdapter();
		myBookingAdapter.setContext(this);
		// A null result leaves the list without an adapter until the server pass sets one.
		List<MyBooking> bookingList = DatabaseManager.getInstance().getAllBookings();
		if(bookingList != null) {
			for (MyBooking myBooking : bookingList) {
				// Copies the flat stored fields into the nested objects the adapter reads, relying
				// on getDates and getProperty returning non-null objects.
				MyBooking.Dates dates = myBooking.getDates();
				dates.setNights(myBooking.getNights());
				dates.setArrival(myBooking.getArrival());
				dates.setDeparture(myBooking.getDeparture());
				myBooking.setDates(dates);
				MyBooking.PropertyBooked propertyBooked = myBooking.getProperty();
				propertyBooked.setProperty_id(myBooking.getProperty_id());
				propertyBooked.setProperty_name(myBooking.getProperty_name());
				propertyBooked.setProperty_location(myBooking.getProperty_location());
				propertyBooked.setProperty_provider(myBooking.getProperty_provider());
				myBooking.setProperty(propertyBooked);
			}
			myBookingAdapter.setItems(bookingList);
			myBookingAdapter.setAQuery(aq);
			listView.setAdapter(myBookingAdapter);
		}
	}
	
	@UiThread
	void doSomethingElseOnUiThread(){

		utils.progressBarIndeterminate(this, false);
		
		MyBookingAdapter myBookingAdapter = new MyBookingAdapter();
		myBookingAdapter.setContext(this);
		// Mutable copy of the server array, reused for both the adapter and the database save.
		ArrayList<MyBooking> bookingList = new ArrayList<MyBooking>(Arrays.asList(bookings));
		// Copies the nested server values into flat fields so the rows can be stored.
		for (MyBooking myBooking : bookingList) {
			myBooking.setNights(myBooking.getDates().getNights());
			myBooking.setArrival(myBooking.getDates().getArrival());
			myBooking.setDeparture(myBooking.getDates().getDeparture());
			myBooking.setProperty_id(myBooking.getProperty().getProperty_id());
			myBooking.setProperty_name(myBooking.getProperty().getProperty_name());
			myBooking.setProperty_location(myBooking.getProperty().getProperty_location());
			myBooking.setProperty_provider(myBooking.getProperty().getProperty_provider());
		}
		myBookingAdapter.setItems(bookingList);
		myBookingAdapter.setAQuery(aq);
		listView.setAdapter(myBookingAdapter);

		// empty if no bookings has been found
		List<MyBooking> myBookingsFromDB = DatabaseManager.getInstance().getAllBookings();
		// The database is read here before it is cleared below, so stored bookings alone are
		// enough to keep the list visible.
		if(bookings.length == 0 && (myBookingsFromDB == null || myBookingsFromDB.isEmpty())){
			listView.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		}

		// clean DB and insert myBookings
		if(bookingList != null && bookingList.size() > 0){
			DatabaseManager.getInstance().deleteAllBookings();
			for (MyBooking myBooking : bookingList) {
				DatabaseManager.getInstance().addBookings(myBooking);
			}
		}
		
	}
	
	@Background
	void doSomethingInBackground(){
		
		// The spinner is turned on here and turned off in doSomethingElseOnUiThread, or below when
		// the request fails.
		utils.progressBarIndeterminate(this, true);
		
		// The stored user token and the ANDROID_ID setting identify the user and device for the
		// request.
		String token = userPreferences.user_token().get();
		String device_unique_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		try{
			// The UI pass runs only on success; on failure the stored list stays on screen.
			bookings = restClient.getMyBookings(token, device_unique_id, utils.getAppVersion(this));

			// done
			doSomethingElseOnUiThread();
		}catch(RestClientException e){ // show error msg about rest; the stored list stays
			utils.progressBarIndeterminate(this, false);
			utils.showToast(this, R.string.restError);
		}
	}
	
	@AfterInject
	void initAuth(){
		// Runs after injection, so the REST client has its root URL and auth interceptor before
		// doSomethingInBackground calls it. The new list replaces any existing interceptors.
		restClient.setRootUrl(WeHostelApplication.getAPI_URL());
		RestTemplate template = restClient.getRestTemplate();
		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
		interceptors.add(authInterceptor);
		template.setInterceptors(interceptors);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflater result is unused; returning true still lets the options menu be shown.
		getSupportMenuInflater();
		return true;
	}
}
