/*
 * Shows the signed-in user's hostel bookings in a list, first from the local store and then from
 * the server, and lets the user open a booking's details or switch pages of the host pager. Each
 * load runs a background read that hands its list to a UI-thread method, which builds a fresh
 * adapter. The server result also replaces the stored list when it is non-empty. Server bookings
 * carry dates and property as nested objects, while stored ones carry the same values as flat
 * fields, so each path copies one form into the other before display. The server array is kept in
 * a field between the background call and the UI update.
 */
package com.tormeren.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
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

@EFragment(R.layout.my_bookings_activity)
public class MyBookingsFragment extends Fragment {

	/**
	 * Last array fetched from the server; it is written on the background thread and read in
	 * doSomethingElseOnUiThread, which expects it to be non-null.
	 */
	MyBooking[] bookings;

	@RestService
	RestClient restClient;

	@Bean
	MyAuthInterceptor authInterceptor;

	@ViewById
	ListView listView;

	@Pref
	UserPreferences_ userPreferences;

	@Bean
	Utils utils;

	@ViewById
	TextView empty;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WeHostelApplication.getMixPanel().track("On MyBookings: List", null);

		DatabaseManager.init(getActivity());

		aq = new AQuery(getActivity());
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// Each restore first shows the stored bookings and then refreshes them from the server.
		super.onViewStateRestored(savedInstanceState);
		doBDDataInBackground();
		doSomethingInBackground();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when MainActivity.dirty was set elsewhere; clearing it afterwards stops
		// every later resume from repeating the fetch.
		if (MainActivity.dirty) {
			doBDDataInBackground();
			doSomethingInBackground();
			MainActivity.dirty = false;
		}
	}

	@Click
	public void footer() {

	}

	@Click
	public void hot() {
		// Each tab button moves the host activity's pager to its page (find 0, hot 1, my bookings
		// 2, settings 3) with a smooth scroll; the cast needs the fragment to be hosted in
		// MainActivity_.
		MainActivity_ main = (MainActivity_) getActivity();
		main.pager.setCurrentItem(1, true);
	}

	@Click
	public void find() {
		MainActivity_ main = (MainActivity_) getActivity();
		main.pager.setCurrentItem(0, true);
	}

	@Click
	public void myBookings() {

		MainActivity_ main = (MainActivity_) getActivity();
		main.pager.setCurrentItem(2, true);

	}

	@Click
	public void settings() {

		MainActivity_ main = (MainActivity_) getActivity();
		main.pager.setCurrentItem(3, true);
	}

	@AfterViews
	public void afterViews() {
		Utils.hideKeyboard(getActivity());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent myIntent = new Intent(getActivity().getApplicationContext(), MyBookingDetailActivity_.class);

				// Positions count the header row, so the item is read from the list's own adapter
				// rather than from the booking list.
				MyBooking mybooking = (MyBooking) listView.getAdapter().getItem(position);
				// The spacer header row carries no booking
				if (mybooking == null) {
					return;
				}

				// The id goes as an Integer extra, alongside the property name, location and night
				// count.
				myIntent.putExtra("bookingId", Integer.valueOf(mybooking.getId()));
				myIntent.putExtra("hostelName", mybooking.getProperty().getProperty_name());
				myIntent.putExtra("city", mybooking.getProperty().getProperty_location());
				myIntent.putExtra("numNights", mybooking.getDates().getNights());
				startActivity(myIntent);
			}
		});
	}

	AQuery aq;

	@SuppressLint("NewApi")
	@UiThread
	void doSomethingElseOnUiThread() {
		utils.progressBarIndeterminate(getActivity(), false);
		// The fragment may have left its activity while the request ran: nothing to show then.
		if (getActivity() == null) {
			return;
		}
		MyBookingAdapter adapter = new MyBookingAdapter();
		adapter.setContext(getActivity());
		ArrayList<MyBooking> book = new ArrayList<MyBooking>(Arrays.asList(bookings));

		// Copies the nested dates and property values into the flat fields, the form that
		// doBDDataOnUiThread reads back from the store.
		for (MyBooking b : book) {
			b.setNights(b.getDates().getNights());
			b.setArrival(b.getDates().getArrival());
			b.setDeparture(b.getDates().getDeparture());
			b.setProperty_id(b.getProperty().getProperty_id());
			b.setProperty_name(b.getProperty().getProperty_name());
			b.setProperty_location(b.getProperty().getProperty_location());
			b.setProperty_provider(b.getProperty().getProperty_provider());
		}
		
		adapter.setItems(book);
		adapter.setAQuery(aq);

		// The adapter is detached before a header is added because ListView on older platform
		// versions refuses headers once an adapter is set.
		listView.setAdapter(null);
		
        // The spacer header is as tall as the action bar at this moment; the header-count check
        // keeps repeated loads from stacking extra headers.
        int actionBarHeight = ((SherlockFragmentActivity)getActivity()).getSupportActionBar().getHeight();

		LinearLayout emptyView = new LinearLayout(getActivity());
        View dummy2 = new View(getActivity());

        // Apply height to dummy2.
        emptyView.addView(dummy2, 20, actionBarHeight);

        if (listView.getHeaderViewsCount() == 0)
            listView.addHeaderView(emptyView);
		
		listView.setAdapter(adapter);

		List<MyBooking> books = DatabaseManager.getInstance().getAllBookings();

		// The empty label appears only when both the server and the cache are empty; a later
		// reload that finds bookings hides it again.
		if (bookings.length == 0 && (books == null || books.isEmpty())) {
			listView.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);
		}
		
		// The stored list is replaced only when the server returned bookings, so an empty reply
		// leaves the cache as it was; deleting first keeps bookings the server no longer lists
		// from surviving.
		if (book != null && book.size() > 0) {
			DatabaseManager.getInstance().deleteAllBookings();
			for (MyBooking b : book) {
				DatabaseManager.getInstance().addBookings(b);
			}
		}
	}

	@UiThread
	void doBDDataOnUiThread(List<MyBooking> books) {
		// The fragment may have left its activity while the stored list was read.
		if (getActivity() == null) {
			return;
		}
		MyBookingAdapter adapter = new MyBookingAdapter();
		adapter.setContext(getActivity());
		
		// When the store returns null, nothing on screen changes and any earlier adapter stays in
		// place.
		if (books != null) {
			
			// Rebuilds the nested dates and property objects from the flat stored fields; this
			// needs getDates and getProperty to be non-null on every stored booking.
			for (MyBooking b : books) {
				MyBooking.Dates dates = b.getDates();
				dates.setNights(b.getNights());
				dates.setArrival(b.getArrival());
				dates.setDeparture(b.getDeparture());
				b.setDates(dates);
				MyBooking.PropertyBooked pr = b.getProperty();
				pr.setProperty_id(b.getProperty_id());
				pr.setProperty_name(b.getProperty_name());
				pr.setProperty_location(b.getProperty_location());
				pr.setProperty_provider(b.getProperty_provider());
				b.setProperty(pr);
				
			}
			
		
			listView.setAdapter(null);
			
	        int actionBarHeight = ((SherlockFragmentActivity)getActivity()).getSupportActionBar().getHeight();

			LinearLayout emptyView = new LinearLayout(getActivity());
	        View dummy2 = new View(getActivity());

	        // Apply height to dummy2.
	        emptyView.addView(dummy2, 20, actionBarHeight);

	        if (listView.getHeaderViewsCount() == 0)
	            listView.addHeaderView(emptyView);
			adapter.setItems(books);
			adapter.setAQuery(aq);

			listView.setAdapter(adapter);


		}
	}

	@Background
	void doSomethingInBackground() {

		utils.progressBarIndeterminate(getActivity(), true);

		// The request sends the saved user token, the device's Android ID and the app version; the
		// progress indicator shown above is hidden either by the UI method or by the catch block.
		String user_token = userPreferences.user_token().get();
		String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

		try {
			bookings = restClient.getMyBookings(user_token, deviceId, utils.getAppVersion(getActivity()));

			doSomethingElseOnUiThread();
		} catch (RestClientException e) { // show error msg about rest; the stored list stays
			utils.progressBarIndeterminate(getActivity(), false);
			utils.showToast(getActivity(), R.string.restError);
		}
	}

	@Background
	void doBDDataInBackground() {

		// Reads the whole stored booking list off the main thread.
		List<MyBooking> books = DatabaseManager.getInstance().getAllBookings();
		doBDDataOnUiThread(books);
	}

	@AfterInject
	void initAuth() {

		// Points the client at the app's API root and makes the auth interceptor the template's
		// only interceptor, so every request passes through it.
		restClient.setRootUrl(WeHostelApplication.getAPI_URL());

		RestTemplate t = restClient.getRestTemplate();

		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
		interceptors.add(authInterceptor);
		t.setInterceptors(interceptors);
	}

}
