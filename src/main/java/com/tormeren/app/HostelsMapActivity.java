/*
 * Shows one city's search results as a list or a map and lets the user change the sort order.
 * onCreate checks the dates and city extras and finishes with a toast when any is missing.
 * Otherwise it starts a background load. That load reuses a list kept across configuration changes
 * or fetches a page from the REST client. It then gives the list to the hostels fragment and calls
 * back on the UI thread. The sort field chooses both the menu resource and the server sort key.
 * The working flag hides the menu while a load runs.
 */
package com.tormeren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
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
import com.tormeren.app.adapter.MenuListAdapter;
import com.tormeren.app.domain.Properties;
import com.tormeren.app.domain.Property;
import com.tormeren.app.rest.MyAuthInterceptor;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Searched hostels map activity
 * 
 */
@EActivity(R.layout.hostels_map_activity)
public class HostelsMapActivity
        extends MenuBaseActivity {
    /**
     * Shared by the background load, the instance kept across configuration changes and the list
     * fragment; null until the first load.
     */
    List<Property> properties;

    @Extra
    String dateStart;

    @Extra
    String dateEnd;

    @Extra
    String numNights;

    @Extra
    int city;

    @Extra
    String cityName;

    @Extra
    String eventCoverUrl;

    @ViewById
    public View menu_sort;

    @Extra
    String latitude;

    @Extra
    String longitude;

    Calendar nextYear;

    AQuery aq;

    @RestService
    RestClient restClient;

    @Bean
    Utils utils;

    @Bean
    MyAuthInterceptor authInterceptor;

    @ViewById
    LinearLayout godzillaContainer;

    @Bean
    MenuListAdapter adapter;

    @Pref
    UserPreferences_ userPreferences;

    /**
     * Every call in this class passes currentPage, so in the load the test page > currentPage is
     * false and fetching depends only on properties being null.
     */
    private int currentPage = 1;

    GoogleMap gMap;

    final String currency = "$";

    /**
     * Restored from the saved state in onCreate, so the chosen order survives recreation.
     */
    int sort = -2;

    // -2:default, -1:map, 0:rating, 1:price, 2:distance,

    Menu mMenu;

    /**
     * Set while a load runs; onPrepareOptionsMenu returns its negation so the menu stays hidden
     * until the load finishes.
     */
    boolean working = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before content is set, so this comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        // Restores the sort chosen before recreation; a bundle without the key keeps the default
        // -2.
        if (savedInstanceState != null && savedInstanceState.containsKey("sort"))
        {
            sort = savedInstanceState.getInt("sort", -2);
        }

        aq = new AQuery(this);
        nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);

        try
        {
            // A failure here is only printed; afterViews deals with a map that did not load.
            MapsInitializer.initialize(this);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

        try
        {
            // A city of 0 counts as missing; the throw jumps to the catch below, which reports
            // silently, shows a toast and finishes the activity.
            if (dateStart == null || dateEnd == null || city == 0)
            {
                // Throwing error
                ACRA.log.e("HOSTELS_MAP", "BAD_DATA");
                throw new RuntimeException("Bad data");
            }

            if (cityName != null && cityName.length() != 0)
            {
                getSupportActionBar().setTitle(getString(R.string.v6_places_in) + " " + cityName);
                // Stores the city name in preferences whenever a non-empty one was passed.
                userPreferences.lastCityVisited().put(cityName);
            }

            // First load: page currentPage, no preloaded list, list mode, no provider.
            doSomethingInBackground(currentPage, null, false, "");
        }
        catch (RuntimeException ru)
        {
            ACRA.getErrorReporter().putCustomData("tag", "custom");
            ACRA.getErrorReporter().handleSilentException(ru);
            utils.showToast(this, R.string.missingDataError);
            finish();
        }
    }

    @Override
    public List<Property> onRetainCustomNonConfigurationInstance()
    {
        // Passes the current list to the next instance; doSomethingInBackground reads it back
        // through getLastCustomNonConfigurationInstance.
        return properties;
    }

    @AfterViews
    void afterViews()
    {
        // Makes the three sort actions visible on the menu that onCreateOptionsMenu stored in
        // mMenu.
        utils.showAction(mMenu, R.id.rating, true);
        utils.showAction(mMenu, R.id.price, true);
        utils.showAction(mMenu, R.id.distance, true);

        try
        {
            // If the map fragment is not found, the NullPointerException is reported silently and
            // gMap stays null, which later code checks for.
            gMap =
                    ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                            .getMap();
        }
        catch (NullPointerException npe)
        {
            ACRA.log.e("HOSTELS_MAP", "MAP_NOT_LOADED");
            ACRA.getErrorReporter().handleSilentException(npe);
        }

        if (gMap != null)
        {
            gMap.setMyLocationEnabled(true);
        }
    }

    @UiThread
    void doSomethingElseOnUiThread(boolean map)
    {
        // Runs after a successful load; clearing working and invalidating the menu lets
        // onPrepareOptionsMenu show it again.
        working = false;
        invalidateOptionsMenu();
        // First-run hint: while the stored counter is below 1, the sort menu opens automatically
        // 1500 ms later through showMenu, which is marked to run on the UI thread.
        if (userPreferences.menuCounter().get() < 1)
        {
            Timer timer = new Timer();
            int delay = 1500;
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    showMenu();
                }
            }, delay);

        }
    }

    @UiThread
    void showMenu()
    {
        try
        {
            // The counter rises only when the click succeeds. If menu_sort is not in the window
            // yet, the catch retries after another 1500 ms, and keeps retrying until the view
            // appears.
            getWindow().getDecorView().findViewById(R.id.menu_sort).performClick();
            userPreferences.menuCounter().put(userPreferences.menuCounter().get() + 1);
        }
        catch (NullPointerException ex)
        {
            Timer timer = new Timer();
            int delay = 1500;
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    showMenu();
                }
            }, delay);
        }
    }

    @Background
    void doSomethingInBackground(int page, List<Property> propertiesFromAdapter, boolean map, String provider)
    {
        try
        {
            // The spinner and working are set first; the error paths clear them, and so does
            // doSomethingElseOnUiThread after success.
            utils.progressBarIndeterminate(this, true);
            working = true;

            // Returns the list from a configuration change if there was one; otherwise it is null
            // and a non-null propertiesFromAdapter is used.
            properties = (List<Property>) getLastCustomNonConfigurationInstance();

            if (properties == null && propertiesFromAdapter != null)
            {
                properties = propertiesFromAdapter;
            }

            if (properties == null || page > currentPage)
            {
                String sorting = "";
                String lati = "";
                String longi = "";

                // Map mode sends no sort key or coordinates. In list mode sort 0 maps to "rating"
                // and 1 to "price". Sort 2 maps to "proximity" with the network provider's last
                // known position. The default -2 sends an empty key.
                if (!map)
                {
                    // Rating
                    if (sort == 0)
                        sorting = "rating";

                    // Price
                    if (sort == 1)
                        sorting = "price";

                    // Distance
                    if (sort == 2)
                    {
                        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        String locationProvider = LocationManager.NETWORK_PROVIDER;
                        Location lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
                        lati = String.valueOf(lastKnownLocation.getLatitude());
                        longi = String.valueOf(lastKnownLocation.getLongitude());

                        sorting = "proximity";
                    }
                }

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Reads "prefCurrency" from the default preferences, falling back to the
                // application default; this local hides the currency field.
                String currency = sharedPrefs.getString("prefCurrency", WeHostelApplication.getDefaultcurrency());

                // Map mode asks for 50 results per page, list mode for 10.
                int per_page = 10; // Normal per_page
                if (map)
                    per_page = 50;

                Properties propertiesList =
                        restClient.getProperties(dateStart, dateEnd, city, page, sorting, lati, longi, currency,
                                per_page, provider, utils.getAppVersion(this));

                Property[] propertiesArray = propertiesList.getProperties();
                // Arrays.asList gives a fixed-size list, so it is copied into a LinkedList so that
                // later addAll calls can grow it.
                if (properties == null)
                {
                    properties = new LinkedList(Arrays.asList(propertiesArray));
                }
                else
                {
                    // A further page is appended after the entries already held.
                    properties.addAll(Arrays.asList(propertiesArray));
                }
            }

            HostelsListFragment hostelsFragment =
                    (HostelsListFragment) getSupportFragmentManager().findFragmentById(R.id.hostels);
            hostelsFragment.setHostels(properties);
            // The fragment's refresh is queued for its UI thread; this activity's own callback
            // then clears working.
            hostelsFragment.doSomethingElseOnUiThread(map);
            doSomethingElseOnUiThread(map);

        }
        catch (RestClientException e) {
            // Both catches do the same cleanup: hide the spinner, show the REST error toast, clear
            // working and rebuild the menu so it can be used again.
            Log.d("REST", "Error getting properties");
            utils.progressBarIndeterminate(this, false);
            utils.showToast(this, R.string.restError);
            working = false;
            invalidateOptionsMenu();
        }
        catch (Exception e) {
            Log.d("REST", "Error");
            utils.progressBarIndeterminate(this, false);
            utils.showToast(this, R.string.restError);
            working = false;
            invalidateOptionsMenu();
        }

    }

    @AfterInject
    void initAuth()
    {
        // Runs after injection and before any request; the template's interceptors are replaced by
        // a list holding only the auth interceptor.
        restClient.setRootUrl(WeHostelApplication.getAPI_URL());
        RestTemplate template = restClient.getRestTemplate();
        List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
        interceptors.add(authInterceptor);
        template.setInterceptors(interceptors);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the sort order after recreation.
        outState.putInt("sort", sort);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        mMenu = menu;
        // One menu resource is inflated for each of the five sort values; any other value inflates
        // none, but true is still returned.
        MenuInflater menuInflater = getSupportMenuInflater();

        // Default
        if (sort == -2)
            menuInflater.inflate(R.menu.menu_sort, menu);

        // Rating
        if (sort == 0)
            menuInflater.inflate(R.menu.menu_sort_rating, menu);

        // Price
        if (sort == 1)
            menuInflater.inflate(R.menu.menu_sort_price, menu);

        // Distance
        if (sort == 2)
            menuInflater.inflate(R.menu.menu_sort_distance, menu);

        // Map mode
        if (sort == -1)
            menuInflater.inflate(R.menu.menu_sort_map, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returning false while working is set keeps the menu from being shown during a load.
        return !working;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The fragment's provider is passed on to each reload; it stays empty when the fragment is
        // absent.
        boolean handled = true;
        String provider = "";

        HostelsListFragment hostelsFragment =
                (HostelsListFragment) getSupportFragmentManager().findFragmentById(R.id.hostels);
        if (hostelsFragment != null)
            provider = hostelsFragment.getProvider();

        switch (item.getItemId())
        {
            // Price, rating and distance all set sort, switch to the list through doOptionMenu,
            // rebuild the menu and reload in list mode.
            case R.id.price:
                sort = 1;
                doOptionMenu();
                invalidateOptionsMenu();
                doSomethingInBackground(currentPage, null, false, provider);
                break;
            case R.id.rating:
                sort = 0;
                doOptionMenu();
                invalidateOptionsMenu();
                doSomethingInBackground(currentPage, null, false, provider);
                break;
            case R.id.map:
                // Map mode skips doOptionMenu, so paging is not cleared and no view visibility
                // changes here; it sets the spinner and working itself and loads 50 results.
                sort = -1;
                // The map may have failed to load in afterViews
                if (gMap != null)
                    gMap.clear();
                invalidateOptionsMenu();
                utils.progressBarIndeterminate(this, true);
                working = true;
                doSomethingInBackground(currentPage, null, true, provider);
                break;
            case R.id.distance:
                sort = 2;
                doOptionMenu();
                invalidateOptionsMenu();
                doSomethingInBackground(currentPage, null, false, provider);
                break;
            default:
                // Any other item goes to the base activity, and its result becomes the return
                // value.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    void doOptionMenu()
    {
        // Shows the list and hides the map container; clearing the fragment's paging before the
        // reload lets the fresh results start over.
        findViewById(R.id.hostels).setVisibility(View.VISIBLE);
        findViewById(R.id.mapContainer).setVisibility(View.GONE);
        utils.progressBarIndeterminate(this, true);

        HostelsListFragment hostelsFragment =
                (HostelsListFragment) getSupportFragmentManager().findFragmentById(R.id.hostels);
        if (hostelsFragment != null)
            hostelsFragment.clearPaging();

        working = true;
    }

    /**
     * We have to establish the selected tab
     */
    public void onPageSelected(int position)
    {
        // Selects the action bar tab at the same index as the page.
        ActionBar.Tab tab = getSupportActionBar().getTabAt(position);
        getSupportActionBar().selectTab(tab);

    }
}
