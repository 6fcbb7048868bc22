/*
 * Shows one lodging's details. onCreate records the provider and starts two independent background
 * loads, one for the property and one for its reviews, plus a timer that advances the picture
 * pager. Until the property arrives, extras from the caller supply the title, list price and map
 * pin. When the property is loaded, a UI-thread step builds the picture pager and fills in the
 * facilities, prices, rating, texts and map, then enables the bed search. The fields property and
 * reviews are written by background threads and read by UI code; the share, map and reviews
 * handlers check them for null first.
 */
package com.tormeren.app;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.androidquery.AQuery;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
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
import com.googlecode.androidannotations.annotations.NonConfigurationInstance;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.PageIndicator;
import com.tormeren.app.domain.Property;
import com.tormeren.app.domain.Review;
import com.tormeren.app.rest.MyAuthInterceptor;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.utils.ProgressBarAnimation;
import com.tormeren.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The annotation processor generates the subclass HostelDetailActivity_, which injects the
 * annotated views, extras, preferences, REST client and beans. Callers start that generated class,
 * as this one does with AvailableBedsActivity_ and ReviewsActivity_.
 */
@EActivity(R.layout.hostel_detail_activity)
public class HostelDetailActivity extends MenuBaseActivity {	
	
	@ViewById
	TextView currency;
	
    @ViewById
    TextView price;
    
    @ViewById
    ViewPager pager;
    
    @ViewById
    TextView info;
    
    @ViewById
    TextView conditions;
    
    @ViewById
    TextView directions;
    
    @ViewById
    TableLayout table_facilities;
    
    @ViewById
    TextView reviewsText;
    
    @ViewById
    TextView findBed;
    
    @Extra
    String hostelName;
    
    /**
     * Boxed so afterViews can tell a missing coordinate (null) from a real one.
     */
    @Extra
    Float hostelLatitude;
    
    @Extra
    Float hostelLongitude;
    
    /**
     * Kept as the caller's raw string. afterViews parses it as a float, so when present it must be
     * numeric. Sharing sends it unchanged.
     */
    @Extra
    String hostelPrice;
    
    @Extra
    String dateStart;
    
    @Extra
    String dateEnd;
    
    @Extra
    String provider;
    
    @Extra
    String numNights;
    
    /**
     * Sent to both REST loads and passed on to the bed search.
     */
    @Extra
    int hostelId;
    
    /**
     * The list entry the user tapped. Only its promo data is read, and only when provider is
     * "Ean".
     */
    @Extra
    Property propertyFromList;
    
    PageIndicator mIndicator = null;
	
    AQuery aq;
    
    /**
     * Written by the background load and read on the UI thread. It is null until a load succeeds
     * and stays null after a failure.
     */
    Property property;
    
    GoogleMap map;    
    
    PlaceSlidesFragmentAdapter _pagerAdapter;
    
    @Pref
	UserPreferences_ userPreferences;
    
    @RestService
	RestClient restClient;
    
    /**
     * Null until the reviews request succeeds.
     */
    Review[] reviews;
    
    @ViewById
    ProgressBar ratingNew;
    
    /**
     * The page most recently built by the adapter's getItem, which is not necessarily the visible
     * one. The annotation keeps it across configuration changes.
     */
    @NonConfigurationInstance 
    PlaceSlideFragment placeSlideFragment;
    
	@Bean
	Utils utils;
    
   	@Bean
       MyAuthInterceptor authInterceptor;
       
       /**
        * Set by onCreateOptionsMenu and used to show or hide the refresh action.
        */
       Menu mMenu;
       
       Timer timer;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content view is set, so this comes
		// first.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		// Saves the provider of the last detail screen opened in preferences.
		userPreferences.lastProvider().put(provider);

		// Shared with every slide fragment through the adapter.
		aq = new AQuery(this);
		
		// load the property on a background thread
		doSomethingInBackground(hostelId);
		
		// Auto scroll pictures
		int delay = 6250; // delay for 6.250 sec.
		// The first slide change comes after 6.25 s, then one every 5.5 s. The timer thread cannot
		// touch views, so each tick is posted to the UI thread. onDestroy cancels it.
		int period = 5500; // repeat every 5.500 sec.
		timer = new Timer();

		timer.scheduleAtFixedRate(new TimerTask() {

			public void run() {
				doTimerOnUiThread();
			}

		}, delay, period);
		
