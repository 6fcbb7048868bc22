/*
 * Tests the bookings list, both as its own screen and as page 2 of the main screen, along with the
 * booking detail screen and cancellation. Each test first books a stay through the REST client the
 * same way the app does. It then opens a screen and checks what it shows and which screen a click
 * starts. hold(), release(), runHeld() and the held list control when background loads run. This
 * lets the tests see the stored copy before the backend's answer and close a screen while loads
 * are still running. MainActivity.dirty is static, so it is reset before every test.
 */
package com.tormeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tormeren.app.domain.MyBooking;
import com.tormeren.app.domain.MyBookingDetail;
import com.tormeren.app.domain.Property;
import com.tormeren.app.domain.booking.BookingRequest;
import com.tormeren.app.rest.RestClient_;
import com.tormeren.app.utils.DatabaseManager;

import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/** My bookings (list page and screen), booking detail and cancellation, on bookings made through the backend's calls. */
public class MyBookingsTest extends AppTest {

	/**
	 * Shared by all tests in the class. Only stay() and the generated device ids use it.
	 */
	static final Random random = new Random();

	@Before
	public void clean() {
		// dirty is a static field, so a value left by one test would otherwise trigger a reload in
		// the next one.
		MainActivity.dirty = false;
	}

	/** Books one stay the way BalanceFragment does (booking_request, then customer_details); returns the booking id. */
	static String book(String provider, int propertyId, String rateKey, String start, String end, String userToken, String deviceId) {
		RestClient_ rc = restClient();
		// The booking request is posted first. Its session BSID and session_id must then go into
		// the customer form, or the confirmation cannot be tied to this request.
		BookingRequest req = rc.getRestTemplate().postForObject(WeHostelApplication.getAPI_URL() + "/properties/booking_request?date_start=" + start + "&date_end=" + end
				+ "&property_id=" + propertyId + "&provider=" + provider + "&room_preference1=" + rateKey + "&persons1=1&currency=USD", null, BookingRequest.class);
		MultiValueMap<String, String> m = new LinkedMultiValueMap<String, String>();
		String[] kv = { "provider", provider, "property_id", String.valueOf(propertyId), "first_name", "Ana", "last_name", "Gil", "nationality", "Spain",
				"gender", "female", "email_address", "ana@example.com", "CC_name", "Ana Gil", "CC_number", "4111111111111111", "CC_expiry", "12/35", "CC_type", "Visa",
				"CC_CVV", "123", "CC_billing_address", "Calle 1", "CC_city", "Madrid", "CC_country_code", "ES", "CC_postal_code", "28001",
				"BSID", req.getSession().getBsid(), "session_id", req.getSession().getSession_id(), "user_token", userToken, "device_id", deviceId };
		// kv holds key and value side by side, so the loop steps by two. Its length must stay
		// even, or kv[i + 1] goes out of bounds.
		for (int i = 0; i < kv.length; i += 2)
			m.add(kv[i], kv[i + 1]);
		return rc.getBookingConfirmation(m).getBooking_id();
	}

	/** A stay far ahead, spread out so that bookings from other tests leave beds free. */
	static String[] stay() {
		// d is between 1 and 27, so the end day d + 2 stays between 3 and 29 within March. For
		// example, d = 5 gives "2031-03-05", "2031-03-07" and the label "Mar 5 - Mar 7", which is
		// the text the detail screen shows for the dates.
		int d = 1 + random.nextInt(27);
		return new String[] { "2031-03-" + (d < 10 ? "0" : "") + d, "2031-03-" + (d + 2 < 10 ? "0" : "") + (d + 2), "Mar " + d + " - Mar " + (d + 2) };
	}

