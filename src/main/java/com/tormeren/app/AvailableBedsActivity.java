/*
 * Shows the room types a property has free for the chosen dates and lets the user choose guests
 * per room before going on to payment. onCreate starts doSomethingInBackground, which reads the
 * preferred currency code, fetches the booking info over REST and passes control to
 * doSomethingElseOnUiThread to fill the list through a RoomTypeAdapter. afterViews fills the date,
 * nights and price labels from the intent extras and preferences, and initAuth prepares the REST
 * client before any request is made. continueBtn gathers the rooms that have guests into parallel
 * lists, stores the session ids in preferences and starts BookingBalanceActivity_ with them.
 */
package com.tormeren.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.androidquery.AQuery;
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
import com.tormeren.app.adapter.RoomTypeAdapter;
import com.tormeren.app.domain.Property;
import com.tormeren.app.domain.booking.BookingInfo;
import com.tormeren.app.rest.MyAuthInterceptor;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@EActivity(R.layout.available_beds_activity)
public class AvailableBedsActivity extends MenuBaseActivity {
	@RestService RestClient restClient;
	@Bean MyAuthInterceptor authInterceptor;
	@ViewById TextView total, priceText, now, fromTo;
	@ViewById TextView empty;
	@ViewById ListView listView;
	@Bean Utils utils;
	
	/**
	 * Written by the background fetch and read on the UI thread; it stays null if the first fetch
	 * fails, and then no adapter is ever set.
	 */
	BookingInfo booking;
	@Extra int hostelId;
	@Extra String dateStart, dateEnd, numNights, provider;
	@Extra Property property;
	
	/**
	 * Created once in onCreate and handed to the room adapter.
	 */
	AQuery aq;
	RoomTypeAdapter roomAdapter;
	
	int value = 0;
	float totalDue = 0;
	
	@Pref UserPreferences_ userPreferences;
	
	/**
	 * Holds the display symbol from utils, not the preference code; the background fetch uses its
	 * own local currency code instead.
	 */
	String currency = "$";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// super.onCreate; the background fetch turns this indeterminate spinner on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
	
		WeHostelApplication.getMixPanel().track("On Book: Load", null);
		
