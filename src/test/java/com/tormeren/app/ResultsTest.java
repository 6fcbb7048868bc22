/*
 * Drives the search results screen through Robolectric and checks what it shows and what it
 * starts. Most tests build HostelsMapActivity_ through open() with the extras that search() puts,
 * call settle() after every action, and then read the list, the empty view, the map markers or the
 * intent the screen started. The helpers share that activity. list() and fragment() reach its list
 * and list fragment. names() turns the adapter rows into one pipe-joined string to compare with
 * ALL or a subset. recordSearches() swaps the activity's restClient for a recording proxy so later
 * requests can be counted. The last test checks QuickReturnListView's height estimate on an
 * adapter of its own.
 */
package com.tormeren.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.androidquery.AQuery;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tormeren.app.adapter.HostelItemView;
import com.tormeren.app.domain.Property;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.utils.QuickReturnListView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Results (HostelsMapActivity_ + HostelsListFragment_), opened with the extras the search screens put. */
public class ResultsTest extends AppTest {

	/**
	 * The five names the city 1 search lists, in order, each followed by "|" just as names()
	 * writes them, so a full unfiltered result matches one assertEquals; the trailing separator is
	 * part of the expected string.
	 */
	static final String ALL = "Sea Breeze Hostel|Hotel Rambla Plaza|Gothic Quarter Hostel|Hotel Diagonal Mar|Park Guell Lodge|";

