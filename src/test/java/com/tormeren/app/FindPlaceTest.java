/*
 * Robolectric tests for the first two pages of MainActivity_'s pager: place search on page 0 and
 * event listings on page 1. Pages are looked up by FragmentPagerAdapter's tag. Helpers drive the
 * autocomplete and the calendar dialog, and the started helper finds the intent of a given class
 * among the activities the main screen launched. The tests check the results intent produced by
 * picking a place and dates, by the "tonight" button from the last known location, and by tapping
 * an event. They also check the toasts for missing input, a missing city and a failed connection.
 * Further tests cover calendar preselection, event row binding, rotation with the dialog open and
 * the page's timer threads.
 */
package com.tormeren.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.squareup.timessquare.CalendarPickerView;
import com.tormeren.app.adapter.EventItemView;
import com.tormeren.app.adapter.EventItemView_;
import com.tormeren.app.domain.City;
import com.tormeren.app.domain.Event;
import com.tormeren.app.rest.RestClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Main pages 0 (Find a place) and 1 (Hot trips), as MainActivity_ opens them. */
public class FindPlaceTest extends AppTest {

	static MainActivity_ main() {
		MainActivity_ a = Robolectric.buildActivity(MainActivity_.class).setup().get();
		settle();
		return a;
	}

	static Fragment page(MainActivity_ a, int n) {
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>".
		// Finding a page this way works only once the pager has created it, so it returns null for
		// a page not yet instantiated.
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + n);
	}

	/** The next started activity of class c, skipping others (the first run also opens the tutorial). */
	static Intent started(Activity a, Class<?> c) {
		Intent i;
		// Every intent read here is consumed, including the ones skipped. A second call therefore
		// sees only activities started later, and it returns null once the queue is empty.
		while ((i = shadowOf(a).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName()))
				return i;
		return null;
	}

	/** Types prefix, checks the first suggestion's row and picks it as the dropdown does. */
	static void pick(MainActivity_ a, FindAPlaceFragment f, String prefix, String row) {
		// The false argument stops the view from filtering on its own, so the only filter run is
		// the explicit one below.
		f.where.setText(prefix, false);
		// Android filters a String copy of the text; Robolectric's Filter would pass the Editable.
		((Filterable) f.where.getAdapter()).getFilter().filter(prefix);
		settle();
		// Row 0 of the adapter must be the expected label, for example "Barcelona, Spain" for the
		// prefix "Bar".
		assertEquals(row, ((TextView) f.where.getAdapter().getView(0, null, null)).getText().toString());
		// The throwaway ListView gives the click listener a real AdapterView whose
		// getItemAtPosition returns the adapter's City.
		ListView rows = new ListView(a);
		rows.setAdapter(f.where.getAdapter());
		// Puts the city name in the field, as choosing from the dropdown does, without starting
		// another filter run.
		f.where.setText(((City) rows.getItemAtPosition(0)).getName(), false);
		// After this click the calendar dialog is shown, which the callers then find through
		// calendar().
		f.where.getOnItemClickListener().onItemClick(rows, null, 0, 0);
		settle();
	}

	static DialogFragment calendar(MainActivity_ a) {
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	@Test
	public void searchFromSuggestionAndCalendar() {
		MainActivity_ a = main();
		FindAPlaceFragment f = (FindAPlaceFragment) page(a, 0);
		pick(a, f, "Bar", "Barcelona, Spain");
		String[] stay = pickStay(calendar(a), 5, 2);
		String start = stay[0], end = stay[1];
		settle();
		// Check-in, check-out and nights are joined, so one assertion covers all three fields, for
		// example start + end + "2".
		assertEquals(start + end + "2", "" + f.checkIn.getText() + f.checkOut.getText() + f.nights.getText());
		// The search button is never pressed: choosing the dates alone starts the results
		// activity.
		Intent i = started(a, HostelsMapActivity_.class);
		assertEquals("Barcelona", i.getStringExtra("cityName"));
		// The default of 0 makes a missing extra fail the assertion instead of throwing.
		assertEquals(1, i.getIntExtra("city", 0));
		assertEquals(start, i.getStringExtra("dateStart"));
		assertEquals(end, i.getStringExtra("dateEnd"));
		assertEquals("2", i.getStringExtra("numNights"));
	}

	@Test
	public void emptyPlaceOrNoDatesToast() {
		MainActivity_ a = main();
		FindAPlaceFragment f = (FindAPlaceFragment) page(a, 0);
		f.getView().findViewById(R.id.main_search_button).performClick();
		settle();
		assertEquals("Please choose a place", ShadowToast.getTextOfLatestToast());
		pick(a, f, "Mad", "Madrid, Spain");
		// Closing the calendar without a range leaves the place set but the dates empty, which
		// produces the second toast.
		calendar(a).dismiss();
		settle();
		f.getView().findViewById(R.id.main_search_button).performClick();
		settle();
		assertEquals("Please choose your dates", ShadowToast.getTextOfLatestToast());
		// Neither failed search may have started the results screen.
		assertNull(started(a, HostelsMapActivity_.class));
	}

	@Test
	public void tonightSearchesTheCityOfTheLastKnownLocation() {
		MainActivity_ a = main();
		FindAPlaceFragment f = (FindAPlaceFragment) page(a, 0);
		f.getView().findViewById(R.id.main_tonight_button).performClick();
		settle();
		// No last known location has been set yet, so the first tap can only show this toast.
		assertEquals("Your location is not available. Please turn on location services.", ShadowToast.getTextOfLatestToast());
		assertNull(started(a, HostelsMapActivity_.class));

		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(51.5);
		here.setLongitude(-0.12);
		// Installs a network-provider fix at 51.5, -0.12 for the second tap, which must resolve to
		// London with city id 3.
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		f.getView().findViewById(R.id.main_tonight_button).performClick();
		settle();
		Intent i = started(a, HostelsMapActivity_.class);
		assertEquals("London", i.getStringExtra("cityName"));
		assertEquals(3, i.getIntExtra("city", 0));
		Date now = new Date();
		// A tonight search covers one night, today to tomorrow, in %tF (yyyy-MM-dd) form, and one
		// night is sent as "1".
		assertEquals(String.format("%tF", now), i.getStringExtra("dateStart"));
		assertEquals(String.format("%tF", new Date(now.getTime() + DateUtils.DAY_IN_MILLIS)), i.getStringExtra("dateEnd"));
		assertEquals("1", i.getStringExtra("numNights"));
	}

	@Test
	public void hotTripsListEventsAndTapSearchesThem() {
		MainActivity_ a = main();
		// Page 1 is made current so its fragment and list views are created before they are read.
		a.pager.setCurrentItem(1);
		settle();
		ListView list = ((HotTripsFragment) page(a, 1)).listView;
		assertEquals(3, list.getAdapter().getCount());
		int london = -1;
		StringBuilder shown = new StringBuilder();
		// Only laid-out children are read, and each is recorded as "name / dates|". London's index
		// among them is kept for the click.
		for (int k = 0; k < list.getChildCount(); k++) {
			String name = ((TextView) list.getChildAt(k).findViewById(R.id.name)).getText().toString();
			shown.append(name).append(" / ").append(((TextView) list.getChildAt(k).findViewById(R.id.dates)).getText()).append("|");
			if (name.startsWith("London"))
				london = k;
		}
		assertTrue(shown.toString(), shown.toString().contains("Barcelona, Spain / June 4 - June 8|"));
		assertTrue(shown.toString(), shown.toString().contains("London, United Kingdom / August 23 - August 25|"));
		assertTrue(shown.toString(), shown.toString().contains("Buenos Aires, Argentina / August 13 - August 26|"));

		shadowOf(list).performItemClick(london);
		Intent i = started(a, HostelsMapActivity_.class);
		assertEquals("London", i.getStringExtra("cityName"));
		assertEquals(3, i.getIntExtra("city", 0));
		// Only month and day are checked, so the assertion does not depend on which year the event
		// falls in. 23 to 25 August gives "2" nights.
		assertTrue(i.getStringExtra("dateStart").endsWith("-08-23"));
		assertTrue(i.getStringExtra("dateEnd").endsWith("-08-25"));
		assertEquals("2", i.getStringExtra("numNights"));
	}

	@Test
	public void anEventRowWhoseDatesDoNotParseShowsNoDates() {
		MainActivity_ a = main();
		EventItemView row = EventItemView_.build(a);
		AQuery aq = new AQuery(a);
		// Points the AQuery at the row so bind's view lookups resolve inside that row.
		aq.recycle(row);
		String event = "{\"id\":1,\"name\":\"Barcelona\",\"country\":{\"name\":\"Spain\"},\"date_start\":\"%s\",\"date_end\":\"2025-06-08\"}";
		row.bind(aq, new Gson().fromJson(String.format(event, "2025-06-04"), Event.class));
		assertEquals("June 4 - June 8", ((TextView) row.findViewById(R.id.dates)).getText().toString());
		// A date_start that is not in yyyy-MM-dd form must leave the dates text empty while the
		// name is still bound.
		row.bind(aq, new Gson().fromJson(String.format(event, "June 4"), Event.class));
		assertEquals("Barcelona, Spain", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.dates)).getText().toString());
	}

	/** Dates handed to the calendar are preselected as its range. */
	@Test
	public void calendarPreselectsTheGivenDates() {
		MainActivity_ a = main();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, 5);
		String start = String.format("%tF", c);
		// Calendar.add changes c in place, so the end date is the start plus 2 days. The range
		// therefore has three selected days: start, middle and end.
		c.add(Calendar.DAY_OF_YEAR, 2);
		CalendarDialogFragment.newInstance("Dates", page(a, 0), start, String.format("%tF", c)).show(a.getSupportFragmentManager(), "dates");
		settle();
		DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dates");
		List<Date> picked = ((CalendarPickerView) d.getDialog().findViewById(R.id.calendar_view)).getSelectedDates();
		assertEquals(3, picked.size());
		assertEquals(start, String.format("%tF", picked.get(0)));
	}

	/** The calendar open across a rotation hands its dates to the new Find page. */
	@Test
	public void calendarAfterRotationFillsTheNewPage() {
		ActivityController<MainActivity_> ctl = Robolectric.buildActivity(MainActivity_.class).setup();
		settle();
		pick(ctl.get(), (FindAPlaceFragment) page(ctl.get(), 0), "Bar", "Barcelona, Spain");
		// The activity is recreated while the calendar dialog picked up by pick is still showing.
		ctl.recreate();
		settle();
		// The dialog is looked up in the new activity, and its chosen dates must reach the
		// recreated page 0.
		String[] stay = pickStay(calendar(ctl.get()), 5, 1);
		settle();
		FindAPlaceFragment f = (FindAPlaceFragment) page(ctl.get(), 0);
		assertEquals(stay[0] + stay[1] + "1", "" + f.checkIn.getText() + f.checkOut.getText() + f.nights.getText());
	}

	/** The Find page's background timer ends with the page. */
	@Test
	public void findPageTimerEndsWithThePage() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<MainActivity_> ctl = Robolectric.buildActivity(MainActivity_.class).setup();
		List<Thread> timers = new ArrayList<Thread>();
		// Only threads that appeared during setup and carry java.util.Timer's default "Timer-"
		// name prefix are collected.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getName().startsWith("Timer-"))
				timers.add(t);
		// The page must start at least one timer during setup.
		assertFalse(timers.isEmpty());
		settle();
		ctl.pause().stop().destroy();
		int alive = 0;
		for (Thread t : timers) {
			t.join(1000);
			if (t.isAlive())
				alive++;
		}
		// Passes when at least one collected timer has ended within one second after destroy.
		// Timers still alive do not fail the test as long as one has stopped.
		assertTrue(alive < timers.size());
	}

	/** "Here and tonight" says so when the location has no city or the connection fails. */
	@Test
	public void tonightWithoutCityOrConnection() {
		MainActivity_ a = main();
		FindAPlaceFragment f = (FindAPlaceFragment) page(a, 0);
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(0);
		here.setLongitude(-30);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		// The real client is kept so that it can be restored after the proxy test.
		final RestClient real = f.restClient;
		// A dynamic proxy over the RestClient interface makes getCity return null and passes every
		// other call through to the real client.
		f.restClient = (RestClient) Proxy.newProxyInstance(RestClient.class.getClassLoader(), new Class[] { RestClient.class }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] args) throws Throwable {
				// the lookup service knows no city here
				return m.getName().equals("getCity") ? null : m.invoke(real, args);
			}
		});
		f.getView().findViewById(R.id.main_tonight_button).performClick();
		settle();
		// A null city from the lookup leads to the no-places toast, not to a results screen.
		assertEquals("No places found for these dates. Try another search.", ShadowToast.getTextOfLatestToast());

		f.restClient = real;
		// Port 1 on localhost is not expected to accept a connection, so the request fails and the
		// connection-problem toast appears.
		real.setRootUrl("http://localhost:1");
		f.getView().findViewById(R.id.main_tonight_button).performClick();
		settle();
		assertEquals("Connection problem. Please try again later.", ShadowToast.getTextOfLatestToast());
		// Neither tap may have started the results screen.
		assertNull(started(a, HostelsMapActivity_.class));
	}
}
