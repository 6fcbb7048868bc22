/*
 * Runs the app's home screen: a two-tab pager kept in step with the action bar tabs, plus start-up
 * work. In onCreate a link URI is routed by its host to a config method that packs the query into
 * initData. configureViewPager later hands initData to the pager adapter, so link parsing must
 * finish before configureViewPager runs. The same creation pass handles first-run tracking and the
 * tutorial, push registration with the backend, tracker setup, and a background force-update check
 * that can raise a dialog that back does not close. Links that reach a running instance go through
 * onNewIntent instead, which can open a hostel directly.
 */
package com.tormeren.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.mobileapptracker.MobileAppTracker;
import com.tormeren.app.adapter.ViewPagerAdapter;
import com.tormeren.app.domain.ForceUpdate;
import com.tormeren.app.rest.MyAuthInterceptor;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.utils.StringUtils;
import com.tormeren.app.utils.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Activity whose layout holds the pager. It implements the pager, tab and calendar callbacks, so
 * this one object keeps pages, tabs and date picks in step.
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends MenuBaseActivity implements ViewPager.OnPageChangeListener, TabListener, CalendarDialogFragment.OnDateSelectedListener {
    
	// #################################################################################
	// #### ViewPager Component ########################################################
	// #################################################################################
	
	@ViewById
    ViewPager pager;
	
	/**
	 * Page to show first, taken from the launching intent's extra. It stays -1 when the intent
	 * carries no such extra; configureViewPager and onNewIntent both use it.
	 */
	@Extra
	int tabPos = -1;
	
	// #################################################################################
	// ### General Attributes definition ###############################################
	// #################################################################################
    
	private static final String TAG = "TormeRen App - MainActivity";
    /**
     * Request interceptor that initAuth installs on the REST client's template, so calls made
     * through restClient pass through it.
     */
    @Bean
	MyAuthInterceptor authInterceptor;
    @RestService
    RestClient restClient;
    /**
     * Generated preference accessor holding the first-run flag, the push id and the app version
     * code it was saved under, the install origin and the user token.
     */
    @Pref
    UserPreferences_ userPreferences;
    /**
     * City id that onDateSelected passes to the map screen as the "city" extra.
     */
    int selectedCity;
    @Bean
    Utils utils;

    static boolean dirty = false;
    private boolean deep = false;
	/**
	 * Created in onCreate and used in onStart, which relies on the lifecycle running onCreate
	 * first.
	 */
	public MobileAppTracker mobileAppTracker = null;
	/**
	 * Start-up arguments for the pager's fragments, built from a link's query by one of the config
	 * methods and read in configureViewPager. It is null when no link filled it, and a config
	 * method that builds a bundle replaces any earlier one.
	 */
	private Bundle initData = null;
	
	// #################################################################################
	// #### Google Cloud Messaging Component ###########################################
	// #################################################################################

	private GoogleCloudMessaging gcm;
	/**
	 * Push registration id, read from preferences in onCreate or set by registerInBackground. An
	 * empty string means a new registration is needed.
	 */
	private String regId;
	private AtomicInteger msgId = new AtomicInteger();

	// #################################################################################
	// #### Google Analytics ##########################################################
	// #################################################################################
    private static final String GA_PROPERTY_ID = "UA-XXXX-Y";
	/**
	 * Query key whose presence makes getReferrerMapFromUri parse the whole URI for campaign fields
	 * instead of using its authority.
	 */
	private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";
	
	/**
	 * Link hosts that navigateTo matches. The host is lower-cased before comparing, so these must
	 * stay lower case to match.
	 */
	private static final String INITIAL_VIEW = "initialview"; 
	private static final String CITY_VIEW = "cityview"; 
	private static final String HOT_TRIP_VIEW = "hottripsview"; 
	private static final String HOSTEL_VIEW = "hostelview";	
	
	/**
	 * Screen name that onStart sets on the tracker under the "&cd" field.
	 */
	private static final String SCREEN_LABEL = "Home Screen";
	
    Tracker mTracker;
    
	// #################################################################################
	// #### Android App Code ###########################################################
	// #################################################################################
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		// Window features must be requested before content is set, which is why they come before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		Log.i(TAG, "OnCreate Called...");
		super.onCreate(savedInstanceState);
		
		// Data URI of the launching intent. When present, its query is parsed into initData here,
		// ahead of the pager setup.
		Uri intentUri = getIntent().getData();		
		if (intentUri != null) {

			Log.i(TAG, "Uri: " + intentUri.toString());
			Log.i(TAG, "Host: " + intentUri.getHost());
			Log.i(TAG, "QueryString: " + intentUri.getQuery());

			navigateTo(intentUri);
		}
		
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        
        mTracker = analytics.getTracker(GA_PROPERTY_ID);

        // #############################################################################
        // ### Tracking Install on Home View of TormeRen ##############################
		// #############################################################################
        
        if (userPreferences.firstRun().get()) {
            
            // Release builds only: record the install and open the marketing check page in a
            // browser. Debug runs skip both but still show the tutorial.
            if (!WeHostelApplication.isDebug()) {
	        	// logs the event with MixPanel
	            WeHostelApplication.getMixPanel().track("app-install", null);

	            String checkInstallUrl = this.getResources().getString(R.string.url_tormeren_marketing_check);
 	            Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(checkInstallUrl));
 	            startActivity(openBrowser);
            }
            
            startActivity(new Intent(this, TutorialActivity.class));
            // Cleared after the tutorial is launched, so this block runs once per install unless
            // preferences are wiped.
            userPreferences.firstRun().put(false);
        }

        // #############################################################################
        // ### Registering on GCM server ###############################################
		// #############################################################################
        
        /*
         * Check Google's Play Support
         */
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regId = this.getRegistrationId(this);

            // An empty id means none was stored, or it was stored under another version code;
            // either way a fresh registration starts. Otherwise the stored id is sent to the
            // backend again.
            if (regId.isEmpty()) {
                registerInBackground();
            } else {
                UpdateRegistrationIdInBackend(regId);
            }
        }

		// #############################################################################
        // ### User Settings Defaults ##################################################
		// #############################################################################

        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

		// #############################################################################
	 	// ### MAT - Mobile App Tracker ################################################
		// #############################################################################

        mobileAppTracker = new MobileAppTracker(this, 
        		WeHostelApplication.getMAT_ADVERTISER_ID(), 
        		WeHostelApplication.getMAT_CONVERSION_KEY());
        
        // Setting Debug Flags For MAT 
        if (WeHostelApplication.isDebug()) {
        	// Debug builds only: both flags are set before trackInstall below, so that call runs
        	// with them.
        	mobileAppTracker.setAllowDuplicates(true);
    		mobileAppTracker.setDebugMode(true);
        }
        
        mobileAppTracker.trackInstall();
        
        // Logging the open app event for each time the app is launched.
        if (!WeHostelApplication.isDebug()) {    
        	WeHostelApplication.getMixPanel().track("Open App", null);
        }
       
		// Any exception from this call is swallowed, so a failure here cannot abort onCreate.
		try {
			pager.setCurrentItem(tabPos);
		}
		catch (Exception e) { }
		        
		// Runs on a background thread. The dialog follows only when the server reports a forced
		// update.
		doForceUpdateInBackground();
    }
	
	/**
	 * Chooses a handler by the link's lower-cased host, and each of the four known hosts fills
	 * initData from the query. A host that matches none of the four does nothing. With no host,
	 * release builds store the origin and, when a track key exists, send every query pair to
	 * MixPanel.
	 */
	private void navigateTo(Uri intentUri) {
		Log.i(TAG, "Must Navigate To...");

		String host = intentUri.getHost();
		String action = host != null ? host.toLowerCase() : null;
		String queryString = intentUri.getQuery();

		if (action != null && !action.isEmpty()) {
			
			if (action.equals(INITIAL_VIEW)) {
				Log.i(TAG, "...Initial View with Here and Tonight pressed!");
				configMainActivity(queryString);				
			}
			else if (action.equals(CITY_VIEW)) {
				Log.i(TAG, "...Hostels Map Activity with info!");
				configCityView(queryString);
			}
			else if (action.equals(HOT_TRIP_VIEW)) {
				Log.i(TAG, "...Hot Trips view with info!");
				configHotTripsView(queryString);
			}
			else if (action.equals(HOSTEL_VIEW)) {
				Log.i(TAG, "...Hostels/Hotel Details!");
				configHostelView(queryString);
			}
		}
		else if (intentUri != null 
				&& !WeHostelApplication.isDebug()) {

			String queryParms = intentUri.getQuery();
			
	        if (queryParms != null && queryParms.length() > 0) {

		        // Example: if getQueryMap yields origin=ads and track=1, "ads" becomes the install
		        // origin and both pairs go out as event properties.
		        Map<String, String> params = StringUtils.getQueryMap(queryParms);
	
		        Set<String> keys = params.keySet();
	
		        if (params.containsKey("origin")) {
		        	String referrerName = params.get("origin");
		        	userPreferences.installOrigin().put(referrerName);
		        }
	
		    	// ### Install Tracking #########################################
		        
		        if (params.containsKey("track")) {

		        	JSONObject copy = new JSONObject();

		    		try {
		    			for (String key : keys) {
		    				copy.put(key, params.get(key));
		    			}
		    		}
		    		catch (Exception ex) {
		    			ex.printStackTrace();
		    		}
		    		finally {
		    			// The event is sent in finally, so it still goes out if copying a pair
		    			// fails part way, carrying whatever pairs were copied.
		    			WeHostelApplication.getMixPanel().track("New Install Tracked", copy);    	        	
		    		}
		        }
	        }
		}
	}

	/**
	 * Any non-empty query leaves a bundle marked HOT_TRIP, even with no known keys. origin is
	 * stored in every build, while the track event is sent only in release builds.
	 */
	private void configHotTripsView(String queryString) {
		if (queryString != null && !queryString.isEmpty()) {
			Log.i(TAG, "Hot Trips View - Reading params...");
			
			// initialize the data to be sent on rotation
			initData = new Bundle();
			initData.putString("HOT_TRIP", "hotTrip");
						
			Map<String, String> params = StringUtils.getQueryMap(queryString);
	        
	        if (params.containsKey("origin")) {        	
	    		Log.i(TAG, "Hot Trips View - 'origin' param found");
	        	String referrerName = params.get("origin");
	        	
	        	userPreferences.installOrigin().put(referrerName);
	        }

	    	// ### Install Tracking #########################################
	        
	        if (params.containsKey("track")) {
	    		Log.i(TAG, "Hot Trips View - 'track' param found");

	        	Set<String> keys = params.keySet();
	        	JSONObject copy = new JSONObject();

	    		try {
	    			for (String key : keys) {
	    				copy.put(key, params.get(key));
	    			}
	    		}
	    		catch (Exception ex) {
	    			ex.printStackTrace();
	    		}
	    		finally {
	    			if (!WeHostelApplication.isDebug()) WeHostelApplication.getMixPanel().track("New Install Tracked", copy);
	    		}
	        }
		}
	}

	/**
	 * Fills initData with PROPERTY_ID and PROVIDER. A non-empty query without property_id, or with
	 * one that fails to parse, still replaces initData with an empty bundle.
	 */
	private void configHostelView(String queryString) {
		if (queryString != null && !queryString.isEmpty()) {
			Log.i(TAG, "Config Hostel View - Reading params...");
			
			// initialize the data to be sent on rotation
			initData = new Bundle();
			
			Map<String, String> params = StringUtils.getQueryMap(queryString);
			
	        if (params.containsKey("property_id")) {

        		Log.i(TAG, "Config Hostel View - 'property_id' param found");

	        	// property_id must parse as an int, or the link opens no hostel. provider may be
	        	// absent, which stores null.
	        	try {
		        	int property_id = Integer.parseInt(params.get("property_id"));
		        	String provider = params.get("provider");
		        	
	        		initData.putInt("PROPERTY_ID", property_id);
		        	initData.putString("PROVIDER", provider);
	        	}
	        	catch (NumberFormatException e) {
	        		Log.i(TAG, "Config Hostel View - 'property_id' is not a number");
	        	}
	        }
		}
	}
	
	/**
	 * Only hereandtonight=1 creates a bundle, holding HERE=true. Any other value leaves initData
	 * as it was, which is null if nothing set it before.
	 */
	private void configMainActivity(String queryString) {
		if (queryString != null && !queryString.isEmpty()) {
			Log.i(TAG, "Config Initial View - Reading params...");
						
			Map<String, String> params = StringUtils.getQueryMap(queryString);
			
	        if (params.containsKey("hereandtonight")) {

	        	Log.i(TAG, "Config Initial View - 'hereandtonight' param found");

	        	if (params.get("hereandtonight").equals("1")) {
	        		
		        	Log.i(TAG, "Config Initial View - initializing Bundle...");

		        	// initialize the data to be sent on rotation
					initData = new Bundle();
					initData.putBoolean("HERE", true);
	        	}
	        }
		}
	}
	
	/**
	 * Builds initData for the city screen: CITY_ID and CITY_NAME, then START_DATE and END_DATE as
	 * epoch milliseconds. Each part is optional and failures are logged and skipped, so the bundle
	 * may hold any subset of these entries, even none.
	 */
	private void configCityView(String queryString) {
		if (queryString != null && !queryString.isEmpty()) {

			initData = new Bundle();

			Log.i(TAG, "Config City View - Reading params...");
						
			Map<String, String> params = StringUtils.getQueryMap(queryString);
			
	        // The city is set only when both id and name are present and city_id parses as an
	        // int.
	        if (params.containsKey("city_id")
	        		&& params.containsKey("city_name")) {
	    		Log.i(TAG, "Config City View - 'city_id' and 'city_name' params found");

	    		try {
		        	int city_id = Integer.parseInt(params.get("city_id"));	        	
		    		initData.putInt("CITY_ID", city_id);
		
		        	String city_name = params.get("city_name");
		    		initData.putString("CITY_NAME", city_name);
	    		}
	    		catch (NumberFormatException e) {
	    			Log.i(TAG, "Config City View - 'city_id' is not a number");
	    		}
	        }
	        
	        if (params.containsKey("date_start")) {
	    		Log.i(TAG, "Config City View - 'date_start' params found");

	        	String date_start = params.get("date_start");
	        	
	        	// Parses to midnight in the device's default time zone. The format is lenient by
	        	// default, so an out-of-range month such as 13 rolls into the next year instead of
	        	// failing.
	        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	        	try {
	        		Date date = sdf.parse(date_start);
	        		initData.putLong("START_DATE", date.getTime());
	        	}
	        	catch (ParseException e) {
					e.printStackTrace();
				}
	        }
	        
	        if (params.containsKey("date_end")) {
	    		Log.i(TAG, "Config City View - 'date_start' params found");

	        	String date_end = params.get("date_end");

	        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	        	try {
	        		Date date = sdf.parse(date_end);
	        		initData.putLong("END_DATE", date.getTime());
	        	}
	        	catch (ParseException e) {
					e.printStackTrace();
				}
	        }	        
		}
	}

	/**
	 * Returns the stored push id, or "" when none is stored or when it was saved under a different
	 * app version code. An empty result makes onCreate register again.
	 */
	private String getRegistrationId(Context context) {
        String registrationId = userPreferences.GCM_Registration_Id().getOr("");

        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, the stored registration id is discarded
        int registeredVersion = userPreferences.GCM_Registered_WH_App_Version().getOr(0);
        int currentVersion = utils.getAppVersionCode(this);

        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

	/**
	 * Runs on a background thread because the register call blocks. The id is posted to the
	 * backend before it is saved. If that post throws, the id and version are not stored, so the
	 * next onCreate registers again.
	 */
	@Background
	public void registerInBackground() {

        utils.progressBarIndeterminate(MainActivity.this, true);

        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(this);
            }

            regId = gcm.register(WeHostelApplication.getGCM_SenderId());
            
            Log.i(TAG, "Device registered");

            sendRegistrationIdToBackend(regId);

            // stores the registration ID
            userPreferences.GCM_Registration_Id().put(regId);

            // stores a copy of the app's version code in the app's preferences
            int tormeRenAppVersionCode = utils.getAppVersionCode(this);
            // Saved together with the id so getRegistrationId can later reject an id made under
            // another version code.
            userPreferences.GCM_Registered_WH_App_Version().put(tormeRenAppVersionCode);

        }
        catch (IOException ex) {
            Log.e(TAG, "Device not registered!");
            Log.e(TAG, "Exception details: " + ex.getMessage());
        }
        finally {
            utils.progressBarIndeterminate(MainActivity.this, false);
        }
    }

	/**
	 * Background wrapper that keeps the network post off the main thread. onCreate uses it to
	 * resend an id already stored.
	 */
	@Background
	public void UpdateRegistrationIdInBackend(String registrationId) {
        sendRegistrationIdToBackend(registrationId);
    }

    /**
     * Posts token, platform and user token as form fields, and user_id is an empty string when no
     * user token is stored. It performs network I/O, and both callers run it on a background
     * thread.
     */
    private void sendRegistrationIdToBackend(String registrationId) {

    	Log.i(TAG, "Preparing post params...");

        MultiValueMap<String, String> postParams = new LinkedMultiValueMap<String, String>();
        postParams.add("token", registrationId);
        postParams.add("platform", "Android");
        postParams.add("user_id", userPreferences.user_token().getOr(""));

    	Log.i(TAG, "posting params to server api...");
        
        restClient.RegisterDeviceToken(postParams);
    }

	@Override
	protected void onStart() {
		Log.i(TAG, "OnStart Called...");
	    super.onStart();
	  
	    // Sets the screen name on the tracker, so later hits from it carry this label.
	    mTracker.set("&cd", MainActivity.SCREEN_LABEL);
	    
	    // getCallingPackage is non-null only when this activity was started for a result;
	    // otherwise the referrer passed is null.
	    mobileAppTracker.setEventReferrer(this.getCallingPackage());
        mobileAppTracker.trackAction("Open");
	}

	@Override
	protected void onStop() {
		super.onStop();

	    // Stops the session, containing any Google Analytics Android Library activity on activity stop.
	    EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Handles an intent delivered to the running instance. It may switch page from a tabPos extra
	 * and open a hostel from an h query parameter. It also repeats the install tracking from
	 * navigateTo's no-host branch.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "OnNewItent Called...");
		super.onNewIntent(intent);

        // applies the tab position passed in the extras (if there's one set)
    	try {
    		// getExtras() is null for an intent without extras. The catch below absorbs the
    		// resulting exception, so such intents just skip the page switch.
    		if (intent.getExtras().containsKey("tabPos")) {
    			
    			tabPos = intent.getExtras().getInt("tabPos");
    			pager.setCurrentItem(tabPos);
    			tabPos = 0;

    			intent.getExtras().remove("tabPos");
    		}
    	}
    	catch (Exception ex) { }

    	// The link comes with the new intent (getIntent() still returns the launching one). The
    	// deep flag limits the hostel jump to once per activity instance.
    	Uri targetUrl = intent.getData();
		if (targetUrl != null && !deep) {
			deep = true;
			Log.i("DEEP LINK", "Incoming deep link: " + targetUrl);
			
			// extract params from URL...
			String h = targetUrl.getQueryParameter("h");
			if (h != null) {
				// The h parameter must be an integer hostel id; any other value opens nothing.
				try {
					int hostelId = Integer.parseInt(h);
					// Opens the detail screen for the parsed id; for example, h=42 opens hostel
					// 42.
					HostelDetailActivity_.intent(this).hostelId(hostelId).start();
					Log.i("DEEP LINK", "Matched URL: " + targetUrl.toString());
				}
				catch (NumberFormatException e) {
					Log.i("DEEP LINK", "Not a hostel id: " + h);
				}
			}
		}
		
		// ### Install Tracking ####################################################
		
		Uri intentUri = intent.getData();
        // Unlike navigateTo, this runs for every link in release builds, with or without a host,
        // so a link carrying origin and track is recorded each time it arrives.
        if (intentUri != null 
        		&& !WeHostelApplication.isDebug()) {

        	String queryString = intentUri.getQuery();

            if (queryString != null && queryString.length() > 0) {

	        	Map<String, String> params = StringUtils.getQueryMap(queryString);
	
		        Set<String> keys = params.keySet();
	        	
		        if (params.containsKey("origin")) {
		        	String referrerName = params.get("origin");
		        	userPreferences.installOrigin().put(referrerName);		        	
		        }
		        
		        if (params.containsKey("track")) {

		        	JSONObject copy = new JSONObject();

		    		try {
		    			for (String key : keys) {
		    				copy.put(key, params.get(key));
		    			}
		    		}
		    		catch (Exception ex) {
		    			ex.printStackTrace();
		    		}
		    		finally {
		    			// Sent from finally, as in navigateTo, so a failed copy still reports the
		    			// pairs copied so far.
		    			WeHostelApplication.getMixPanel().track("New Install Tracked", copy);    	        	
		    		}
		        }
            }
        }
	}

	/**
	 * The pager is configured before the tabs, so tab callbacks that call pager.setCurrentItem
	 * find it already set up.
	 */
	@AfterViews
    void afterViews() {
        configureViewPager();
        configureActionBar();
    }
	
	/**
	 * Sends the app version in both arguments of the force-update call. The returned flag alone
	 * decides whether doForceUpdateOnUiThread shows the dialog.
	 */
	@Background
    void doForceUpdateInBackground() {

		ForceUpdate update = restClient.forceUpdate(utils.getAppVersion(this), utils.getAppVersion(this));
	    
	    if (update.getForce_update()) {
	    	doForceUpdateOnUiThread();
	    }
    }
	
	/**
	 * Runs on the main thread, where dialogs must be built. The OK button opens the store listing
	 * but does not dismiss the dialog. The key listener consumes every key, back included, so back
	 * does not close it.
	 */
	@UiThread
	void doForceUpdateOnUiThread() {
        
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("You need to update the app.!");
        builder.setMessage("Please update the app. to the lastest version to enjoy it :)");

        View updateView = getLayoutInflater().inflate(R.layout.update_app_alert, null);
		builder.setView(updateView);
		
		final AlertDialog updateDialog = builder.create();

	    Button ok = (Button) updateView.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// A market: URI with this package's id, so the store app opens on this app's
				// listing.
				Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
    		    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW).setData(marketUri);

    		    startActivity(myAppLinkToMarket);
			}
		});
		
		updateDialog.show();

		updateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                    KeyEvent event) {
                return true; // this will disable the back button
            }
        });
	}

    /**
     * Runs after injection and before onCreate's body. It points the client at the configured API
     * root and replaces the template's interceptor list with authInterceptor alone.
     */
    @AfterInject
    void initAuth() {
        restClient.setRootUrl(WeHostelApplication.getAPI_URL());

        RestTemplate template = restClient.getRestTemplate();
        List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
        interceptors.add(authInterceptor);
        template.setInterceptors(interceptors);
    }

    /**
     * Returns true so the menu built by the superclass is shown.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
	    
        return true;
    }
	
	/**
	 * Settings opens the settings screen and counts as handled. Every other item goes to the
	 * superclass, whose answer is returned.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_settings:
            	Intent i = new Intent(this, UserSettingsActivity.class);
            	startActivity(i);
                return true;

            default:
                result = super.onOptionsItemSelected(item);
        };

        return result;
    }

	/**
	 * Builds the adapter with initData, so link arguments must be in place before this runs; a
	 * null initData is passed on as it is. tabPos is applied with a smooth scroll only when the
	 * adapter has pages.
	 */
	private void configureViewPager() {

		FragmentManager fm = getSupportFragmentManager();
		ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(fm, this.initData);

		// The first argument, true, makes ViewPager draw pages in reverse order.
		pager.setPageTransformer(true, new ZoomOutPageTransformer());
			
	    pager.setAdapter(viewPagerAdapter);
	    pager.setOnPageChangeListener(this);
	    
	    if (pager.getAdapter() != null && pager.getAdapter().getCount() > 0) {
	    	pager.setCurrentItem(this.tabPos, true); 
	    }
	}
	
	/**
	 * Position runs from -1 (one page to the left) through 0 (centred) to 1 (one page to the
	 * right). Pages moving left slide normally, while pages on the right stay put, fade and
	 * shrink. For example, at 0.5 the alpha is 0.5, the shift is minus half the width and the
	 * scale is 0.75 + 0.25 * 0.5 = 0.875.
	 */
	public class DepthPageTransformer implements ViewPager.PageTransformer {
	    private static final float MIN_SCALE = 0.75f;

	    @Override
	    public void transformPage(View view, float position) {
	        int pageWidth = view.getWidth();

	        if (position < -1) { // [-Infinity,-1)
	            // This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 0) { // [-1,0]
	            // Use the default slide transition when moving to the left page
				view.setAlpha(1);
				view.setTranslationX(0);
				view.setScaleX(1);
				view.setScaleY(1);

			} else if (position <= 1) { // (0,1]
	            // Fade the page out.
				view.setAlpha(1 - position);

				// Counteract the default slide transition
				view.setTranslationX(pageWidth * -position);

				// Scale the page down (between MIN_SCALE and 1)
				float scaleFactor = MIN_SCALE
	                    + (1 - MIN_SCALE) * (1 - Math.abs(position));
	            view.setScaleX(scaleFactor);
	            view.setScaleY(scaleFactor);

	        } else { // (1,+Infinity]
	            // This page is way off-screen to the right.
				view.setAlpha(0);
	        }
	    }
	}
	
	/**
	 * Both neighbours shrink to no less than 0.85 and fade to no less than 0.5 as they leave the
	 * centre. For example, at position 0.1 the scale is max(0.85, 0.9) = 0.9 and the alpha is 0.5
	 * + 0.05 / 0.15 * 0.5 ≈ 0.667. From |position| 0.15 outward both values stay at their minimum.
	 */
	public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
	    private static final float MIN_SCALE = 0.85f;
	    private static final float MIN_ALPHA = 0.5f;

	    @Override
	    public void transformPage(View view, float position) {
	        int pageWidth = view.getWidth();
	        int pageHeight = view.getHeight();

	        if (position < -1) { // [-Infinity,-1)
	            // This page is way off-screen to the left.
	            view.setAlpha(0);

	        } else if (position <= 1) { // [-1,1]
	        	
	            // Modify the default slide transition to shrink the page as well
	            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
	            // The margins are half the height and width lost to scaling. Shifting by the
	            // horizontal margin minus half the vertical one pulls the smaller page toward the
	            // centre. For example, a 1000x800 page at scale 0.9 has a horizontal margin of 50
	            // and a vertical one of 40, so a left page moves right by 50 - 20 = 30.
	            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
	            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
	            if (position < 0) {
	                view.setTranslationX(horzMargin - vertMargin / 2);
	            } else {
	                view.setTranslationX(-horzMargin + vertMargin / 2);
	            }

	            // Scale the page down (between MIN_SCALE and 1)
	            view.setScaleX(scaleFactor);
	            view.setScaleY(scaleFactor);

	            // Fade the page relative to its size.
	            view.setAlpha(MIN_ALPHA +
	                    (scaleFactor - MIN_SCALE) /
	                    (1 - MIN_SCALE) * (1 - MIN_ALPHA));

	        } else { // (1,+Infinity]
	            // This page is way off-screen to the right.
	            view.setAlpha(0);
	        }
	    }
	}

	/**
	 * Keeps the action bar tab in step with swipes. Any exception, such as a page with no matching
	 * tab, is ignored.
	 */
	@Override
	public void onPageSelected(int position) {
		try {
	        Tab tab = getSupportActionBar().getTabAt(position);
	        getSupportActionBar().selectTab(tab);
		}
		catch (Exception e) { }
	}
	
	/**
	 * Builds the two tabs from scratch, hot then find. Through onTabSelected, tab index i selects
	 * pager page i.
	 */
	private void configureActionBar() {
			
	    //Configuring ActionBar
	    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	    // Removing the old tabs first keeps a repeated call from adding duplicates.
	    getSupportActionBar().removeAllTabs();
	    
	    Tab hot = getSupportActionBar().newTab();
	    hot.setIcon(R.drawable.ic_tab_hot);
	    hot.setText(R.string.tab_hot);
	    hot.setTabListener(this);
	    getSupportActionBar().addTab(hot);

	    Tab find = getSupportActionBar().newTab();
	    find.setIcon(R.drawable.ic_tab_find);
	    find.setText(R.string.tab_find);
	    find.setTabListener(this);
	    getSupportActionBar().addTab(find);
	    
	}
	
	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
	    int pos = tab.getPosition();
	    pager.setCurrentItem(pos);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
		
	}

	/**
	 * Turns calendar picks into an intent for the map screen. A single date becomes a one-night
	 * stay by adding the following day. With two or more, the first and last entries give the
	 * range and numNights is the count minus one; for example, three dates give "2". An empty list
	 * opens nothing.
	 */
	@Override
	public void onDateSelected(List<Date> dates) {
		try {
			
			Intent intent = new Intent(this, HostelsMapActivity_.class);
			
	    	if (dates.size() == 1) {
	    		
	    		Date dateStart = dates.get(0);
	    		// Adds 86,400,000 ms (24 hours); the int product fits without overflow. Across a
	    		// daylight-saving change the result lands an hour off midnight.
	    		Date datePlusOne = new Date(dateStart.getTime() + (1000 * 60 * 60 * 24)); // adds a day to the start date
	    		// This changes the caller's list. If that list is unmodifiable, the add throws,
	    		// the catch logs it and no screen opens.
	    		dates.add(datePlusOne);
	    	}
	    	
			if (dates.size() > 1) {
				
				// Locale.US keeps the digits ASCII whatever the device locale.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			    intent.putExtra("dateStart", sdf.format(dates.get(0)));
			    intent.putExtra("dateEnd", sdf.format(dates.get(dates.size() - 1)));
				
				intent.putExtra("city", selectedCity);
			    intent.putExtra("numNights", String.valueOf(dates.size() - 1));
			    
			    startActivity(intent);
			}
		}
	    catch (Exception ex) {
	        Log.d("EVENT_DETAILS", "There is no data on the event");
	    }
	}

	/**
	 * Builds Analytics campaign fields from a URI. With utm_source the library parses the URI's
	 * campaign parameters; otherwise a URI with an authority is tagged as a referral from that
	 * host. A null URI gives an empty map, and any other URI also sends an install event in
	 * release builds.
	 */
	Map<String, String> getReferrerMapFromUri(Uri uri) {
	    MapBuilder paramMap = new MapBuilder();

	    if (uri == null) {
	    	return paramMap.build();
	    }
	    
	    // If no source parameter, set authority to source and medium to "referral".
	    if (uri.getQueryParameter(CAMPAIGN_SOURCE_PARAM) != null) {
	    	paramMap.setCampaignParamsFromUrl(uri.toString());
	    } else if (uri.getAuthority() != null) {
			paramMap.set("&cm", "referral");
			paramMap.set("&cs", uri.getAuthority());
	    }
	    
	    if (!WeHostelApplication.isDebug()) {    	
	    	WeHostelApplication.getMixPanel().track("New Install Tracked", null);
	    }

	 
	    return paramMap.build();
	}
}
