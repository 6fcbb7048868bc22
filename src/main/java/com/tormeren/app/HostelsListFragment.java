/*
 * Shows hotel and hostel properties either as a paged list under a quick-return header or as price
 * pins on a Google map, and lets the user filter them with two toggle buttons. A toggle change
 * resets paging, empties the stored list, records a provider string and asks the hosting
 * HostelsMapActivity_ to fetch page 1. setHostels replaces the stored properties, and
 * doSomethingElseOnUiThread renders them: its first call builds the adapter, header and scroll
 * listener, and later calls refresh the list or map according to the filter flags. The scroll
 * listener both slides the sticky header and requests the next page, sharing the paging fields
 * with the load methods.
 */
package com.tormeren.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.tormeren.app.adapter.HostelListAdapter;
import com.tormeren.app.domain.Property;
import com.tormeren.app.rest.MyAuthInterceptor;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.utils.QuickReturnListViewHeader;
import com.tormeren.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.acra.ACRA;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

@EFragment(R.layout.properties_list_fragment)
public class HostelsListFragment extends ListFragment {

	//State variables for the QuickReturn
	private static final int STATE_ONSCREEN = 0;
	private static final int STATE_OFFSCREEN = 1;
	/**
	 * In the returning state the header follows upward scrolling relative to mMinRawY until it is
	 * fully shown again or pushed off.
	 */
	private static final int STATE_RETURNING = 2;

	/**
	 * Set in onActivityCreated from getListView(); its computed scroll offset and list height
	 * drive the header translation.
	 */
	private QuickReturnListViewHeader mListView;

	//Set the pagination variables
	private int visibleThreshold = 0;
	/**
	 * Starts at 1 and is bumped when a load's items arrive, so after page 1 lands it already holds
	 * 2, the next page to request.
	 */
	private int currentPage = 1;
	private int previousTotal = 0;
	/**
	 * Starts true so the first batch of items is treated as the completion of page 1 rather than
	 * triggering another request.
	 */
	private boolean loading = true;

	private boolean showHostels = true;
	private boolean showHotels = true;
	/**
	 * When showAll is true no type filtering is applied, whatever the other two flags say.
	 */
	private boolean showAll = true;

	AQuery aq;
	HostelListAdapter hostelListAdapter;
	GoogleMap gMap;
	List<Property> properties;
	SherlockFragmentActivity sherlockFragmentActivity;
	/**
	 * Sent with every fetch: empty for all types, "Ean" for hotels, "Hw" for hostels.
	 */
	String provider = "";
	/**
	 * Gates the quick-return math in onScroll so it only runs once the header and adapter are set
	 * up.
	 */
	private boolean ready;

	/**
	 * Records whether the latest render targeted the map; the toggle handlers pass it on so a
	 * refetch keeps the same view.
	 */
	private boolean map = false;

	@ViewById
	LinearLayout godzillaContainer;

	@ViewById
	ToggleButton hotelsButton;
	@ViewById
	ToggleButton hostelsButton;
	@ViewById
	LinearLayout sticky;

	@RestService
	RestClient restClient;
	@Bean
	MyAuthInterceptor authInterceptor;
	@Bean
	Utils utils;

