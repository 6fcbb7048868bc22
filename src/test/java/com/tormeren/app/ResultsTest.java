package com.tormeren.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.tormeren.app.domain.Property;
import com.tormeren.app.rest.RestClient;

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

	static final String ALL = "Sea Breeze Hostel|Hotel Rambla Plaza|Gothic Quarter Hostel|Hotel Diagonal Mar|Park Guell Lodge|";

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
		HostelsMapActivity_ a = Robolectric.buildActivity(HostelsMapActivity_.class, search(city, name)).setup().get();
		settle();
		return a;
	}

	static ListView list(HostelsMapActivity_ a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	static HostelsListFragment fragment(HostelsMapActivity_ a) {
		return (HostelsListFragment) a.getSupportFragmentManager().findFragmentById(R.id.hostels);
	}

	/** The property names the list shows, in order (row 0 is the quick-return header). */
	static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			sb.append(((Property) list.getAdapter().getItem(i)).getName()).append("|");
		return sb.toString();
	}

	/** Records the page and provider of every search the screen sends from now on. */
	static List<String> recordSearches(HostelsMapActivity_ a) {
		final List<String> calls = new ArrayList<String>();
		final RestClient real = a.restClient;
		a.restClient = (RestClient) Proxy.newProxyInstance(RestClient.class.getClassLoader(), new Class[] { RestClient.class }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] args) throws Throwable {
				if (m.getName().equals("getProperties"))
					calls.add("page " + args[3] + " " + args[9]);
				return m.invoke(real, args);
			}
		});
		return calls;
	}

	@Test
	public void firstPageThenTapOpensDetail() {
		HostelsMapActivity_ a = open(1, "Barcelona");
		assertEquals("Places in Barcelona", a.getSupportActionBar().getTitle());
		assertEquals(ALL, names(list(a)));
		assertEquals(View.GONE, a.findViewById(R.id.godzillaContainer).getVisibility());

		shadowOf(list(a)).performItemClick(1);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(HostelDetailActivity_.class.getName(), i.getComponent().getClassName());
		assertEquals(101, i.getIntExtra("hostelId", 0));
		assertEquals("Hw", i.getStringExtra("provider"));
		assertEquals("2030-03-04", i.getStringExtra("dateStart"));
		assertEquals("2", i.getStringExtra("numNights"));
		assertEquals(18.5f, Float.parseFloat(i.getStringExtra("hostelPrice")), 0.001);
		assertEquals(101, ((Property) i.getSerializableExtra("propertyFromList")).getProperty_id());
	}

	@Test
	public void togglesFilterByProvider() {
		HostelsMapActivity_ a = open(1, "Barcelona");
		HostelsListFragment f = fragment(a);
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
		List<String> calls = recordSearches(a);
		ListView list = list(a);
		list.setSelection(list.getCount() - 1);
		settle();
		assertEquals("[page 2 Hw]", calls.toString());
		assertEquals("Loading…", ShadowToast.getTextOfLatestToast());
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
		assertTrue(shadowOf(a).clickMenuItem(R.id.price));
		settle();
		assertEquals("Gothic Quarter Hostel|Sea Breeze Hostel|Park Guell Lodge|Hotel Diagonal Mar|Hotel Rambla Plaza|", names(list(a)));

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
		GoogleMap map = ((SupportMapFragment) fragment(a).getChildFragmentManager().findFragmentById(R.id.mapFragment)).getMap();
		StringBuilder titles = new StringBuilder();
		for (Marker m : map.getMarkers())
			titles.append(m.getTitle()).append("|");
		assertEquals(ALL, titles.toString());
		map.clickInfoWindow(map.getMarkers().get(1));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(HostelDetailActivity_.class.getName(), i.getComponent().getClassName());
		assertEquals(201, i.getIntExtra("hostelId", 0));
		assertEquals("Ean", i.getStringExtra("provider"));
	}

	@Test
	public void emptyResultAndMissingData() {
		HostelsMapActivity_ a = open(4, "Edinburgh");
		assertEquals(View.VISIBLE, a.findViewById(R.id.godzillaContainer).getVisibility());
		assertEquals("", names(list(a)));

		Intent noDates = search(1, "Barcelona");
		noDates.removeExtra("dateStart");
		HostelsMapActivity_ b = Robolectric.buildActivity(HostelsMapActivity_.class, noDates).setup().get();
		settle();
		assertTrue(b.isFinishing());
		assertEquals("Some search data is missing. Please search again.", ShadowToast.getTextOfLatestToast());
	}
}