		aq = new AQuery(this);
		// Starts the fetch off the UI thread for the hostel id passed in the launching intent.
		doSomethingInBackground(hostelId);
	}
	
	@AfterViews public void afterViews(){
		Resources res = getResources();
		
		// numNights must parse as an integer or valueOf throws; the count picks the plural form,
		// e.g. "1" the singular and "3" the plural, and the three strings fill the format
		// arguments.
		String nights = res.getQuantityString(R.plurals.fromTo, 
				Integer.valueOf(numNights), dateStart, dateEnd, numNights);
		fromTo.setText(nights);
		
		currency = utils.getCurrencySymbol(this);
		total.setText(res.getString(R.string.due_arrivalInit, currency));
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The price title shows the stored currency code, or the application default when none is
		// stored.
		String currencyValue = sharedPrefs.getString("prefCurrency", WeHostelApplication.getDefaultcurrency());
		priceText.setText(res.getString(R.string.priceTitle, currencyValue));
	}
	
	@UiThread
	void doSomethingElseOnUiThread() {
		utils.progressBarIndeterminate(this, false);
		
		roomAdapter = new RoomTypeAdapter();
		roomAdapter.setContext(this);
		// Arrays.asList wraps the booking's rooms array without copying, so the Room objects
		// continueBtn reads later are the same instances held in booking.
		roomAdapter.setItems(Arrays.asList(booking.getRooms()));
		roomAdapter.setAQuery(aq);

		listView.setAdapter(roomAdapter);
		
		// An empty rooms array shows the empty message and records a no-beds event; otherwise the
		// message is hidden.
		if (booking.getRooms().length==0){
			empty.setVisibility(View.VISIBLE);
			WeHostelApplication.getMixPanel().track("On Book: NO Beds", null);
		} else {
			empty.setVisibility(View.GONE);
		}
	}
	
	@Background
	void doSomethingInBackground(int hostelId) {
		utils.progressBarIndeterminate(this, true);
	    try { 
	    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			// This local shadows the currency field, so the request sends the preference code,
			// never the display symbol.
			String currency = sharedPrefs.getString("prefCurrency", WeHostelApplication.getDefaultcurrency());
			
	    	booking = restClient.getBookingInfo(provider, hostelId, dateStart, dateEnd, currency, utils.getAppVersion(this));
	    
	    	// Reached only when the request returns; the list update is posted to the UI thread.
	    	doSomethingElseOnUiThread();
        } catch (RestClientException e) {
        	utils.progressBarIndeterminate(this, false);
        	utils.showToast(this, R.string.restError);
        } catch (Exception e) {
        	utils.progressBarIndeterminate(this, false);
        	utils.showToast(this, R.string.restError);
        }     
	}
	
	@AfterInject
	void initAuth() {
		// Runs after injection and before the fetch started in onCreate, so requests go to the
		// configured API root through the auth interceptor.
		restClient.setRootUrl(WeHostelApplication.getAPI_URL());
		RestTemplate restTemplate = restClient.getRestTemplate();
		
		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
		interceptors.add(authInterceptor);
		// Replaces any existing interceptors with a list holding only the auth interceptor.
		restTemplate.setInterceptors(interceptors);
	 }
	
	@Click 
	public void continueBtn(){
		// The three lists stay null unless rooms are loaded, and are filled in step so index i of
		// each describes the same room.
		ArrayList<String> roomDetails = null, roomCodes=null, personNumbers=null;
		int guests = 0;
		
		if (listView!=null && listView.getAdapter()!=null && listView.getAdapter().getCount()>0){
			roomDetails = new ArrayList<String>();
			roomCodes = new ArrayList<String>();
			personNumbers = new ArrayList<String>();
			List<BookingInfo.Room> roomList = ((RoomTypeAdapter)listView.getAdapter()).getItems();
			for (BookingInfo.Room room: roomList){
				// Rooms with zero guests are skipped; e.g. room A with 2 guests, B with 0 and C
				// with 1 give names [A, C], C's and A's rate keys in that order, person numbers
				// ["2", "1"] and 3 guests.
				if (room.getGuests()>0){
					roomDetails.add(room.getName());
					roomCodes.add(room.getRate_key());
					personNumbers.add(String.valueOf(room.getGuests()));
					guests+=room.getGuests();
				}
			}
		}
		// Zero guests, whether none chosen or no rooms loaded, stops here with a toast.
		if (guests==0)
			utils.showToast(this, R.string.selectGuestError);
		else{
			// The booking session ids are kept in user preferences so later screens can reuse
			// them.
			userPreferences.sessionBSID().put(booking.getSession().getBsid());
			userPreferences.sessionID().put(booking.getSession().getSession_id());
			
			Intent intent = new Intent(this, BookingBalanceActivity_.class);
			intent.putExtra("hostelId", hostelId);
			intent.putExtra("dateStart", dateStart);
			intent.putExtra("dateEnd", dateEnd);
			intent.putExtra("numNights", numNights);
			intent.putExtra("property", property);
			intent.putStringArrayListExtra("roomDetails", roomDetails);
			intent.putStringArrayListExtra("roomCodes", roomCodes);
			intent.putStringArrayListExtra("personNumbers", personNumbers);
			
			intent.putExtra("provider", booking.getProvider());
			intent.putExtra("checkinInstructions", booking.getCheckin_instructions());
			// More than zero guests means at least one room exists, so index 0 is valid; the first
			// room's cancellation policy is sent for the whole booking.
			intent.putExtra("cancellationPolicy", booking.getRooms()[0].getCancellation_policy());
			
			// The payment screen event is tracked only outside debug builds.
			if (!WeHostelApplication.isDebug())
				WeHostelApplication.getMixPanel().track("Payment Screen", null);
			
			startActivity(intent);
		}
	}
	
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		    getSupportMenuInflater();
			return true;
		}
	
	/**
	 * Keeps the action bar's selected tab in step with the given page position.
	 */
	public void onPageSelected(int position) {
		ActionBar.Tab tab = getSupportActionBar().getTabAt(position);
		getSupportActionBar().selectTab(tab);
	}
}
