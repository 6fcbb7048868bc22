package com.tormeren.app;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.tormeren.app.adapter.EventListAdapter;
import com.tormeren.app.domain.Event;
import com.tormeren.app.rest.MyAuthInterceptor;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Main page 1: the backend's events, one row per city with its dates. A tap searches that city for
 * the event's dates in HostelsMapActivity_.
 */
@EFragment(R.layout.hot_trips_fragment)
public class HotTripsFragment extends Fragment {

	@ViewById ListView listView;

	@RestService RestClient restClient;
	@Bean MyAuthInterceptor authInterceptor;
	@Bean Utils utils;

	AQuery aq;

	/**
	 * Runs each time the page's view is made, so a page rebuilt by the pager is filled again.
	 */
	@AfterViews
	void afterViews() {
		aq = new AQuery(getActivity());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openEvent((Event) parent.getItemAtPosition(position));
			}
		});
		doSomethingInBackground();
	}

	@Background
	void doSomethingInBackground() {
		utils.progressBarIndeterminate(getActivity(), true);
		try {
			Event[] events = restClient.getEventsCities(utils.getAppVersion(getActivity()));
			doSomethingElseOnUiThread(events);
		} catch (RestClientException e) {
			Log.d("REST", "Error getting the events");
			utils.progressBarIndeterminate(getActivity(), false);
			utils.showToast(getActivity(), R.string.restError);
		}
	}

	@UiThread
	void doSomethingElseOnUiThread(Event[] events) {
		utils.progressBarIndeterminate(getActivity(), false);
		EventListAdapter adapter = new EventListAdapter();
		adapter.setContext(getActivity());
		adapter.setItems(Arrays.asList(events));
		adapter.setAQuery(aq);
		listView.setAdapter(adapter);
	}

	/**
	 * Opens the results for the event's city from its first to its last day (yyyy-MM-dd).
	 */
	void openEvent(Event event) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Date start, end;
		try {
			start = sdf.parse(event.getDate_start());
			end = sdf.parse(event.getDate_end());
		} catch (ParseException e) {
			Log.d("EVENT_DETAILS", "Bad dates on the event");
			return;
		}
		Intent intent = new Intent(getActivity(), HostelsMapActivity_.class);
		intent.putExtra("cityName", event.getName());
		intent.putExtra("city", event.getId());
		intent.putExtra("dateStart", event.getDate_start());
		intent.putExtra("dateEnd", event.getDate_end());
		// Rounded, so a day shortened by a clock change still counts as a night.
		intent.putExtra("numNights", String.valueOf(Math.round((end.getTime() - start.getTime()) / (double) DateUtils.DAY_IN_MILLIS)));
		intent.putExtra("eventCoverUrl", event.getCover());
		startActivity(intent);
	}

	@AfterInject
	void initAuth() {
		restClient.setRootUrl(WeHostelApplication.getAPI_URL());
		RestTemplate rt = restClient.getRestTemplate();
		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
		interceptors.add(authInterceptor);
		rt.setInterceptors(interceptors);
	}
}