	/**
	 * The background call stores the activity and turns on its progress spinner;
	 * doSomethingElseOnUiThread later turns it off.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doSomethingInBackground();
		aq = new AQuery(getActivity());
	}	

	/**
	 * loading is left alone here; each load method sets it to true right after this reset.
	 */
	public void clearPaging(){
		currentPage = 1;
		previousTotal = 0;		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The bound views exist by this point. Both buttons start unchecked with off styling and
		// every filter flag true.
		super.onActivityCreated(savedInstanceState);

		hotelsButton.setBackgroundResource(R.drawable.green_bar_off);
		hotelsButton.setTextColor(Color.rgb(215, 215, 215));
		showHotels = true;
		hostelsButton.setBackgroundResource(R.drawable.blue_bar_off);
		hostelsButton.setTextColor(Color.rgb(215, 215, 215));
		showHotels = true;
		showAll = true;
		hotelsButton.setChecked(false);
		hostelsButton.setChecked(false);

		mListView = (QuickReturnListViewHeader) getListView();
		mListView.setDividerHeight(0);
		mListView.setPadding(0, 0, 0, 0);

		// Listeners are attached after the setChecked(false) calls above, so the initial setup
		// does not start any load. Resulting load per state: both checked or both unchecked gives
		// loadAll, only hotels gives loadHotels, only hostels gives loadHostels.
		hotelsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton v, boolean isChecked) {
				clearPaging();
				getListView().scrollTo(0, 0);
				showAll = false;
				if (isChecked) {
					showHotels = true;
					hotelsButton.setBackgroundResource(R.drawable.green_bar_on);	
					hotelsButton.setTextColor(Color.rgb(0, 0, 0));
					if (hostelsButton.isChecked()) {
						showAll = true;		
						loadAll();
					} else {
						loadHotels();
					}
				} else {
					showHotels = false;
					hotelsButton.setBackgroundResource(R.drawable.green_bar_off);
					hotelsButton.setTextColor(Color.rgb(215, 215, 215));
					if (hostelsButton.isChecked()) {
						loadHostels();
					} else {
						showAll = true;				
						loadAll();

					}
				}
			}
		});
		hostelsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton v, boolean isChecked) {
				clearPaging();
				getListView().scrollTo(0, 0);
				showAll = false;
				if (isChecked) {
					showHostels = true;
					hostelsButton.setBackgroundResource(R.drawable.blue_bar_on);		
					hostelsButton.setTextColor(Color.rgb(0, 0, 0));
					if (hotelsButton.isChecked()) {
						showAll = true;
						loadAll();
					} else  {
						loadHostels();
					}
				} else {
					showHostels = false;
					hostelsButton.setBackgroundResource(R.drawable.blue_bar_off);
					hostelsButton.setTextColor(Color.rgb(215, 215, 215));
					if (hotelsButton.isChecked()) {
						loadHotels();
					} else {
						showAll = true;
						loadAll();
					}
				}
			}
		});		
	}

	@UiThread
	public void hideToolBar() {

	}

	@UiThread
	public void showToolBar() {

	}

	/**
	 * A fresh empty list plus loading true means pagination waits until new items raise
	 * totalItemCount above the reset previousTotal of 0; page 1 is requested with no existing
	 * list.
	 */
	private void loadAll() {
		properties = new ArrayList<Property>();
		provider = "";
		loading = true;
		((HostelsMapActivity_)getActivity()).doSomethingInBackground(1, null, map,provider);			
	}

	private void loadHotels() {
		properties = new ArrayList<Property>();
		provider = "Ean";
		loading =true;
		((HostelsMapActivity_)getActivity()).doSomethingInBackground(1, null, map,provider);			

	}

	private void loadHostels() {
		properties = new ArrayList<Property>();
		provider = "Hw";
		loading = true;
		((HostelsMapActivity_)getActivity()).doSomethingInBackground(1, null, map,provider);			
	}
	
	/**
	 * Does nothing until both a stored list and the adapter exist.
	 */
	private void showAll(boolean map){
		if (properties != null && hostelListAdapter != null){
			if (map){
				fillMap(properties);
			} else {
				hostelListAdapter.setItems(properties);
				hostelListAdapter.notifyDataSetChanged();
			}			
		}
	}

	/**
	 * Keeps properties whose type equals "HOTEL" exactly; the list shows that subset, while the
	 * map branch passes the full properties list to fillMap.
	 */
	private void showHotels(boolean map) {
		List<Property> hotelsFilter = new ArrayList<Property>();
		if (properties != null && hostelListAdapter != null) {
			for (Property property : properties) {
				if (property.getType().equals("HOTEL")) {
					hotelsFilter.add(property);
				}
			}
			if (map){
				fillMap(properties);
			} else {
				hostelListAdapter.setItems(hotelsFilter);
				hostelListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Same as showHotels but matching the type "HOSTEL".
	 */
	private void showHostels(boolean map) {
		List<Property> hostelsFilter = new ArrayList<Property>();
		if (properties != null && hostelListAdapter != null) {
			for (Property property : properties) {
				if (property.getType().equals("HOSTEL")) {
					hostelsFilter.add(property);
				}			
			}
			if (map){
				fillMap(properties);
			} else {
				hostelListAdapter.setItems(hostelsFilter);
				hostelListAdapter.notifyDataSetChanged();
			}
		}		
	}

	/**
	 * Used when there are no results: the empty-state container replaces the list.
	 */
	private void showGodzilla() {
		godzillaContainer.setVisibility(View.VISIBLE);
		aq.id(android.R.id.list).visibility(View.GONE);
	}

	private void fillMap(final List<Property> properties) {
		// A missing map fragment or map is reported to ACRA silently, and no pins are drawn.
		try {		
			gMap = ((SupportMapFragment) getChildFragmentManager()
					.findFragmentById(R.id.mapFragment)).getMap();
			gMap.clear();			
		} catch (NullPointerException npe) {
			ACRA.log.e("HOSTELS_MAP", "MAP_NOT_LOADED");
			ACRA.getErrorReporter().handleSilentException(npe);
			return;
		}
		// Built anew on each call and captured by the info-window listener below, which replaces
		// the previous listener, so taps resolve against the current pins only.
		final HashMap<Marker, Property> propertyMarkerMap = new HashMap<Marker, Property>();
		for (Property property : properties){				
			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			// Each icon is a 50 by 65 dp bitmap: the green pin for hotels, blue for anything else,
			// with the price drawn in white 12 dp text at 9, 26 dp.
			Bitmap bmp = Bitmap.createBitmap((int) Utils.convertDpToPixel(getActivity(), 50),
					(int) Utils.convertDpToPixel(getActivity(), 65), conf);
			Canvas canvas = new Canvas(bmp);
						
			Paint color = new Paint();
			color.setTextSize(Utils.convertDpToPixel(getActivity(), 12));
			color.setColor(Color.WHITE);
			if (property.getType().equals("HOTEL"))
				canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.green_pin), 0, 0, color);
			else
				canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.blue_pin), 0, 0, color);

			// The label is the currency symbol followed by String.valueOf of the float price, so a
			// price of 25f appears as the symbol then "25.0".
			canvas.drawText(utils.getCurrencySymbol(getActivity())
					+ String.valueOf(utils.getCurrencyPriceForProperty(getActivity(), property)), 
					Utils.convertDpToPixel(getActivity(), 9), Utils.convertDpToPixel(getActivity(), 26), color);	

			MarkerOptions markerOp = new MarkerOptions()
				.position(new LatLng(property.getLocation().getLatitude(), property.getLocation().getLongitude()))
				.title(property.getName())
				.icon(BitmapDescriptorFactory.fromBitmap(bmp));
			Marker marker = gMap.addMarker(markerOp);
			propertyMarkerMap.put(marker, property);
		}
		// Opens the detail screen with the same extras as onListItemClick, reading the dates and
		// night count from the hosting HostelsMapActivity.
		gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			public void onInfoWindowClick(Marker marker) {
				try {
					Intent intent = new Intent(getActivity(), HostelDetailActivity_.class);
					if (intent != null && marker != null) {
						Property property = propertyMarkerMap.get(marker);
						if (property != null) {
							intent.putExtra("hostelId", property.getProperty_id());
							intent.putExtra("provider", property.getProvider());
							intent.putExtra("dateStart",((HostelsMapActivity)getActivity()).dateStart);
							intent.putExtra("dateEnd",((HostelsMapActivity)getActivity()).dateEnd);
							intent.putExtra("numNights",((HostelsMapActivity)getActivity()).numNights);
							intent.putExtra("hostelName", property.getName());
							intent.putExtra("hostelPrice", Float.toString(utils.getCurrencyPriceForProperty(getActivity(), property)));
							intent.putExtra("hostelLatitude", property.getLocation().getLatitude());
							intent.putExtra("hostelLongitude", property.getLocation().getLongitude());
							intent.putExtra("propertyFromList", property);
							startActivity(intent);
						}
					}
				} catch (Exception e) {
				}
			}
		});
		// The camera centres on the first property; an empty result leaves it where it is.
		if (properties.isEmpty())
			return;
		LatLng pos = new LatLng(properties.get(0).getLocation()
				.getLatitude(), properties.get(0).getLocation()
				.getLongitude());
		// The jump sets zoom 11 at once; the following two-second zoomTo animation targets that
		// same level.
		gMap.moveCamera(CameraUpdateFactory
				.newLatLngZoom(pos, 11));
		gMap.animateCamera(CameraUpdateFactory.zoomTo(11), 2000, null);
	}


	//HEADER QUICK RETURN
	//Helper view
	private View mHeader;
	//This is the main linear container for the child views
	private LinearLayout mQuickReturnView;
	//This is our placeholder view
	private View mPlaceHolder;
	//This is mQuickReturnView's height
	private int mQuickReturnHeight;
	//Estimated list height, used to limit the scroll offset
	private int mCachedVerticalScrollRange;
	/**
	 * Used only on the SDK 11 and lower path, where translation is applied as a zero-duration
	 * animation that keeps its end state.
	 */
	private TranslateAnimation anim;
	private int mScrollY;
	private int mState = STATE_ONSCREEN;
	/**
	 * Lowest rawY seen while the header is off screen; the return slide is measured from it.
	 */
	private int mMinRawY = 0;
	private boolean shouldAddHeader = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// mHeader is inflated separately and added as a list header on the first render; the
		// placeholder inside it marks where the header sits within the scrolled content, while
		// mQuickReturnView is the sticky bar that actually moves.
		View view = inflater.inflate(R.layout.properties_list_fragment, null);

		mHeader = inflater.inflate(R.layout.quick_listview_header, null);

		mQuickReturnView = (LinearLayout) view.findViewById(R.id.sticky);
		mPlaceHolder = mHeader.findViewById(R.id.placeholder);		
		return view;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Position 0 is the header row, so tapping the first property gives position 1 and
		// properties.get(0).
		super.onListItemClick(l, v, position, id);
		if(WeHostelApplication.isDebug()){
			String s = String.valueOf(properties.get(position - 1).getProperty_id());
			Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
		}
		// Position 0 is the quick return header
		Property propertyObj = properties.get(position - 1);
		if (propertyObj != null){
			Intent intent = new Intent(getActivity(), HostelDetailActivity_.class);
			intent.putExtra("hostelId", propertyObj.getProperty_id());
			intent.putExtra("provider", propertyObj.getProvider());
			intent.putExtra("dateStart",((HostelsMapActivity)getActivity()).dateStart);
			intent.putExtra("dateEnd", ((HostelsMapActivity)getActivity()).dateEnd);
			intent.putExtra("numNights",((HostelsMapActivity)getActivity()).numNights);
			intent.putExtra("hostelName", propertyObj.getName());
			intent.putExtra("hostelPrice", Float.toString(utils.getCurrencyPriceForProperty(getActivity(), propertyObj)));
			intent.putExtra("hostelLatitude", propertyObj.getLocation().getLatitude());
			intent.putExtra("hostelLongitude", propertyObj.getLocation().getLongitude());
			intent.putExtra("propertyFromList", propertyObj);
			getActivity().startActivity(intent);
		}
	}

	/**
	 * Called with each result. The first call, while hostelListAdapter is null, wires up the
	 * adapter, header and listeners; every later call re-renders through the filter methods.
	 */
	@UiThread
	void doSomethingElseOnUiThread(boolean map) {
		this.map = map;
		ready = false;

		if (hostelListAdapter == null){
			//HEADER QUICK RETURN
			if(shouldAddHeader) {
				mListView.addHeaderView(mHeader);
				hostelListAdapter = new HostelListAdapter();
				hostelListAdapter.setContext(getActivity());
				hostelListAdapter.setItems(properties);
				hostelListAdapter.setAQuery(aq);
				setListAdapter(hostelListAdapter);
				mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {						
						if (ready){
							int translationY = 0;

							//Compute the current scroll offset
							mScrollY = 0;
							if (mListView.scrollYIsComputed()) {
								mScrollY = mListView.getComputedScrollY();
							}

							//The raw value is the value for the quickreturn header
							int rawY = mPlaceHolder.getTop() - Math.min(mCachedVerticalScrollRange - mListView.getHeight(), mScrollY);

							//States control which position the header should be in
							//The scrolling logic is held inside this switch statement
							switch (mState) {
							case STATE_OFFSCREEN:
								//If header is offscreen
								if (rawY <= mMinRawY) {
									mMinRawY = rawY;
								} else {
									mState = STATE_RETURNING;
								}
								translationY = rawY;
								break;

							// Continuing the example with a header 100 high: -300 < -100, so the
							// state becomes offscreen with mMinRawY = -300.
							case STATE_ONSCREEN:
								//If the header is visible and is to be hidden
								if (rawY < -mQuickReturnHeight) {
									mState = STATE_OFFSCREEN;
									mMinRawY = rawY;
								}
								translationY = rawY;
								break;

							case STATE_RETURNING:
								//If the header is not visible and is to be visible
								translationY = (rawY - mMinRawY) - mQuickReturnHeight;
								if (translationY > 0) {
									translationY = 0;
									mMinRawY = rawY - mQuickReturnHeight;
								}

								if (rawY > 0) {
									mState = STATE_ONSCREEN;
									translationY = rawY;
								}

								if (translationY < -mQuickReturnHeight) {
									mState = STATE_OFFSCREEN;
									mMinRawY = rawY;
								}
								break;
							}

							/** this can be used if the build is below honeycomb **/
							if (Build.VERSION.SDK_INT <= 11) {
								anim = new TranslateAnimation(0, 0, translationY, translationY);
								anim.setFillAfter(true);
								anim.setDuration(0);
								mQuickReturnView.startAnimation(anim);
							} else {
								mQuickReturnView.setTranslationY(translationY);
							}

						}

						//PAGINATION LOGIC
						if(loading) {
							// A grown item count means the requested page has arrived. Example: 20
							// items plus the header give 21 > 0, so previousTotal becomes 21 and
							// currentPage 2.
							if (totalItemCount > previousTotal) {
								loading = false;
								previousTotal = totalItemCount;
								currentPage++;
							}						
						}


						// With threshold 0 this fires when the last row is visible: 21 total, 8
						// visible, first visible 13 gives 13 <= 13. The next page is appended to
						// the current list and requested for the list view.
						if(!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
							// Load the next page in the background
							Toast.makeText(getActivity(), R.string.loading, Toast.LENGTH_SHORT).show();
							((HostelsMapActivity_)getActivity()).doSomethingInBackground(currentPage, properties,false,provider);
							loading = true;
						}



					}
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}
				});
			}
			//HEADER QUICK RETURN
			ready = true;
			ViewTreeObserver vto = mListView.getViewTreeObserver();
			// Registered only on the first render; every layout pass then refreshes the header
			// height and the estimated scroll range that the onScroll math depends on.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (ready){
						//The height is needed to accurately translate mQuickReturnView off screen
						mQuickReturnHeight = mQuickReturnView.getHeight();
						//mListView.computeScrollY() is an estimation of how far the ListView is scrolled
						mListView.computeScrollY();
						//mCachedVerticalScrollRange is an estimate of how much
						//scrolling is needed until the bottom of the list is reached
						mCachedVerticalScrollRange = mListView.getListHeight();						
					}
				}
			});        		
		} else {			
			// Only this branch sets ready; the filtered branches leave it false.
			if (showAll || (showHotels && showHostels)){
				ready = true;
				showAll(map);				
			}  else if (showHotels){
				showHotels(map);
			}  else {
				showHostels(map);    				
			}

		}

		// A null or empty result shows godzillaContainer and hides the list; a later result hides it.
		if (properties == null || (properties != null && properties.isEmpty()) ){
			showGodzilla();
		} else {
			godzillaContainer.setVisibility(View.GONE);
		}

		// The map container and the list are shown as alternatives: map mode hides the list and
		// list mode hides the map.
		View mapC = getView().findViewById(R.id.mapContainer);
		if (map) {
			mapC.setVisibility(View.VISIBLE);
			aq.id(android.R.id.list).visibility(View.GONE);			
		} else {
			mapC.setVisibility(View.GONE);
			aq.id(android.R.id.list).visibility(View.VISIBLE);			
		}

		// Depends on doSomethingInBackground having already stored the activity; hides the spinner
		// it turned on.
		sherlockFragmentActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				sherlockFragmentActivity.setSupportProgressBarIndeterminateVisibility(false);
			}
		});
	}

	@AfterInject
	void initAuth() {
		// prepare the Rest Template with our Interceptor
		restClient.setRootUrl(WeHostelApplication.getAPI_URL());
		RestTemplate template = restClient.getRestTemplate();
		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
		interceptors.add(authInterceptor);
		template.setInterceptors(interceptors);
	}

	@Background
	void doSomethingInBackground() {
		sherlockFragmentActivity = (SherlockFragmentActivity) getActivity();
		sherlockFragmentActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				sherlockFragmentActivity.setSupportProgressBarIndeterminateVisibility(true);
			}
		});
	}
	
	/**
	 * Stores the given list reference; nothing is shown until doSomethingElseOnUiThread runs.
	 */
	public void setHostels(List<Property> hostels) {
		this.properties = hostels;
	}

	/**
	 * Returns the provider string of the last load, which is empty when all types are shown.
	 */
	public String getProvider() {
		return provider;
	}
}
