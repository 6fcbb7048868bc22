/*
 * Shows one hostel's detail screen. onCreate starts two background fetches, one for the property
 * and one for its reviews, and each hands off to a UI-thread method that fills the views. The
 * property feeds the image slideshow adapter, the facilities table, the price and promo labels,
 * the rating bar and the map. A timer started in onCreate advances the slideshow and is cancelled
 * in onDestroy. Picking dates in the calendar dialog opens the available-beds screen with the
 * hostel id, provider and chosen range. The property field is written by the fetch thread, and the
 * timer, share and reviews handlers check it for null before use.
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
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@EActivity(R.layout.hostel_detail_activity)
public class LinkHostelDetailActivity extends MenuBaseActivity implements CalendarDialogFragment.OnDateSelectedListener {

	@Extra int hostelId;
	@Extra String provider; 
	@RestService RestClient restClient;
	@Bean Utils utils;
	@Pref UserPreferences_ userPreferences;
	@ViewById TextView info;
	@ViewById TextView directions;
	@ViewById TextView conditions;
	@ViewById TextView price;
	@ViewById TextView reviewsText;
	@ViewById TextView bedsFrom;
	@ViewById TableLayout table_facilities;
	@ViewById ProgressBar ratingNew;
	Property property;
	Property propertyFromList;
	Review[] reviews;
	Float hostelLatitude;
	Float hostelLongitude;
	@ViewById TextView findBed;
	AQuery aq;
	@ViewById TextView currency;
	String hostelName;
	String hostelPrice;
	Menu mMenu;
	/**
	 * Each getItem call overwrites this field, so it holds whichever slide page the pager built
	 * last; the gesture listener reads its index. It is kept across configuration changes.
	 */
	@NonConfigurationInstance PlaceSlideFragment placeSlideFragment;
	
	/**
	 * Serves one PlaceSlideFragment per property image, handing each page the shared AQuery and
	 * the loaded property.
	 */
	public class PlaceSlidesFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter { 
		 
	    public PlaceSlidesFragmentAdapter(FragmentManager fm) {
	        super(fm);
	    }
	
	    @Override
	    public Fragment getItem(int index) {
	    	placeSlideFragment = new PlaceSlideFragment();
	        placeSlideFragment.index = index;
	        placeSlideFragment.aq = aq;
	        placeSlideFragment.hostel = property;
	        return placeSlideFragment;
	    }
	    
	    @Override
	    public int getCount() {
	    	// Returns 0 when the property has no image list, so the pager and indicator stay
	    	// empty.
	    	if(property.getImages() != null && property.getImages().getAll() != null )
	        return property.getImages().getAll().length;
	    	else 
	    		return 0;
	    }

		/**
		 * Every indicator position uses the same drawable, whatever the index.
		 */
		@Override
		public int getIconResId(int index) {			
			return R.drawable.menu_selector;
		}
		
	}
	
	@ViewById ViewPager pager;
	PlaceSlidesFragmentAdapter _pagerAdapter;
	private boolean hasDates;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, which happens during
		// super.onCreate in the generated subclass, so this call has to come first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
        userPreferences.lastProvider().put(provider);
        aq = new AQuery(this);
	    // The property and review fetches run independently, so either UI update may happen first.
	    doSomethingInBackground(hostelId);
	    // The first slideshow tick comes after 6250 ms and later ones every 5500 ms. The timer
	    // thread only posts to doTimerOnUiThread, which ignores ticks until images exist.
	    int delay = 6250; 
	    int period = 5500; // advance the slideshow every 5.5 sec.
	    timer = new Timer(); // cancelled in onDestroy

	    timer.scheduleAtFixedRate(new TimerTask() { 
	        public void run() { 
	            doTimerOnUiThread();	         
	        } 
	    }, delay, period);
	    doReviewsInBackground(hostelId);
	}
	
	Timer timer;
	
	@Override
	protected void onDestroy() {
		// Stops the timer thread so it no longer posts slideshow moves to a destroyed activity.
		timer.cancel();
		super.onDestroy();
	}
	
	@AfterViews
	void afterViews(){
		// Price and review fields start hidden but still keep their layout space; they show once
		// the property and its reviews have loaded.
		currency.setVisibility(View.INVISIBLE);
		price.setVisibility(View.INVISIBLE);
		reviewsText.setVisibility(View.INVISIBLE);
		bedsFrom.setVisibility(View.INVISIBLE);
		// Initialize the ActionBar
        if(hostelName != null)
        getSupportActionBar().setTitle(hostelName);
        // The price string is parsed as a float and truncated for display, so "12.9" shows as 12.
        if(hostelPrice != null) 
        	price.setText(String.valueOf(Float.valueOf(hostelPrice).intValue()));
        if(hostelLatitude!= null && hostelLongitude!= null)
        fillHostelLocation(hostelLatitude, hostelLongitude);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_share, menu);
        // Kept so the fetch code can show or hide the refresh action.
        this.mMenu = menu;
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
        // Share still returns true, consuming the tap, when the property has not loaded yet.
        boolean retVal = true;
        switch (item.getItemId()) {
        case R.id.share:
            if (property != null) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareLink  = "https://bunkfinder.example";
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "BunkFinder");
                // hostelPrice here is the converted price written by fillHostelData.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, property.getName() + " - From $" + hostelPrice + " - " + shareLink );
                final String share = getResources().getString(R.string.v5_share_via);
                startActivity(Intent.createChooser(sharingIntent, share));
            }
            break;
        default:
            retVal = super.onOptionsItemSelected(item);
            break;
        }
        return retVal;
    }
	
	@Background
	void doSomethingInBackground(int hostelId) {
		utils.showAction(mMenu, R.id.refresh, false);
		utils.progressBarIndeterminate(this, true);
		// On a REST error a toast is shown and property keeps its prior value, which is null on
		// first load.
		try {
			property = restClient.getProperty(provider, hostelId, utils.getAppVersion(this));
		} catch (RestClientException e) {
			utils.showToast(this, R.string.restError);
		}
		propertyFromList = property; 
		// The views are filled only when a property arrived; otherwise only the spinner is turned
		// off.
		if (property != null)
			doSomethingElseOnUiThread();
		else
			utils.progressBarIndeterminate(this, false);
	}
	
	@Background
	void doReviewsInBackground(int hostelId) {
		utils.progressBarIndeterminate(this, true);
		try {
			// On success the count is shown on the UI thread, which also stops the spinner.
			reviews = restClient.getReviews(provider, hostelId, utils.getAppVersion(this));
			doReviewsOnUiThread();
		} catch (RestClientException e) { // the review count stays hidden
			utils.progressBarIndeterminate(this, false);
		}
	}
	
	@UiThread
	void doSomethingElseOnUiThread() {
		utils.showAction(mMenu, R.id.refresh, true);
		utils.progressBarIndeterminate(this, false);
        // The adapter is created only now because getCount dereferences property.
        _pagerAdapter = new PlaceSlidesFragmentAdapter(getSupportFragmentManager());
        pager.setAdapter(_pagerAdapter);
        fillHostelData();
        fillHostelLocation(property.getLocation().getLatitude(), property.getLocation().getLongitude());
        // Finding a bed is enabled only once the property is loaded, because the dates screen
        // receives it.
        findBed.setEnabled(true); 
        if(!WeHostelApplication.isDebug())
        WeHostelApplication.getMixPanel().track("View Hostel", null);
        
        // Bind the index.
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(pager);
        ((CirclePageIndicator) mIndicator).setSnap(true);
        
	}
	
    PageIndicator mIndicator;


	
	void fillHostelData(){
        // even says whether the next facility starts a new row. With facilities A, B and C: A
        // creates row one and adds it to the table at once, B joins row one, and C creates row two
        // holding only C. Each row enters the table exactly once, when its first cell is added.
        boolean even = true;
        TableRow trow = null;
        // Facilities are laid out two per table row
        for (String currentFacility : property.getFacilities()) {
        	if(even){ 
        	trow = new TableRow(this);
    	    ViewGroup.LayoutParams Params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
    	    trow.setLayoutParams(Params);
    	    even = false;
    	    }
    	    else even = true;
            final View facility = LayoutInflater.from(this).inflate(R.layout.facility_item, null);
            // Zero width with weight 1 splits the row's width evenly among its cells.
            TableRow.LayoutParams tparams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            tparams.gravity = Gravity.CENTER_VERTICAL;
            facility.setLayoutParams(tparams);
            TextView facilityTextView = (TextView) facility.findViewById(android.R.id.text1);
            facilityTextView.setText(currentFacility);
    	    trow.addView(facility);
    	    if(!even)
    	    table_facilities.addView(trow);	
        }
        getSupportActionBar().setTitle(property.getName());
        currency.setText(utils.getCurrencySymbol(this));
        // The lowest price in the chosen currency, as the results list passes it to the detail; a
        // discount below puts its old rate in the label instead.
        hostelPrice = Float.toString(utils.getCurrencyPriceForProperty(this, property));
        // The truncated integer is shown, so 24.75 displays as 24.
        price.setText(String.valueOf(Float.valueOf(hostelPrice).intValue()));
        bedsFrom.setVisibility(View.VISIBLE);
        currency.setVisibility(View.VISIBLE);
        price.setVisibility(View.VISIBLE);
            // For the "Ean" provider with a discount, the regular label shows the previous rate
            // with strike-through, and the promo views show the current rate and a truncated
            // percentage, so 15.7 becomes " -15%".
            if(provider.equals("Ean") && propertyFromList.getPromo() != null && propertyFromList.getPromo().isHas_discount()){
            	 Float previuosPrice = propertyFromList.getPromo().getPrevious_rate();
                 aq.id(R.id.price).text(String.valueOf(previuosPrice.intValue()));
                 Float promoPrice = propertyFromList.getPromo().getCurrent_rate();
                 currency.setPaintFlags(currency.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                 price.setPaintFlags(price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                 aq.id(R.id.promoCurrency).visibility(View.VISIBLE).text(utils.getCurrencySymbol(this));
                 aq.id(R.id.promoPrice).visibility(View.VISIBLE).text(String.valueOf(promoPrice.intValue()));
                 aq.id(R.id.promoText).visibility(View.VISIBLE).text(" -" + String.valueOf(Float.valueOf(propertyFromList.getPromo().getDiscount_percentaje()).intValue()) + "%");
                 aq.id(R.id.promoPercentage).visibility(View.VISIBLE);
            }
        // The average rating is used when both ratings are non-zero. Otherwise the star rating is
        // scaled by 20, so 4 stars animates to 80. Both cases animate from 0 over one second.
        if(property.getRating().getAverage_rating() != 0 && property.getRating().getStar_rating() != 0){
	        ProgressBarAnimation anim = new ProgressBarAnimation(ratingNew, 0, property.getRating().getAverage_rating());
	        anim.setDuration(1000); 
	        ratingNew.startAnimation(anim);
        }
        else{ 
	        ProgressBarAnimation anim = new ProgressBarAnimation(ratingNew, 0, property.getRating().getStar_rating() * 20);
	        anim.setDuration(1000); 
	        ratingNew.startAnimation(anim);
        }
        info.setText(property.getInfo().getDescription());
        directions.setText(property.getInfo().getDirections());
        conditions.setText(property.getInfo().getConditions());
        // The first image URL is saved to preferences; nothing is written when the hostel has no
        // images.
        if(property.getImages() != null && property.getImages().getAll() != null && property.getImages().getAll().length > 0 )
        userPreferences.pictureURLfromLastHostelVisited().put( property.getImages().getAll()[0].getUrl());
	}
	
	void fillHostelLocation(float latitude, float longitude){
		LatLng HOSTEL = new LatLng(latitude, longitude);
		// Any exception during map setup is swallowed, leaving the map without a marker or camera
		// move.
		try{
		MapsInitializer.initialize(this);
		map =  ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
				.getMap();
		// Scroll gestures are off, so the map stays centered on the pin. The camera jumps to zoom
		// 16 and then animates to that same zoom over 2000 ms.
		map.getUiSettings().setScrollGesturesEnabled(false);
		map.addMarker(new MarkerOptions().position(HOSTEL).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)));
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(HOSTEL, 16));
		map.animateCamera(CameraUpdateFactory.zoomTo(16), 2000, null);
		}
		catch(Exception e){} 
	}
	
	
    GoogleMap map;

	@UiThread
	void doTimerOnUiThread(){
		// Nothing to cycle until the property and its images are loaded
		if(property == null || property.getImages() == null || property.getImages().getAll() == null)
		return;
		// Advances one slide per tick and wraps from the last back to the first, so with 3 images
		// it shows 0, 1, 2, 0.
		if(pager.getCurrentItem() == property.getImages().getAll().length - 1)
		pager.setCurrentItem(0, true);
		else 
		pager.setCurrentItem(pager.getCurrentItem() + 1, true);	
	}
	
	@UiThread
	void doReviewsOnUiThread() {
		utils.progressBarIndeterminate(this, false);
		// The review label becomes visible even with zero reviews; it then keeps its layout text.
		reviewsText.setVisibility(View.VISIBLE);
		if(reviews != null && reviews.length > 0 ){
	        Resources res = getResources();
	    // The count both picks the plural form and fills the format argument, giving, say, the
	    // "one" or "other" wording.
	    String reviewsNum = res.getQuantityString(R.plurals.reviews, reviews.length, reviews.length);
 	    reviewsText.setText(reviewsNum);
		}
	}
	
	@Click void pager(){ 
	}
	
	String dateStart;
	String dateEnd;
	String numNights;
	
	
	@Override
	public void onDateSelected(List<Date> selectedDates) {
	    // Selected days are formatted as yyyy-MM-dd. One day gives a one-night stay ending 24
	    // hours later. Four selected days give 3 nights, from the first to the last day. An empty
	    // list leaves the previous values, null at first, and the screen still opens.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		if(selectedDates.size() == 1){
    		Date selectedAddDay = new Date(selectedDates.get(0).getTime() + TimeUnit.DAYS.toMillis(1));
    		numNights = "1";
    		dateStart  = sdf.format(selectedDates.get(0));
    		dateEnd = sdf.format(selectedAddDay);
    	} else if (selectedDates.size() > 1){
    	      numNights = String.valueOf(selectedDates.size() - 1); 
    	      dateStart = sdf.format(selectedDates.get(0));
			  dateEnd = sdf.format(selectedDates.get(selectedDates.size() - 1));
    	}
    	// The beds screen gets the id, provider, range and night count as strings, plus the whole
    	// property.
    	Intent intent = new Intent(this, AvailableBedsActivity_.class);
    	intent.putExtra("hostelId", hostelId);
		intent.putExtra("provider", provider); 
		intent.putExtra("dateStart", dateStart);
		intent.putExtra("dateEnd", dateEnd);
		intent.putExtra("numNights", numNights);
		intent.putExtra("property", property);
    	startActivity(intent);
    	if(!WeHostelApplication.isDebug())
        WeHostelApplication.getMixPanel().track("Enter Destination", null);
	}
	
	    @Click public void findBed(){
        // The dialog reports the chosen days back through this activity's onDateSelected.
        CalendarDialogFragment dialogFragment = CalendarDialogFragment.newInstance(getString(R.string.v6_select_checkin), this);
        dialogFragment.show(getSupportFragmentManager(),"dialog");
	}
		
	    @Click public void barNreviews(){ 
	    	// Reviews open only when both the reviews and the property have loaded.
	    	if(reviews != null && reviews.length >= 0 && property != null ){
			ReviewsActivity_.intent(this).reviewQty(reviews.length).property(property).start();
			}
	    }
	    
		/**
		 * Makes the slideshow wrap at its ends on a horizontal fling. The distance, off-path and
		 * velocity limits are 50, 250 and 200 dp, converted to pixels. A fling that drifts more
		 * than 250 dp vertically is ignored. A leftward fling on the last page jumps to the first,
		 * and a rightward fling on the first page jumps to the last. Any exception, such as no
		 * fragment or images yet, yields false.
		 */
		class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		    @Override
		    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		        boolean result = false;
		        final int SWIPE_MIN_DISTANCE = (int) Utils.convertDpToPixel(getApplicationContext(),50);
		        final int SWIPE_MAX_OFF_PATH = (int) Utils.convertDpToPixel(getApplicationContext(), 250);
		        final int SWIPE_THRESHOLD_VELOCITY = (int) Utils.convertDpToPixel(getApplicationContext(),200);
		        try {
		            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
		                return result;
		            // right to left swipe on the last slide wraps to the first
		            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && placeSlideFragment.index == property.getImages().getAll().length - 1) {
		            	pager.setCurrentItem(0);
		                result = true;
		            }
		            else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && placeSlideFragment.index == 0) {
		            	pager.setCurrentItem(property.getImages().getAll().length - 1);
		                result = true;
		            }
		        } catch (Exception e) {
		        }
		        return result;
		    }
		}
		
		/**
		 * AndroidAnnotations runs this after injecting restClient and authInterceptor, before the
		 * fetches started in onCreate. It sets the API root and replaces the template's
		 * interceptor list with the single auth interceptor.
		 */
		@AfterInject
		void initAuth() {
			restClient.setRootUrl(WeHostelApplication.getAPI_URL());
			RestTemplate template = restClient.getRestTemplate();
			List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
			interceptors.add(authInterceptor);
			template.setInterceptors(interceptors);
		}
	
		@Bean MyAuthInterceptor authInterceptor;
	    
	
}
