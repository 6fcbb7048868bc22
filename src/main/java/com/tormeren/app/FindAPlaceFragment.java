/*
 * Runs the search screen. The city field gets its suggestions from a REST lookup, a calendar
 * dialog picks the dates, and a tonight search resolves the last known network location to a city
 * on a background thread. Most searches end in doHereOnUiThread, or in goToCity for a city given
 * in the arguments; each packs city, dates and night count into an intent for HostelsMapActivity_.
 * Launch arguments read in onCreate can also switch the pager or open a property. The chosen city,
 * start and end dates, the tonight flag and the nights label ("-" means no dates yet) are shared
 * by these paths.
 */
package com.tormeren.app;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.tormeren.app.domain.City;
import com.tormeren.app.rest.MyAuthInterceptor;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.utils.DateTimeUtils;
import com.tormeren.app.utils.FadeView;
import com.tormeren.app.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The generated subclass injects the annotated views, REST client and beans. Implementing
 * OnDateSelectedListener lets the calendar dialog opened in showCalendar report back through
 * onDateSelected.
 */
@EFragment(R.layout.find_a_place_fragment)
public class FindAPlaceFragment extends Fragment implements CalendarDialogFragment.OnDateSelectedListener{

	private static final String TAG = "FindAPlaceFragment";
	
	@ViewById AutoCompleteTextView where;
	@ViewById Button findButton;
	@ViewById TextView or, checkIn, checkOut, nights, debug;
	@ViewById FadeView main_background;
	@ViewById View activityRoot;
	@ViewById ScrollView scroll;
	@ViewById LinearLayout footer;

	/**
	 * Index of the next background image: 1 selects london, 2 ny, 3 rio. Starting at 2 makes the
	 * first tick show ny.
	 */
	int background = 2;
	AutoCompleteAdapter adapter;
	/**
	 * Picks which dates doHereOnUiThread sends. True means today for one night; false means start,
	 * end and the nights label. It is set just before each path that reaches doHereOnUiThread.
	 */
	boolean tonight;
	/**
	 * Set by onResume and cleared by onPause, so the timer only swaps images while the fragment is
	 * resumed.
	 */
	private boolean isInFront;

	/**
	 * Filled by showCalendar, which defaults them to today and tomorrow, and by onDateSelected.
	 * They are read only when tonight is false.
	 */
	Date start, end;
	AQuery aq;
	Timer timer;

	/**
	 * Set only by a suggestion click. While it is null, text typed without picking a suggestion is
	 * wiped before a search.
	 */
	City selectedCity;
	SherlockFragmentActivity sherlockFragmentActivity;

