/*
 * Shows one booking in two passes. A background thread first loads the stored copy from the local
 * database and renders it on the UI thread, then fetches a fresh copy over REST and renders again.
 * All methods share the bookingDetail field: the background loaders assign it, the UI pass derives
 * display fields from it and saves it back to the database, and the click handlers read it.
 * Cancelling follows a chain: a confirmation dialog, then a background REST call, then a UI update
 * of the cancel label. initAuth must configure the REST client's root URL and auth interceptor
 * before any request is made.
 */
package com.tormeren.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.androidquery.AQuery;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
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
import com.viewpagerindicator.PageIndicator;
import com.tormeren.app.domain.MyBookingDetail;
import com.tormeren.app.rest.MyAuthInterceptor;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.utils.DatabaseManager;
import com.tormeren.app.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@EActivity(R.layout.my_booking_detail_activity) 
public class MyBookingDetailActivity extends MenuBaseActivity{
	
	// views
	@ViewById ViewPager pager;	
	/**
	 * Shows the cancellation status; the cancel() click handler below is bound to the view with
	 * the same id.
	 */
	@ViewById TextView cancel;

	/**
	 * Assigned only when the booking has a latitude, inside the UI pass.
	 */
	GoogleMap map;
	AQuery aq;

	PageIndicator mIndicator;

	// Model
	MyBookingDetail bookingDetail;

	/**
	 * Root URL and interceptors are set in initAuth before the client is used.
	 */
	@RestService
	RestClient restClient;

	// Auth
	@Bean MyAuthInterceptor authInterceptor;

	// Prefs
	@Pref
	UserPreferences_ userPreferences;

	@Bean
	Utils utils;

	// extras from previous activities
	@Extra
	String hostelName;
	@Extra
	String city;
	@Extra
	String numNights;
	@Extra
	String checkInMonth;
	@Extra
	String checkInDay;
	@Extra
	String checkOutMonth;
	@Extra
	String checkOutDay;
	@Extra
	String checkIn;
	@Extra
	String checkOut;
	/**
	 * Key for both the database lookup and the REST fetch and cancel calls.
	 */
	@Extra
	int bookingId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, which the generated onCreate
		// does inside super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		// Uses the extra so a title shows before any booking data has loaded.
		getSupportActionBar().setTitle(hostelName);
		WeHostelApplication.getMixPanel().track("On MyBookings: Detail", null);
		