		// Runs independently of the property load, so either one may finish first.
		doReviewsInBackground(hostelId);
	}
	
	@Override
	protected void onDestroy() {
		// Stops further ticks, so nothing more is posted to the UI thread after the screen is
		// gone.
		timer.cancel();
		super.onDestroy();
	}
    
    @UiThread
    void doTimerOnUiThread() {
    	// the property and its images may not be loaded yet
    	if (property == null || property.getImages() == null || property.getImages().getAll() == null) {
    		return;
    	}
    	// Wraps around at the end. With 4 pictures, index 3 goes back to 0; any other index moves
    	// forward one page, with animation.
    	if (pager.getCurrentItem() == property.getImages().getAll().length-1) {
   			pager.setCurrentItem(0, true);
    	} else {
    		pager.setCurrentItem(pager.getCurrentItem()+1, true);
    	}
    }
    
    @Click
    void pager() {
    }
  
    /**
     * Runs once the views are injected, before the property has loaded. A price of "23.5" becomes
     * Float 23.5, then intValue 23, and is shown as "23".
     */
    @AfterViews
    void afterViews() {
    	
    	if (hostelName != null) {
			getSupportActionBar().setTitle(hostelName);
		}
    	
    	if (hostelPrice != null) {
    		price.setText(String.valueOf(Float.valueOf(hostelPrice).intValue()));
    	}
    	
    	if (hostelLatitude != null && hostelLongitude != null) {
    		fillHostelLocation(hostelLatitude.floatValue(), hostelLongitude.floatValue());
		}
	}
    
    /**
     * Reached only with a non-null property. It reverses the refresh and spinner changes made at
     * the start of the load.
     */
    @UiThread
	void doSomethingElseOnUiThread() {
    	
        utils.showAction(mMenu, R.id.refresh, true);
        utils.progressBarIndeterminate(this, false);
    	
    	// A new adapter is built for each load. Its page count comes from the property's images.
    	_pagerAdapter = new PlaceSlidesFragmentAdapter(getSupportFragmentManager());
        pager.setAdapter(_pagerAdapter);
        
        fillHostelData();
        // Centres the map on the loaded coordinates. This also covers callers that passed none.
        fillHostelLocation(property.getLocation().getLatitude(), property.getLocation().getLongitude());
    	
        // Enabled only now, because findBed forwards the loaded property.
        findBed.setEnabled(true);
        
        // Outside debug builds, each successful load records an analytics event.
        if (!WeHostelApplication.isDebug()) {
        	WeHostelApplication.getMixPanel().track("View Hostel", null);
        }
        
        // Attached only after the pager has its adapter, because the indicator reads the pager's
        // adapter.
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(pager);
        ((CirclePageIndicator) mIndicator).setSnap(true);
    }

	void fillHostelData() {
        
        // Hostel facilities
        LayoutInflater inflater = LayoutInflater.from(this);
        
    	// Facilities go two to a row. The flag flips on every item: the first item of a pair
    	// creates a row and adds it to the table at once, and the second item joins that row. For
    	// A, B, C, row 1 holds A and B and row 2 holds C alone.
    	boolean even = true;
        TableRow trow = null;
        for (String facilityString : property.getFacilities()) {
			if (even) {
				trow = new TableRow(this);
	            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
	            		ViewGroup.LayoutParams.WRAP_CONTENT);
	            trow.setLayoutParams(params);    
				even = false;
			} else {
				even = true;
			}
			
			View facility = inflater.inflate(R.layout.facility_item, null);
            // Zero width with weight 1 splits each row equally between its cells. A lone cell
            // fills the whole row.
            TableRow.LayoutParams paramsL = new TableRow.LayoutParams(0,
                    TableRow.LayoutParams.WRAP_CONTENT, 1);
            paramsL.gravity = Gravity.CENTER_VERTICAL;
            facility.setLayoutParams(paramsL);
            TextView facilityTextView = (TextView) facility.findViewById(android.R.id.text1);
            facilityTextView.setText(facilityString);
            trow.addView(facility);
            if (!even)
            	table_facilities.addView(trow);
			
		}
        
         
        // Replaces any title taken from the extras with the loaded name.
        getSupportActionBar().setTitle(property.getName());
        
        //price
        currency.setText(utils.getCurrencySymbol(this));
        
		// Requires propertyFromList and its promo whenever provider is "Ean". Example: previous
		// rate 30.0, current rate 24.0 and discount 20 show 30 struck through, then 24 and "
		// -20%".
		if ("Ean".equals(provider) && propertyFromList.getPromo().isHas_discount()) {
			Float previuosPrice = propertyFromList.getPromo().getPrevious_rate();
			aq.id(R.id.price).text(String.valueOf(previuosPrice.intValue()));
			
			Float promoPrice = propertyFromList.getPromo().getCurrent_rate();
        	// OR keeps the existing paint flags and adds strike-through.
        	currency.setPaintFlags( currency.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        	price.setPaintFlags(price.getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
			
			aq.id(R.id.promoCurrency).visibility(View.VISIBLE).text(utils.getCurrencySymbol(this));
			aq.id(R.id.promoPrice).visibility(View.VISIBLE).text(String.valueOf(promoPrice.intValue()));
			aq.id(R.id.promoText).visibility(View.VISIBLE).text(" -" + String.valueOf(Float.valueOf(propertyFromList.getPromo().getDiscount_percentaje()).intValue()) + "%");
			aq.id(R.id.promoPercentage).visibility(View.VISIBLE);
		}
		
        property.getMin_price();
        
        ProgressBarAnimation anim;
        // When either rating is 0, the star rating is scaled by 20 (4 becomes 80). Otherwise the
        // average rating is shown, as in the list. Either way the bar animates from 0 over one second.
        if (property.getRating().getAverage_rating() == 0 || property.getRating().getStar_rating() == 0) {
        	anim = new ProgressBarAnimation(ratingNew, 0, property.getRating().getStar_rating() * 20);
        	anim.setDuration(1000);
            ratingNew.startAnimation(anim);
        } else {
        	anim = new ProgressBarAnimation(ratingNew, 0, property.getRating().getAverage_rating() );
        	anim.setDuration(1000);
            ratingNew.startAnimation(anim);
        }
        
        // Description
        info.setText(property.getInfo().getDescription());
        directions.setText(property.getInfo().getDirections());
        
        conditions.setText(property.getInfo().getConditions());
        
        // Saves the first picture's URL in preferences, but only when there is at least one
        // picture.
        if (property.getImages() != null && property.getImages().getAll() != null && property.getImages().getAll().length > 0) {
        	userPreferences.pictureURLfromLastHostelVisited().put(property.getImages().getAll()[0].getUrl());
        }
    }
	
	/**
	 * Can run twice: once from afterViews with the caller's coordinates and again after the load.
	 * Any exception, such as the map not being available, is swallowed and the map is left as it
	 * was. Scroll gestures are turned off, so the map stays centred on the pin. The camera jumps
	 * to zoom 16 and then animates to the same level over 2000 ms.
	 */
	void fillHostelLocation(float latitude, float longitude) {
		final LatLng HOSTEL = new LatLng(latitude, longitude);

        try {
        	MapsInitializer.initialize(this);
        	 
            map  =    ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            map.getUiSettings().setScrollGesturesEnabled(false);
             
            map.addMarker(new MarkerOptions().position(HOSTEL).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(HOSTEL, 16));
            map.animateCamera(CameraUpdateFactory.zoomTo(16), 2000, null);
             
        } catch(Exception e) {
        	
       }
	}
	
	/**
	 * Runs off the UI thread. The property is set before the UI callback reads it; a failed or
	 * empty answer shows nothing of it.
	 */
	@Background
	void doSomethingInBackground(int propertyId) {
		 // Hides refresh and shows the spinner. On success doSomethingElseOnUiThread undoes both;
		 // on failure the else branch only stops the spinner.
		 utils.showAction(mMenu, R.id.refresh, false);
		 utils.progressBarIndeterminate(this, true);

		try {
			// A RestClientException leaves property as it was, null on the first load, so the else
			// branch runs after the toast.
			property = restClient.getProperty(provider, propertyId, utils.getAppVersion(this));
		} catch (RestClientException e) {
			utils.showToast(this, R.string.restError);
		}
		
		if (property != null) {
			doSomethingElseOnUiThread();
		} else {
			utils.progressBarIndeterminate(this, false);
		}
	}
	
	/**
	 * Wraps the pager at its ends when the user flings horizontally. The thresholds are converted
	 * from dp: 50 minimum distance, 250 maximum vertical drift and 200 minimum velocity. A
	 * right-to-left fling on the last picture jumps to the first, and a left-to-right fling on the
	 * first jumps to the last. The position comes from placeSlideFragment. Any exception, such as
	 * a null property, gives false.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {


	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	            float velocityY) {
	    
	        boolean result = false;
	        int SWIPE_MIN_DISTANCE = (int) Utils.convertDpToPixel(getApplicationContext(), 50);
	        int SWIPE_MAX_OFF_PATH = (int) Utils.convertDpToPixel(getApplicationContext(), 250);
	        int SWIPE_THRESHOLD_VELOCITY = (int) Utils.convertDpToPixel(getApplicationContext(), 200);

	        try {
	            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                return false;
	            // right to left swipe 
	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
	            		&& placeSlideFragment.index == (property.getImages().getAll().length-1)) {
	                pager.setCurrentItem(0);
	                result = true;
	            }
	            else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
	            		&& placeSlideFragment.index == 0) {
	                pager.setCurrentItem(property.getImages().getAll().length-1);
	                result = true;
	            }
	        } catch (Exception e) {
	        }
	        return result;
	    }

	}

	public class PlaceSlidesFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
		
		public PlaceSlidesFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			// Every call overwrites the shared field. The page gets its index plus references to
			// the AQuery and the current property.
			placeSlideFragment = new PlaceSlideFragment();
			placeSlideFragment.index = index;
			placeSlideFragment.aq = aq;
			placeSlideFragment.hostel = property;
			return placeSlideFragment;
		}
    	
		@Override
		public int getCount() {
			// Zero pages when the property has no image list.
			return property.getImages() != null && property.getImages().getAll() != null ? property.getImages().getAll().length : 0;
		}
		
		@Override
		public int getIconResId(int index) {
			// The same icon for every page.
			return R.drawable.menu_selector;
		}
	}
	
	/**
	 * Runs during injection, before the loads started in onCreate. Setting the interceptor list
	 * makes the auth interceptor the only one on the client's template, so every request passes
	 * through it.
	 */
	@AfterInject
	void initAuth() {
		restClient.setRootUrl(WeHostelApplication.getAPI_URL());
		RestTemplate template = restClient.getRestTemplate();
        
        List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
        interceptors.add(authInterceptor);
		template.setInterceptors(interceptors);
	}
	
    @Click
    public void findBed() {
    	
		// Passes on the caller's stay details together with the loaded property.
		Intent intent = new Intent(this, AvailableBedsActivity_.class);
		
		intent.putExtra("hostelId", hostelId);
		intent.putExtra("provider", provider);
		intent.putExtra("dateStart", dateStart);
		intent.putExtra("dateEnd", dateEnd);
		intent.putExtra("numNights", numNights);
		intent.putExtra("property", property);
		
		startActivity(intent);		
    }
    
    @Click
    public void close() {
    	
    	// Prefers the coordinates from the extras, then the loaded property. With neither, the map
    	// screen opens without a location and draws no pin.
    	Intent intent = new Intent(this, HostelMapActivity_.class);
    	
    	if (hostelLatitude != null) { // If coming from intent navigation
    		intent.putExtra("hostelName", hostelName);
    		intent.putExtra("hostelLatitude", hostelLatitude);
    		intent.putExtra("hostelLongitude", hostelLongitude);
    	} else if (property != null) { // If the property was loaded here
    		intent.putExtra("hostelName", property.getName());
    		intent.putExtra("hostelLatitude", property.getLocation().getLatitude()); 
    		intent.putExtra("hostelLongitude", property.getLocation().getLongitude());  	
    	}
    	
		startActivity(intent);    	
    }
	
	@Background
	void doReviewsInBackground(int hostelId) {
		utils.progressBarIndeterminate(this, true);
		try {
			// The UI step is posted only when the request did not throw.
			reviews = restClient.getReviews(provider, hostelId, utils.getAppVersion(this));
			doReviewsOnUiThread();
		} catch (RestClientException e) { // the review count keeps its text
			utils.progressBarIndeterminate(this, false);
		}
	}
	
	@UiThread
	void doReviewsOnUiThread() {
		utils.progressBarIndeterminate(this, false);
		
		// The text changes only when there is at least one review. For 3 reviews, the plural
		// resource is used with quantity 3.
		if (reviews != null) {
			if (reviews.length > 0) {				
				Resources res = getResources();
				String reviewsNum = res.getQuantityString(R.plurals.reviews, reviews.length, reviews.length);
				reviewsText.setText(reviewsNum);
			}
		}

	}	
	
	@Click
	public void barNreviews() {
			// Opens the reviews screen only after both the reviews and the property have loaded.
			if (reviews != null && reviews.length >= 0 && property != null) { 	
				
		    	ReviewsActivity_.intent(this).reviewQty(reviews.length).property(property).start();
			}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getSupportMenuInflater().inflate(R.menu.menu_share, menu);
	    // Kept so the background load can toggle the refresh action.
	    mMenu = menu;
		return true;		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
	    switch(item.getItemId()) {
	    case R.id.share:
	    	// The message is the property's name, then " - From $", the caller's raw price string
	    	// and a share link. If the property has not loaded, nothing is shared, but the item
	    	// still counts as handled.
	    	if (property != null) {
	    		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
	    		sharingIntent.setType("text/plain");
	    	 	String shareLink = "https://lodging.example";
	    		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "TormeRen");
	    		
	    		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, property.getName() + " - From $"+ hostelPrice + " - "+ shareLink);
	    		
	    		String share =  getResources().getString(R.string.v5_share_via);
	    		
	    		startActivity(Intent.createChooser(sharingIntent, share));    		
	    	}
	        result = true;
	        break;

	    default:
	        result = super.onOptionsItemSelected(item);
	    }

	    return result;
	}
}