	static int position(ListView list, String bookingId) {
		// The scan skips adapter items that are not MyBooking, and it returns -1 when no booking
		// with that id is listed.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof MyBooking && ((MyBooking) o).getId().equals(bookingId))
				return i;
		}
		return -1;
	}

	/**
	 * Reads the local database rather than the screen, to check that a fetched list was also
	 * written to storage.
	 */
	static boolean stored(String bookingId) {
		for (MyBooking b : DatabaseManager.getInstance().getAllBookings())
			if (b.getId().equals(bookingId))
				return true;
		return false;
	}

	@Test
	public void bookingsScreenListsTheBackendsBookingsAndOpensOne() {
		String[] s = stay();
		String id = book("Hw", 106, "HW106-D6", s[0], s[1], "", "test-device");
		MyBookingsActivity_ a = Robolectric.buildActivity(MyBookingsActivity_.class).setup().get();
		settle();
		ListView list = (ListView) a.findViewById(R.id.listView);
		int p = position(list, id);
		assertTrue(p >= 0);
		assertTrue(stored(id));
		// The bookings screen opens the detail screen, passing the id as an int along with the
		// name, the city and the number of nights. A two-night stay gives "2".
		shadowOf(list).performItemClick(p);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MyBookingDetailActivity_.class.getName(), i.getComponent().getClassName());
		assertEquals(Integer.parseInt(id), i.getIntExtra("bookingId", 0));
		assertEquals("Palermo Soho Hostel", i.getStringExtra("hostelName"));
		assertEquals("Buenos Aires, Argentina", i.getStringExtra("city"));
		assertEquals("2", i.getStringExtra("numNights"));
	}

	@Test
	public void bookingsPageOnMainScreenOpensABookingAndReloadsWhenDirty() {
		ActivityController<MainActivity_> c = Robolectric.buildActivity(MainActivity_.class).setup();
		MainActivity_ main = c.get();
		// Page 2 is the bookings page. The fragment is found by scanning the fragment manager,
		// because the pager creates it.
		main.pager.setCurrentItem(2);
		settle();
		MyBookingsFragment f = null;
		for (android.support.v4.app.Fragment x : main.getSupportFragmentManager().getFragments())
			if (x instanceof MyBookingsFragment)
				f = (MyBookingsFragment) x;
		assertNotNull(f);
		String[] s = stay();
		String id = book("Ean", 203, "EAN203-DBL", s[0], s[1], "", "test-device");
		// This booking was made after the page loaded, so it is not listed until a reload happens.
		assertEquals(-1, position(f.listView, id));
		// With dirty set, pausing and resuming the main screen reloads the page. The loads started
		// in between are held and only run at release(), and the reload clears the flag.
		MainActivity.dirty = true;
		hold();
		c.pause().resume();
		release();
		assertFalse(MainActivity.dirty);
		int p = position(f.listView, id);
		assertTrue(p >= 0);
		shadowOf(f.listView).performItemClick(p);
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(MyBookingDetailActivity_.class.getName(), i.getComponent().getClassName());
		assertEquals(Integer.parseInt(id), i.getIntExtra("bookingId", 0));
		assertEquals("Hotel Gran Via", i.getStringExtra("hostelName"));
	}

	@Test
	public void bookingsPageShowsBookingsFoundAfterAnEmptyListAndDropsAnswersThatComeAfterItLeft() {
		// A fresh ANDROID_ID gives a device the backend has no bookings for, so the page starts
		// with its empty text visible.
		String device = "new-device-" + random.nextInt();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
		ActivityController<MainActivity_> c = Robolectric.buildActivity(MainActivity_.class).setup();
		c.get().pager.setCurrentItem(2);
		settle();
		MyBookingsFragment f = null;
		for (android.support.v4.app.Fragment x : c.get().getSupportFragmentManager().getFragments())
			if (x instanceof MyBookingsFragment)
				f = (MyBookingsFragment) x;
		assertEquals(View.VISIBLE, f.empty.getVisibility());
		String[] s = stay();
		String id = book("Hw", 106, "HW106-D6", s[0], s[1], "", device);
		MainActivity.dirty = true;
		hold();
		c.pause().resume();
		release();
		// Once bookings arrive after the empty state, the list is shown and the empty text is
		// hidden again.
		assertEquals(View.VISIBLE, f.listView.getVisibility());
		assertEquals(View.GONE, f.empty.getVisibility());
		assertTrue(position(f.listView, id) >= 0);

		// the screen closes while both loads are under way
		MainActivity.dirty = true;
		hold();
		c.pause().resume();
		// The two loads started by resume are run one at a time while the screen still exists. The
		// screen is then destroyed before the main looper delivers what they posted.
		held.remove(0).run();
		held.remove(0).run();
		c.pause().stop().destroy();
		ShadowLooper.idleMainLooper();
		// No log lines under the fragment's tag shows that the answers arriving after destroy were
		// dropped quietly.
		assertTrue(ShadowLog.getLogsForTag("MyBookingsFragment_").isEmpty());
	}

	@Test
	public void storedListShowsFirstThenTheBackendsReplacesIt() throws Exception {
		String[] s = stay();
		String id = book("Hw", 106, "HW106-D6", s[0], s[1], "", "test-device");
		// The database manager must be initialised before getInstance() is used. The stored row is
		// built from JSON that contains only an id.
		DatabaseManager.init(RuntimeEnvironment.getApplication());
		MyBooking old = new Gson().fromJson("{\"id\":\"999999\"}", MyBooking.class);
		old.setProperty_name("Stored Hostel");
		old.setArrival("2030-01-01");
		DatabaseManager.getInstance().addBookings(old);
		hold();
		MyBookingsActivity_ a = Robolectric.buildActivity(MyBookingsActivity_.class).setup().get();
		// Idling the main looper shows what is already stored while the backend load is still
		// held. The result is one row, the stored booking.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView list = (ListView) a.findViewById(R.id.listView);
		assertEquals(0, position(list, "999999"));
		assertEquals(1, list.getAdapter().getCount());
		// Running the held load replaces the list with the backend's bookings. It also removes the
		// old booking from the database, so stored data follows the backend.
		runHeld();
		assertEquals(-1, position(list, "999999"));
		assertTrue(position(list, id) >= 0);
		assertFalse(stored("999999"));
		assertTrue(stored(id));
	}

	@Test
	public void bookingsScreenTellsWhenTheBackendCannotBeReached() {
		hold();
		MyBookingsActivity_ a = Robolectric.buildActivity(MyBookingsActivity_.class).setup().get();
		// The root URL is changed while the load is held, so when release() runs it the load tries
		// an unreachable address and shows the restError toast.
		a.restClient.setRootUrl("http://localhost:1");
		release();
		assertEquals(a.getString(R.string.restError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noBookingsAnywhereShowsTheEmptyText() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "new-device-" + random.nextInt());
		MyBookingsActivity_ a = Robolectric.buildActivity(MyBookingsActivity_.class).setup().get();
		settle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.listView).getVisibility());
	}

	static MyBookingDetailActivity_ openDetail(String id, String name, String city) {
		// The extras match the ones the list sends. numNights is fixed at "2" to fit the two-night
		// stays from stay().
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MyBookingDetailActivity_.class).putExtra("bookingId", Integer.parseInt(id))
				.putExtra("hostelName", name).putExtra("city", city).putExtra("numNights", "2");
		return Robolectric.buildActivity(MyBookingDetailActivity_.class, i).setup().get();
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void detailShowsTheBookingAndLeadsToDirectionsReviewAndMap() {
		String[] s = stay();
		String id = book("Hw", 106, "HW106-D6", s[0], s[1], "", "test-device");
		MyBookingDetailActivity_ a = openDetail(id, "Palermo Soho Hostel", "Buenos Aires, Argentina");
		settle();
		assertEquals("Palermo Soho Hostel", text(a, R.id.name));
		assertEquals("Buenos Aires, Argentina", text(a, R.id.city));
		assertEquals(s[2], text(a, R.id.dates));
		// Check-in is shown as "23 hs" for this Hw booking, while the Ean test below expects
		// "23:00".
		assertEquals("23 hs", text(a, R.id.checkIn));
		assertTrue(text(a, R.id.pay).matches("\\$\\d+\\.\\d\\d"));
		assertTrue(text(a, R.id.confirmationNumber).startsWith("WH" + id + "-"));
		assertTrue(text(a, R.id.hotelConfirmationNumber).startsWith("HW"));
		assertEquals("Subte D to Plaza Italia.", text(a, R.id.directions));
		// The hostel's pin is the last marker added to the map, so its latitude is read from the
		// end of the list.
		List<Marker> pins = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers();
		assertEquals(-34.5875, pins.get(pins.size() - 1).getPosition().latitude, 1e-4);

		a.findViewById(R.id.getThere).performClick();
		Intent geo = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		assertTrue(geo.getData().toString().startsWith("geo:0,0?q=-34.5875"));
		a.findViewById(R.id.writeReview).performClick();
		Intent review = shadowOf(a).getNextStartedActivity();
		assertEquals(WriteReviewActivity_.class.getName(), review.getComponent().getClassName());
		assertEquals(106, ((Property) review.getSerializableExtra("property")).getProperty_id());
		// R.id.close opens the full map screen, which is built from its intent to check the
		// hostel's longitude.
		a.findViewById(R.id.close).performClick();
		Intent map = shadowOf(a).getNextStartedActivity();
		assertEquals(HostelMapActivity_.class.getName(), map.getComponent().getClassName());
		assertEquals("Palermo Soho Hostel", map.getStringExtra("hostelName"));
		HostelMapActivity_ full = Robolectric.buildActivity(HostelMapActivity_.class, map).setup().get();
		pins = ((SupportMapFragment) full.getSupportFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers();
		assertEquals(-58.431, pins.get(0).getPosition().longitude, 1e-3);
	}

	@Test
	public void storedDetailShowsFirstThenTheBackendsWithoutHsForEan() {
		String[] s = stay();
		String id = book("Ean", 203, "EAN203-DBL", s[0], s[1], "", "test-device");
		RestClient_ rc = restClient();
		String json = new Gson().toJson(rc.getBooking(id, "1.0"));
		DatabaseManager.init(RuntimeEnvironment.getApplication());
		// The stored copy differs from the backend's only by name, so the screen's text shows
		// which copy is on display.
		DatabaseManager.getInstance().addBookingDetails(new Gson().fromJson(json.replace("Hotel Gran Via", "Stored Hotel"), MyBookingDetail.class));
		hold();
		MyBookingDetailActivity_ a = openDetail(id, "Hotel Gran Via", "Madrid, Spain");
		// nothing is loaded yet: cancel has nothing to act on
		a.findViewById(R.id.cancel).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The first held task shows the stored detail. The second replaces it with the backend's
		// detail.
		runHeld();
		assertEquals("Stored Hotel", text(a, R.id.name));
		runHeld();
		assertEquals("Hotel Gran Via", text(a, R.id.name));
		assertEquals("Madrid, Spain", text(a, R.id.city));
		assertEquals("23:00", text(a, R.id.checkIn));
	}

	@Test
	public void storedDetailWithoutItsPropertyShowsTheRest() {
		String[] s = stay();
		String id = book("Hw", 106, "HW106-D6", s[0], s[1], "", "test-device");
		RestClient_ rc = restClient();
		JsonObject json = new Gson().toJsonTree(rc.getBooking(id, "1.0")).getAsJsonObject();
		// The stored detail has no property, and the screen must still fill in the amount to pay
		// without it.
		json.remove("property");
		DatabaseManager.init(RuntimeEnvironment.getApplication());
		DatabaseManager.getInstance().addBookingDetails(new Gson().fromJson(json, MyBookingDetail.class));
		hold();
		MyBookingDetailActivity_ a = openDetail(id, "Palermo Soho Hostel", "Buenos Aires, Argentina");
		runHeld();
		assertTrue(text(a, R.id.pay).matches("\\$\\d+\\.\\d\\d"));
	}

	@Test
	public void cancelAsksThenSendsTheRequestAndShowsTheStatus() {
		String[] s = stay();
		String id = book("Hw", 106, "HW106-D6", s[0], s[1], "", "test-device");
		MyBookingDetailActivity_ a = openDetail(id, "Palermo Soho Hostel", "Buenos Aires, Argentina");
		settle();
		a.findViewById(R.id.cancel).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.areYouSure), shadowOf(d).getMessage().toString());
		// Confirming the dialog sends the cancel request. The button's text then shows the
		// returned status.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Cancellation: Cancelled", text(a, R.id.cancel));
		// Once the booking is cancelled, the same button shows a toast with the backend's message
		// instead of asking again.
		a.findViewById(R.id.cancel).performClick();
		settle();
		assertEquals("Booking " + id + " has been cancelled", ShadowToast.getTextOfLatestToast());

		// A newly opened detail reads the status as Cancelled, and clicking it shows the
		// "Cancelled on" toast.
		MyBookingDetailActivity_ again = openDetail(id, "Palermo Soho Hostel", "Buenos Aires, Argentina");
		settle();
		assertEquals("Cancellation: Cancelled", text(again, R.id.cancel));
		again.findViewById(R.id.cancel).performClick();
		settle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cancelled on "));
	}

	@Test
	public void cancelRefusedByTheBackendGivesTheErrorToast() {
		String[] s = stay();
		// The booking belongs to another user token and device, so the backend refuses this
		// device's cancel. The toast shows restError and the label stays unchanged.
		String id = book("Hw", 106, "HW106-D6", s[0], s[1], "ut_lucia", "other-device");
		MyBookingDetailActivity_ a = openDetail(id, "Palermo Soho Hostel", "Buenos Aires, Argentina");
		settle();
		String label = text(a, R.id.cancel);
		a.findViewById(R.id.cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(a.getString(R.string.restError), ShadowToast.getTextOfLatestToast());
		assertEquals(label, text(a, R.id.cancel));
	}
}