		// DB 
        DatabaseManager.init(this);
        // Returns immediately because the method runs on a background thread; the UI work it
        // triggers is posted back to the main thread.
        doBDDataInBackground();
		aq = new AQuery(this);

	}
	
	@Background
	void doBDDataInBackground(){
		// Null when the booking was never stored; in that case the first UI pass leaves every view
		// untouched.
		bookingDetail = DatabaseManager.getInstance().getBookingDetails(bookingId);
		// Stored copy is rendered first, and only then is the server queried, all on this same
		// background thread.
		doSomethingElseOnUiThread();
		doSomethingInBackground(bookingId);
	}
	
	@AfterViews
    public void afterViews() {
		// Placeholder city from the extra; the UI pass overwrites it with city and country once a
		// property is known.
		aq.id(R.id.city).text(city);
    }
	
	@UiThread
	void doSomethingElseOnUiThread(){
		
		// Called after both the stored and the fetched load, so it turns off the spinner started
		// in doSomethingInBackground.
		utils.progressBarIndeterminate(this, false);
		
		// Derived fields are rebuilt only when the property is present; otherwise the values
		// already on the object, such as those read from the database, are shown as they are.
		if(bookingDetail != null && bookingDetail.getProperty() != null){
			// set dates text
			StringBuffer dates = new StringBuffer();
			// Dates arrive as year-month-day strings and are turned into text of the form short
			// month name, day, " - ", short month name, day, using the default locale.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Date arrival = null;
			Date departure = null;
			try {
				arrival = sdf.parse(bookingDetail.getDates().getArrival());
				departure = sdf.parse(bookingDetail.getDates().getDeparture());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar c = Calendar.getInstance();

			// base month
			c.setTime(arrival); 	    		
			// The parse above used the formatter's own calendar, so the fields are read from c
			// after it is set to the parsed date.
			sdf.setCalendar(c);
			String monthArrival = sdf.getCalendar().getDisplayName(Calendar.MONTH,Calendar.SHORT,Locale.getDefault());
			dates.append(monthArrival);
			// base day
			dates.append(" " + sdf.getCalendar().get(Calendar.DATE));
			// separator
			dates.append(" - ");
			// second month
			c.setTime(departure); 	    		
			sdf.setCalendar(c);
			String monthDeparture = sdf.getCalendar().getDisplayName(Calendar.MONTH,Calendar.SHORT,Locale.getDefault());
			dates.append(monthDeparture);
			// second day
			dates.append(" " + sdf.getCalendar().get(Calendar.DATE));
			// Stored on the object so that both the database save and the dates view below use the
			// same text.
			bookingDetail.setDatesText(dates.toString());

			// checkin
			bookingDetail.setCheckin(bookingDetail.getProperty().getCheck_in_time().getLatest());
			// pay 
			bookingDetail.setPay(bookingDetail.getBill().getAmount_due());
			// directions
			bookingDetail.setDirections(bookingDetail.getProperty().getDirections());
			// map
			bookingDetail.setLatitude(String.valueOf(bookingDetail.getProperty().getLocation().getLatitude()));
			// Coordinates are kept as strings and later parsed with Double.valueOf for the map and
			// Float.valueOf for the map-screen extras.
			bookingDetail.setLongitude(String.valueOf(bookingDetail.getProperty().getLocation().getLongitude()));
			// confirmation number
			aq.id(R.id.confirmationNumber).text(bookingDetail.getConfirmation_itinerary());
			// The hotel confirmation view is written only for a non-empty value; otherwise the
			// layout's own text stays.
			if(bookingDetail.getConfirmation_hotel()!=null && !bookingDetail.getConfirmation_hotel().isEmpty()){
				aq.id(R.id.hotelConfirmationNumber).text(bookingDetail.getConfirmation_hotel());
			}
			// insert/update myBooking in DB
			DatabaseManager.getInstance().addBookingDetails(bookingDetail);
		}

		if(bookingDetail!= null){
			// fill fields
			if(bookingDetail.getProperty() != null){
				aq.id(R.id.name).text(bookingDetail.getProperty().getName());
		        // Replaces the placeholder city from afterViews with the form city, country.
		        aq.id(R.id.city).text(bookingDetail.getProperty().getLocation().getCity() + ", " +  bookingDetail.getProperty().getLocation().getCountry());
			}
	        
	        aq.id(R.id.dates).text(bookingDetail.getDatesText());

	        // For provider "Ean" the check-in text is shown as is; for any other provider, or with
	        // no property, " hs" is appended.
	        if(bookingDetail.getProperty() != null && bookingDetail.getProperty().getProvider().equals("Ean")){
	        	aq.id(R.id.checkIn).text(bookingDetail.getCheckin());
	        }else{
	        	aq.id(R.id.checkIn).text(bookingDetail.getCheckin() + " hs");
	        }
	        
	        Resources res = getResources();
	        // Amount due is formatted through the dollarFormat string resource.
	        aq.id(R.id.pay).text(res.getString(R.string.dollarFormat, bookingDetail.getBill().getAmount_due()));

			// Built only when a latitude exists; the longitude is read alongside it without its
			// own check.
			LatLng HOSTEL = null;
			if(bookingDetail.getLatitude() != null){
				HOSTEL = new LatLng(Double.valueOf(bookingDetail.getLatitude()),Double.valueOf(bookingDetail.getLongitude()));
			}

			if(bookingDetail.getLatitude() != null){
				// The camera jumps to zoom 16 centred on the pin, then animates to zoom 16 over
				// 2000 ms.
				map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
				map.addMarker(new MarkerOptions().position(HOSTEL).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)));
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(HOSTEL, 16));
				map.animateCamera(CameraUpdateFactory.zoomTo(16), 2000,null);
			}

	        aq.id(R.id.directions).text(bookingDetail.getDirections());
        	
        	// The label changes only when a cancellation status exists; otherwise the layout's
        	// text stays.
        	if(bookingDetail.getCancellation() != null){
        		if(bookingDetail.getCancellation().getStatus() != null){
        			cancel.setText(getString(R.string.v6_cancellation) + " " + bookingDetail.getCancellation().getStatus());
        		}
        	}
			
		}
		
	}
	
	@Background
	void doSomethingInBackground(int bookingId){
		
		// Spinner is shown before the network call and hidden by the UI pass triggered at the end.
		utils.progressBarIndeterminate(this, true);
		
		try{
			// On success this replaces the stored copy, which the next UI pass then saves back to
			// the database.
			bookingDetail = restClient.getBooking(String.valueOf(bookingId), utils.getAppVersion(this));
		}catch(RestClientException e){ // show error msg about rest; the stored copy stays
			utils.showToast(this, R.string.restError);
		}

		// done
		doSomethingElseOnUiThread();
	}
	
	@Click
	public void close(){
		// Opens the map screen only when a property is known, passing its name and coordinates as
		// floats.
		Intent intent = new Intent(this, HostelMapActivity_.class);
		if(bookingDetail != null && bookingDetail.getProperty() != null){
			intent.putExtra("hostelName", bookingDetail.getProperty().getName());
			intent.putExtra("hostelLatitude", Float.valueOf(bookingDetail.getLatitude()));
			intent.putExtra("hostelLongitude", Float.valueOf(bookingDetail.getLongitude()));
			startActivity(intent);
		}
	}
	
	@Click
	public void getThere(){
		WeHostelApplication.getMixPanel().track("On MyBookings: Directions", null);
		if(bookingDetail != null && bookingDetail.getLatitude() != null){
			// With latitude "1.5" and longitude "2.5" the URI is geo:0,0?q=1.5,2.5, which asks a
			// maps app to search that point.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse( "geo:0,0?q="+bookingDetail.getLatitude()+","+bookingDetail.getLongitude()));
			startActivity(intent);
		}
	}
	
	@Click
	public void writeReview(){
		if(bookingDetail != null && bookingDetail.getProperty() != null)
			WriteReviewActivity_.intent(this).property(bookingDetail.getProperty()).start();
	}
	
	@Click
	public void cancel(){
		// nothing to cancel until the stored or the server's booking has been loaded
		if(bookingDetail == null){
			return;
		}
		// Yes starts the background cancel request; No only dismisses the dialog.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					//Yes button clicked
					doCancelOnBackground();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				}
			}
		};
		// The dialog appears only when a cancellation object exists, its status is null or empty,
		// and no earlier response was stored. Otherwise a toast shows, in priority order, the
		// earlier response message, then the booking's own cancellation message, then a fixed
		// text.
		if(bookingDetail.getCancellation() != null && (bookingDetail.getCancellation().getStatus() == null || bookingDetail.getCancellation().getStatus().equals("")) && bookingDetail.getCancellationResponse() == null){
			// no cancellation status yet, the cancellation process can be started
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.areYouSure).setPositiveButton(R.string.yes, dialogClickListener)
			.setNegativeButton(R.string.no, dialogClickListener).show();
		}else if (bookingDetail.getCancellationResponse() != null && bookingDetail.getCancellationResponse().getMessage() != null){
			// message from a previous cancellation
			utils.showToast(this, bookingDetail.getCancellationResponse().getMessage());
		}else if (bookingDetail.getCancellation() != null && bookingDetail.getCancellation().getMessage() != null && !bookingDetail.getCancellation().getMessage().equals("")){
			// message from the booking details
			utils.showToast(this, bookingDetail.getCancellation().getMessage());
		}else{
			utils.showToast(this, "No extra info");
		}

	}

	@Background
	public void doCancelOnBackground(){
		// Checks the same status condition again on the background thread before contacting the
		// server.
		if(bookingDetail.getCancellation() != null && (bookingDetail.getCancellation().getStatus() == null || bookingDetail.getCancellation().getStatus().equals(""))){
			utils.progressBarIndeterminate(this, true);

			String token = userPreferences.user_token().get();
			// The ANDROID_ID setting is sent as the device identifier together with the stored
			// user token.
			String device_unique_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			try{
				// On failure no response is stored, so the UI step below only hides the spinner
				// and leaves the label as it was.
				bookingDetail.setCancellationResponse(restClient.cancelBooking(device_unique_id, token, String.valueOf(bookingId), utils.getAppVersion(this)));
			}catch(RestClientException e){ // show error msg about rest
				Log.d("REST", "Error cancelling booking");
				utils.progressBarIndeterminate(this, false);
				utils.showToast(this, R.string.restError);
			}

			// done
			doCancelOnUiThread();
		}
	}

	@UiThread
	void doCancelOnUiThread(){

		utils.progressBarIndeterminate(this, false);

		// The label is updated only when the server's response carries a status.
		if(bookingDetail.getCancellationResponse() != null && bookingDetail.getCancellationResponse().getStatus() != null){
			cancel.setText(getString(R.string.v6_cancellation) + " " + bookingDetail.getCancellationResponse().getStatus());
		}
	}

	@AfterInject
	void initAuth(){
		// Runs after injection and before the views are set up, so every REST call goes to this
		// root with the auth interceptor. The new list replaces any interceptors the template
		// already had.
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