	@RestService RestClient restClient;
	@Bean MyAuthInterceptor authInterceptor;
	@Bean Utils utils;
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		isInFront = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		isInFront = false;
	}

	@Override
	public void onDestroy() {
		// A canceled Timer can't take new tasks, so onCreate builds a fresh one each time.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		aq = new AQuery(getActivity());
		
		int delay = 7250;
		int period = 7250;
		timer = new Timer();

		// The first tick comes after 7250 ms and then every 7250 ms. The task runs on the Timer's
		// own thread, so it only posts to doTimerOnUiThread, which touches the views. onDestroy
		// cancels it.
		timer.scheduleAtFixedRate(new TimerTask() {

		  public void run() 
		  {
			  doTimerOnUiThread();
		  }

		}, delay, period);
		
    	Log.i(TAG, "Reading arguments...");
        // Only the first key present is acted on, tested in the order HOT_TRIP, HERE, CITY_NAME,
        // PROPERTY_ID.
        Bundle initDataBundle = getArguments();        
        if (initDataBundle != null) {
        	Log.i(TAG, "... arguments contains info!");
        	if (initDataBundle.containsKey("HOT_TRIP")) {        		
        		Log.i(TAG, "'HOT TRIP' key founded...");
        		hot();
        	} else if (initDataBundle.containsKey("HERE")) {
            	Log.i(TAG, "'HERE' key founded...");
        		boolean clickHereButton = initDataBundle.getBoolean("HERE");
        		if (clickHereButton) Log.i(TAG, "do here in background");
        		// This runs whether HERE holds true or false; the flag only decides the log line.
        		doHereBackground();
        	} else if (initDataBundle.containsKey("CITY_NAME")) {
        		Log.i(TAG, "'CITY' key founded...");
        		String cityName = initDataBundle.getString("CITY_NAME");
        		int cityId = initDataBundle.getInt("CITY_ID");
        		// Bundle.getLong returns 0 for an absent key, so a missing date becomes the epoch
        		// rather than null.
        		Date start = new Date(initDataBundle.getLong("START_DATE"));
        		Date end = new Date(initDataBundle.getLong("END_DATE"));
        		goToCity(cityId, cityName, start, end);
        	} else if(initDataBundle.containsKey("PROPERTY_ID")) {
        		int propertyId = initDataBundle.getInt("PROPERTY_ID");
        		String provider = initDataBundle.getString("PROVIDER");
        		goToLinkHostelDetailActivity(propertyId, provider);
        	}
        }
		
	}
	
    /**
     * Opens the detail screen with the id and provider as the hostelId and provider extras.
     */
    private void goToLinkHostelDetailActivity(int propertyId, String provider) {
        
		Intent intent = new Intent(getActivity(), LinkHostelDetailActivity_.class);
		intent.putExtra("hostelId", propertyId);
		intent.putExtra("provider", provider);
		startActivity(intent);
    }
    
    /**
     * Dates are sent as yyyy-MM-dd strings in the default locale. When either date is null it
     * falls back to today, tomorrow and one night.
     */
    private void goToCity(int cityId, String cityName, Date dateStart, Date dateEnd) {
    	Date dateTmpStart = new Date();
    	Date dateTmpEnd = new Date(dateTmpStart.getTime() + DateUtils.DAY_IN_MILLIS);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		Intent intent = new Intent(getActivity(), HostelsMapActivity_.class);
		intent.putExtra("cityName", cityName);
		if (dateStart != null && dateEnd != null) {
			intent.putExtra("dateStart", sdf.format(dateStart));
			intent.putExtra("dateEnd", sdf.format(dateEnd));
			// Rounded to whole days, so a stay across a daylight-saving change, an hour short or
			// over, keeps its nights.
			intent.putExtra("numNights", String.valueOf(Math.round((dateEnd.getTime() - dateStart.getTime()) / (double) DateUtils.DAY_IN_MILLIS)));
		} else {
			intent.putExtra("dateStart", sdf.format(dateTmpStart));
			intent.putExtra("dateEnd", sdf.format(dateTmpEnd));
			intent.putExtra("numNights", "1");
		}
		
		intent.putExtra("city", cityId);
		startActivity(intent);
    }

	
	@UiThread
	void doTimerOnUiThread() {
		// With background starting at 2, ticks show ny, then rio, then london, then ny again, one
		// every 7250 ms while in front.
		if (isInFront) {
			debug.setText("FIND A PLACE FRAGMENT IN FRONT ");
			if (background == 1) {
				background++;
				Utils.ImageViewAnimatedChange(getActivity(), main_background, R.drawable.london);
			} else if (background == 2){
				background++;
				Utils.ImageViewAnimatedChange(getActivity(), main_background, R.drawable.ny);				
			} else if (background == 3){
				background = 1;
				Utils.ImageViewAnimatedChange(getActivity(), main_background, R.drawable.rio);
			}
			// In debug builds this text replaces the message set above and makes the label
			// visible.
			if (debug != null && WeHostelApplication.isDebug()) {
				debug.setText(	"DEBUG APP ::: " + 
						"API: " + WeHostelApplication.getAPI() + " - FB: " + WeHostelApplication.fbAPP() + " v_6");
				debug.setVisibility(View.VISIBLE);
			}
		}
	}

	@Click
	public void footer() {
	}
	
	@Click
	public void hot() {
        // The pager pages are 0 find, 1 hot, 2 my bookings and 3 settings. Each of these handlers
        // casts the host to MainActivity_, so they need that activity.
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

	/**
	 * Restores findButton and the "or" label, which the city field hides on click, and dismisses
	 * the soft keyboard.
	 */
	void hideKeyboard() {	
		try {
			// show fields again and hide keyboard
			findButton.setVisibility(View.VISIBLE);
			or.setVisibility(View.VISIBLE);
			
			InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(SherlockFragmentActivity.INPUT_METHOD_SERVICE);
		    // getCurrentFocus is null when no view has focus. Any exception here is dropped, so
		    // the keyboard is simply left as it is.
		    mgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}

	}

	@AfterViews
	void afterViews() {

		//*** Where ***
		adapter = new AutoCompleteAdapter(getActivity(), restClient, authInterceptor);
        where.setAdapter(adapter);        
        where.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// Picking a suggestion records the city here and as an id on MainActivity, then
        		// opens the calendar. Choosing dates there goes on to the search.
        		selectedCity = (City)parent.getItemAtPosition(position);
                ((MainActivity)getActivity()).selectedCity = selectedCity.getId();

                hideKeyboard();

                // Launch the datepicker view 
                showCalendar();
            }            
        });

        where.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findButton.setVisibility(View.GONE);
				or.setVisibility(View.GONE);
			}
		});

        
		// This runs after every layout pass. It keeps the two views hidden while the keyboard is
		// up and, once it closes, shows them again only on a same-day-in-GMT check.
		activityRoot.getViewTreeObserver().addOnGlobalLayoutListener(  new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() { 
                      // a large height difference means the soft keyboard is shown
                      int heightDiff = activityRoot.getRootView().getHeight() - activityRoot.getHeight();
                      // Example: a 1920 px root with a 1100 px activity view gives 820, so the
                      // keyboard counts as shown. Small gaps up to 100 px are treated as no
                      // keyboard.
                      if (heightDiff > 100) { 
                    	findButton.setVisibility(View.GONE);
                		or.setVisibility(View.GONE);
                      } else {
                    	// only shown when it is the same day in GMT
      					if (!DateTimeUtils.isGMTSameDay()) {  							
      						findButton.setVisibility(View.GONE);
      						or.setVisibility(View.GONE);
      					} else {
        					findButton.setVisibility(View.VISIBLE);
        					or.setVisibility(View.VISIBLE);
      					}
                      }
            }
        });
		
        // margin below the action bar
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The action bar height is read when the views are bound. Adding 25 px places the scroll
        // view just below the bar.
        int height = ((SherlockFragmentActivity) getActivity()).getSupportActionBar().getHeight();
        params.setMargins(0, height + 25, 0, 0);
        scroll.setLayoutParams(params);

		if (selectedCity == null) {
			where.getEditableText().clear();
		}
		// only shown when it is the same day in GMT
		if (!DateTimeUtils.isGMTSameDay()) {  							
			findButton.setVisibility(View.GONE);
			or.setVisibility(View.GONE);
		}
		
		if (WeHostelApplication.isDebug()) {
			debug.setText(	"DEBUG APP ::: " + 
							"API: " + WeHostelApplication.getAPI() + " - FB: " + WeHostelApplication.fbAPP());
			debug.setVisibility(View.VISIBLE);
		}
		
		or.requestFocus();
	}

	@Click(R.id.main_tonight_button)
	void startMap() {
		WeHostelApplication.getMixPanel().track("On Search: Tonight", null);
		doHereBackground();
	}

	@Click(R.id.main_search_button)
	void startLocatedMap() {
		hideKeyboard();
		
		// Clearing here makes free text that was never matched to a suggestion count as an empty
		// place in the checks below.
		if (selectedCity == null) {
			where.getEditableText().clear();
		}

		// Only one toast is shown: a missing place wins over missing dates.
		if (where.getEditableText().toString().length() == 0) {
			utils.showToast(getActivity(), R.string.completePlace);
		} else if (nights.getText().toString().equals("-")) {
			utils.showToast(getActivity(), R.string.completeDate);
		}

		// A search starts only when both a place and dates exist. The field is cleared afterwards
		// in every case.
		if (where.getEditableText().toString().length() != 0 && !nights.getText().toString().equals("-")) {

			tonight = false;
			WeHostelApplication.getMixPanel().track("On Search: Search", null);
			doHereOnUiThread(selectedCity);
		
		}
		where.setText("");
        where.getText().clear();
	}

	/**
	 * This runs off the UI thread and uses only the last known network location, without asking
	 * for a new fix. A null city from getCity, or a failed request, turns the progress off with a
	 * message.
	 */
	@Background
	void doHereBackground() {
		utils.progressBarIndeterminate(getActivity(), true);
		LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE); 
		String locationProvider = LocationManager.NETWORK_PROVIDER; 
		// This may be null when the network provider has no cached fix. That case shows the
		// location-services toast and logs the failure.
		Location lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
		if (lastKnownLocation != null) {
			try {
				// This is a blocking call, which is why the method runs in the background.
				// Coordinates go as decimal strings, together with the app version.
				City city = restClient.getCity(String.valueOf(lastKnownLocation.getLatitude()), String.valueOf(lastKnownLocation.getLongitude()), utils.getAppVersion(getActivity()));
				// Set before posting, so doHereOnUiThread sends today and tomorrow for this city.
				tonight = true;
				doHereOnUiThread(city);
			} catch (RestClientException e) {
				utils.progressBarIndeterminate(getActivity(), false);
				utils.showToast(getActivity(), R.string.restError);
			}
		} else {
			utils.progressBarIndeterminate(getActivity(), false);
			utils.showToast(getActivity(), R.string.locationServices);
			WeHostelApplication.getMixPanel().track("On Search: Fail GEO", null); 					
		}
	}

	@UiThread
	void doHereOnUiThread(City city) {
		if (city != null) {
			Date dateTmpStart = new Date();
			Date dateTmpEnd = new Date(dateTmpStart.getTime() + DateUtils.DAY_IN_MILLIS);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Intent i = new Intent(getActivity(), HostelsMapActivity_.class);
			i.putExtra("cityName", city.getName());
			// Example: on the tonight path, dateStart is today, dateEnd is tomorrow and numNights
			// is "1". On the search path, the dates come from the calendar.
			if (tonight) {
				i.putExtra("dateStart", sdf.format(dateTmpStart));
				i.putExtra("dateEnd", sdf.format(dateTmpEnd));
				i.putExtra("numNights", "1");
			} else {
				i.putExtra("dateStart", sdf.format(start));
				i.putExtra("dateEnd", sdf.format(end));
				// Passes the label's CharSequence, for example "2" after a three-day selection.
				i.putExtra("numNights", nights.getText());
			}
			
			i.putExtra("city", city.getId());
			// Coordinates are attached only when a last known fix exists. The map screen gets no
			// position otherwise.
			LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE); 
			String locationProvider = LocationManager.NETWORK_PROVIDER; 
			Location lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
			if (lastKnownLocation != null) {
				i.putExtra("latitude", String.valueOf(lastKnownLocation.getLatitude()));
				i.putExtra("longitude", String.valueOf(lastKnownLocation.getLongitude()));
			}
			// The progress indicator is turned off before launching, on both the success and the
			// no-city branch.
			utils.progressBarIndeterminate(getActivity(), false);
			where.setText("");
			startActivity(i);
		} else {
			utils.progressBarIndeterminate(getActivity(), false);
			utils.showToast(getActivity(), R.string.no_results);
		}
	}


	@AfterInject
	void initAuth() {
		// This runs once injection is done, before the views are bound. The interceptor list is
		// replaced rather than appended to, so the auth interceptor is the only one.
		restClient.setRootUrl(WeHostelApplication.getAPI_URL());
		RestTemplate rt = restClient.getRestTemplate();
		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
		interceptors.add(authInterceptor);
		rt.setInterceptors(interceptors);
	}

	@Click(R.id.main_nights)
	void showCalendar() {
		// hide keyboard
		hideKeyboard();
		// default to tonight when no dates were chosen yet
		if(nights.getText().toString().equals("-")) {
			Date dateTmpStart = new Date();
			Date dateTmpEnd = new Date(dateTmpStart.getTime() + DateUtils.DAY_IN_MILLIS);
			start = dateTmpStart;
			end = dateTmpEnd;
		}
		
		// Launch the datepicker view 
        CalendarDialogFragment dFragment = CalendarDialogFragment.newInstance(getString(R.string.v6_select_checkin), this);
        dFragment.show(getActivity().getSupportFragmentManager(), "dialog");
	}
	
	@Override
	public void onDateSelected(List<Date> dates) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		// One date means a one-night stay ending the next day. An empty list leaves the labels and
		// dates unchanged.
		if (dates.size() == 1) {
			// selected one day
			checkIn.setText(sdf.format(dates.get(0)));
			Date add = new Date(dates.get(0).getTime() + DateUtils.DAY_IN_MILLIS);
			checkOut.setText(sdf.format(add));
			nights.setText("1");
			start = dates.get(0);
			end = add;
		}
		else if (dates.size() > 1) {
			// Nights are the number of dates minus one. For example, three dates, the 10th to the
			// 12th, give check-out on the 12th and 2 nights.
			checkIn.setText(sdf.format(dates.get(0)));
			checkOut.setText(sdf.format(dates.get(dates.size()-1)));
			nights.setText(String.valueOf(dates.size()-1));
			start = dates.get(0);
			end = dates.get(dates.size()-1);
		}
		// Choosing dates starts the search right away if a place is filled in; otherwise it shows
		// the matching toast.
		startLocatedMap();
		if (!WeHostelApplication.isDebug()) {
			WeHostelApplication.getMixPanel().track("Enter Destination", null);
		}
	}
	
    /**
     * Suggestions are fetched by calling the REST service for each filter request; no local list
     * is kept between calls.
     */
    private class AutoCompleteAdapter extends ArrayAdapter<City> implements Filterable {

        private LayoutInflater mInflater;
        private RestClient restClient;        
        private StringBuilder mSb = new StringBuilder();

        
        public AutoCompleteAdapter(Context context, RestClient restClient, MyAuthInterceptor authInterceptor) {
            // The resource id goes unused because getView inflates basic_spinner itself.
            super(context, -1 /* unused */ );
            mInflater = LayoutInflater.from(context);
            this.restClient = restClient;
            RestTemplate rt = this.restClient.getRestTemplate();
            List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
    		interceptors.add(authInterceptor);
    		// This resets the interceptors on the same RestTemplate that initAuth configured,
    		// again with just the auth interceptor.
    		rt.setInterceptors(interceptors);            
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView tv ;
            // Recycled rows are reused as TextViews, since every row this adapter creates is one.
            if (convertView != null) {
                tv = (TextView) convertView;
            }
            else {
                tv = (TextView)mInflater.inflate(R.layout.basic_spinner, parent, false); 
            }
            tv.setText(createFormattedCity(getItem(position)));
            return tv;
        }
        

        /**
         * A single StringBuilder is reused for every row, giving text like "Name, Country". This
         * is only safe because getView runs on the UI thread.
         */
        private String createFormattedCity(City city) {
            mSb.setLength(0);
            mSb.append(city.getName());
            mSb.append(", ");
            mSb.append(city.getCountry().getName());
            return mSb.toString();
        }

        @Override
        public Filter getFilter() {
            Filter myFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    // performFiltering runs on the Filter's worker thread, so the blocking
                    // getCities call stays off the UI thread.
                    List<City> citiesList = null;
                    // We need to implement performFiltering to load the adapter with the current list
                    if (constraint != null) {
                        try {
                        	citiesList = Arrays.asList(restClient.getCities((String)constraint, utils.getAppVersion(getActivity())));
                        	
                        } catch (NullPointerException e) {
                            Log.d("AUTOCOMPLETE", "Error on retrieving cities for autocomplete");
                        }
                    }

                    // A null constraint or a failed lookup yields an empty list instead of null,
                    // so count is always set.
                    if (citiesList == null) {
                        citiesList = new ArrayList<City>();   
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = citiesList;
                    filterResults.count = citiesList.size();
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence contraint, FilterResults results) {
                    // publishResults runs on the UI thread and replaces the whole list with the
                    // new results.
                    clear();
                    if (results != null && results.values != null) {
                        List<City> citiesList = (List<City>) results.values ;
                        for (City city : citiesList ) {
                            add(city);
                        }

                        if (results.count > 0) {
                            notifyDataSetChanged();
                        } else {
                            // Zero results invalidate the data set, which closes the suggestion
                            // dropdown.
                            notifyDataSetInvalidated();
                        }                        
                    }

                }

                // This will change what is displayed regardless of the selected type of filtering
                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    // A chosen suggestion puts only the city name in the field, not the "Name,
                    // Country" text shown in the list.
                    return resultValue == null ? "" : ((City)resultValue).getName();
                }

            };

            return myFilter;
        }        

    }
	
}