	/**
	 * numNights is put as the string "2", not an int, and the detail intent is later expected to
	 * carry it back as that same string; emptyResultAndMissingData removes dateStart from this
	 * intent to reach the missing-data path.
	 */
	static Intent search(int city, String name) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HostelsMapActivity_.class);
		i.putExtra("cityName", name);
		i.putExtra("city", city);
		i.putExtra("dateStart", "2030-03-04");
		i.putExtra("dateEnd", "2030-03-06");
		i.putExtra("numNights", "2");
		return i;
	}

	static HostelsMapActivity_ open(int city, String name) {
		// setup() takes the activity through create, start and resume so its views exist, and
		// settle() runs before the activity is returned, so every caller starts from the same
		// point.
		HostelsMapActivity_ a = Robolectric.buildActivity(HostelsMapActivity_.class, search(city, name)).setup().get();
		settle();
		return a;
	}

	static ListView list(HostelsMapActivity_ a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	static HostelsListFragment fragment(HostelsMapActivity_ a) {
		// The fragment is looked up by its R.id.hostels container and cast; any other fragment
		// there would throw ClassCastException.
		return (HostelsListFragment) a.getSupportFragmentManager().findFragmentById(R.id.hostels);
	}

	/** The property names the list shows, in order (row 0 is the quick-return header). */
	static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		// Counting starts at 1 to skip the header row, so a result of n properties needs an
		// adapter count of n + 1 (six for ALL) and an empty result gives "".
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			sb.append(((Property) list.getAdapter().getItem(i)).getName()).append("|");
		return sb.toString();
	}

	/** Records the page and provider of every search the screen sends from now on. */
	static List<String> recordSearches(HostelsMapActivity_ a) {
		final List<String> calls = new ArrayList<String>();
		// The real client is captured before the field is replaced, so every call still reaches it
		// and the screen keeps getting real results.
		final RestClient real = a.restClient;
		// A dynamic proxy can stand in here because Proxy only accepts interfaces, so RestClient
		// is one; every method passes through, but only getProperties is recorded.
		a.restClient = (RestClient) Proxy.newProxyInstance(RestClient.class.getClassLoader(), new Class[] { RestClient.class }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] args) throws Throwable {
				// args[3] is read as the page and args[9] as the provider, giving entries like
				// "page 2 Hw"; this depends on getProperties keeping that parameter order.
				if (m.getName().equals("getProperties"))
					calls.add("page " + args[3] + " " + args[9]);
				return m.invoke(real, args);
			}
		});
		// The list returned is the one the proxy keeps appending to, so callers read it after
		// further actions.
		return calls;
	}

	@Test
	public void firstPageThenTapOpensDetail() {
		HostelsMapActivity_ a = open(1, "Barcelona");
		assertEquals("Places in Barcelona", a.getSupportActionBar().getTitle());
		assertEquals(ALL, names(list(a)));
		assertEquals(View.GONE, a.findViewById(R.id.godzillaContainer).getVisibility());

		// Position 1 is the first property because position 0 is the header; its detail intent
		// must carry id 101 from Hw and pass the search dates and nights through unchanged.
		shadowOf(list(a)).performItemClick(1);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(HostelDetailActivity_.class.getName(), i.getComponent().getClassName());
		assertEquals(101, i.getIntExtra("hostelId", 0));
		assertEquals("Hw", i.getStringExtra("provider"));
		assertEquals("2030-03-04", i.getStringExtra("dateStart"));
		assertEquals("2", i.getStringExtra("numNights"));
		// The price travels as a string, so it is parsed and compared as a float within 0.001.
		assertEquals(18.5f, Float.parseFloat(i.getStringExtra("hostelPrice")), 0.001);
		assertEquals(101, ((Property) i.getSerializableExtra("propertyFromList")).getProperty_id());
	}

	@Test
	public void togglesFilterByProvider() {
		HostelsMapActivity_ a = open(1, "Barcelona");
		HostelsListFragment f = fragment(a);
		// The buttons toggle the provider filter, and the outcome depends on the current filter,
		// not only on the button pressed: hotels from the start gives "Ean" and the two hotels,
		// hostels then clears the filter to "" and all five, and hotels again gives "Hw" and the
		// three hostels.
		f.hotelsButton.performClick();
		settle();
		assertEquals("Ean", f.getProvider());
		assertEquals("Hotel Rambla Plaza|Hotel Diagonal Mar|", names(list(a)));
		f.hostelsButton.performClick();
		settle();
		assertEquals("", f.getProvider());
		assertEquals(ALL, names(list(a)));
		f.hotelsButton.performClick();
		settle();
		assertEquals("Hw", f.getProvider());
		assertEquals("Sea Breeze Hostel|Gothic Quarter Hostel|Park Guell Lodge|", names(list(a)));
	}

	/** Reaching the last row asks once for the next page, with the provider shown; no new rows, no new request. */
	@Test
	public void nextPageOnScrollingToTheEnd() {
		HostelsMapActivity_ a = open(1, "Barcelona");
		fragment(a).hostelsButton.performClick();
		settle();
		// Recording starts only after the filter is applied, so only the requests caused by
		// scrolling are counted.
		List<String> calls = recordSearches(a);
		ListView list = list(a);
		// Selecting the last position reaches the end of the list, which must send exactly one
		// request, for page 2 with the shown provider, and toast "Loading…".
		list.setSelection(list.getCount() - 1);
		settle();
		assertEquals("[page 2 Hw]", calls.toString());
		assertEquals("Loading…", ShadowToast.getTextOfLatestToast());
		// Going back to the top and down to the end again must not repeat the request, and the
		// three hostels stay as they were because page 2 added no rows.
		list.setSelection(0);
		settle();
		list.setSelection(list.getCount() - 1);
		settle();
		assertEquals("[page 2 Hw]", calls.toString());
		assertEquals("Sea Breeze Hostel|Gothic Quarter Hostel|Park Guell Lodge|", names(list));
	}

	@Test
	public void sortFromMenu() {
		HostelsMapActivity_ a = open(1, "Barcelona");
		// clickMenuItem returns true only when the menu handled the item.
		assertTrue(shadowOf(a).clickMenuItem(R.id.price));
		settle();
		assertEquals("Gothic Quarter Hostel|Sea Breeze Hostel|Park Guell Lodge|Hotel Diagonal Mar|Hotel Rambla Plaza|", names(list(a)));

		// A last known network location is planted in the shadow LocationManager before the
		// distance sort; it has to be closest to Park Guell Lodge for the check to pass, and only
		// the first name is checked, with the full string used as the failure message.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(41.4125);
		here.setLongitude(2.1527);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		assertTrue(shadowOf(a).clickMenuItem(R.id.distance));
		settle();
		assertTrue(names(list(a)), names(list(a)).startsWith("Park Guell Lodge|"));
	}

	@Test
	public void mapModePinsOpenDetail() {
		HostelsMapActivity_ a = open(1, "Barcelona");
		assertTrue(shadowOf(a).clickMenuItem(R.id.map));
		settle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.mapContainer).getVisibility());
		// The map fragment sits inside the list fragment, so it is found through that fragment's
		// child fragment manager.
		GoogleMap map = ((SupportMapFragment) fragment(a).getChildFragmentManager().findFragmentById(R.id.mapFragment)).getMap();
		StringBuilder titles = new StringBuilder();
		for (Marker m : map.getMarkers())
			titles.append(m.getTitle()).append("|");
		// The markers carry the same titles, in the same order, as the list.
		assertEquals(ALL, titles.toString());
		// Marker 1 is the second property, a hotel, so its info window must open the detail for id
		// 201 from Ean.
		map.clickInfoWindow(map.getMarkers().get(1));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(HostelDetailActivity_.class.getName(), i.getComponent().getClassName());
		assertEquals(201, i.getIntExtra("hostelId", 0));
		assertEquals("Ean", i.getStringExtra("provider"));
	}

	@Test
	public void emptyResultAndMissingData() {
		// City 4 returns no properties, so the empty view shows and names() gives "" because only
		// the header row is left.
		HostelsMapActivity_ a = open(4, "Edinburgh");
		assertEquals(View.VISIBLE, a.findViewById(R.id.godzillaContainer).getVisibility());
		assertEquals("", names(list(a)));

		Intent noDates = search(1, "Barcelona");
		// Dropping dateStart alone is enough for the screen to toast and finish itself.
		noDates.removeExtra("dateStart");
		HostelsMapActivity_ b = Robolectric.buildActivity(HostelsMapActivity_.class, noDates).setup().get();
		settle();
		assertTrue(b.isFinishing());
		assertEquals("Some search data is missing. Please search again.", ShadowToast.getTextOfLatestToast());
	}

	/** The empty result view goes when results come again; an empty result in map mode shows the map. */
	@Test
	public void emptyViewFollowsTheResult() {
		HostelsMapActivity_ a = open(5, "Buenos Aires");
		View empty = a.findViewById(R.id.godzillaContainer);
		// The first hotels press on city 5 gives an empty result and the second gives the single
		// property, so the empty view must hide again; a third press and then map mode must still
		// show the map container.
		fragment(a).hotelsButton.performClick();
		settle();
		assertEquals(View.VISIBLE, empty.getVisibility());
		fragment(a).hotelsButton.performClick();
		settle();
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals("Palermo Soho Hostel|", names(list(a)));

		fragment(a).hotelsButton.performClick();
		settle();
		assertTrue(shadowOf(a).clickMenuItem(R.id.map));
		settle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.mapContainer).getVisibility());
	}

	/** A recycled row bound to an already animated property without an average rating shows its stars. */
	@Test
	public void recycledRowShowsItsOwnRating() {
		HostelsMapActivity_ a = open(1, "Barcelona");
		// getView with a null convertView builds a fresh row for item 1, which shows a ratingNew
		// progress of 91.
		View row = list(a).getAdapter().getView(1, null, list(a));
		assertEquals(91, ((ProgressBar) row.findViewById(R.id.ratingNew)).getProgress());
		Gson gson = new Gson();
		// A Gson round trip copies item 2 so the list's own object is left unchanged; the copy
		// then gets an average_rating of 0 and is marked as already animated.
		JsonObject j = gson.toJsonTree(list(a).getAdapter().getItem(2)).getAsJsonObject();
		j.getAsJsonObject("rating").addProperty("average_rating", 0);
		Property p = gson.fromJson(j, Property.class);
		p.setWasAnimated(true);
		((HostelItemView) row).bind(new AQuery(row), p);
		assertEquals(80, ((ProgressBar) row.findViewById(R.id.ratingNew)).getProgress());
		assertEquals(400, ((RatingBar) row.findViewById(R.id.rating)).getProgress());
	}

	/** The quick-return scroll estimate: item 0 is a 100 px header, every row 50 px. */
	@Test
	public void quickReturnListMeasuresEveryRow() {
		// The adapter serves whatever views are in this list, so its count grows as the loop adds
		// them.
		final List<View> items = new ArrayList<View>();
		QuickReturnListView list = new QuickReturnListView(RuntimeEnvironment.getApplication());
		list.setAdapter(new BaseAdapter() {
			public int getCount() { return items.size(); }
			public Object getItem(int i) { return items.get(i); }
			public long getItemId(int i) { return i; }
			public View getView(int i, View v, ViewGroup g) { return items.get(i); }
		});
		for (int k = 0; k < 6; k++) {
			items.add(new View(RuntimeEnvironment.getApplication()));
			// setMinimumHeight gives the header 100 px and each later row 50 px; computeScrollY is
			// called once item 0, item 3 and item 5 exist.
			items.get(k).setMinimumHeight(k == 0 ? 100 : 50);
			if (k == 0 || k == 3 || k == 5) {
				// the header alone, then three rows measured one by one, then five of the same size
				list.computeScrollY(k == 5, 100);
				// With k + 1 items the height must be 100 + 50 * k, that is 100, 250 and 350 for k
				// = 0, 3 and 5.
				assertEquals(100 + 50 * k, list.getListHeight());
			}
		}
	}
}
