/*
 * Calls the REST client directly against the backend, with the setup the app screens use, and
 * checks the answers: places, property search, booking and its price arithmetic, listing,
 * cancelling, reviews, users, feedback, device tokens and forced updates. book() runs the app's
 * three booking calls in order, from booking information to the booking request to customer
 * details. The last test writes the fetched booking and detail to the local database and reads
 * them back field by field.
 */
package com.tormeren.app;

import static org.junit.Assert.*;

import com.tormeren.app.domain.City;
import com.tormeren.app.domain.Event;
import com.tormeren.app.domain.MyBooking;
import com.tormeren.app.domain.MyBookingDetail;
import com.tormeren.app.domain.Property;
import com.tormeren.app.domain.Review;
import com.tormeren.app.domain.User;
import com.tormeren.app.domain.booking.BookingConfirmation;
import com.tormeren.app.domain.booking.BookingInfo;
import com.tormeren.app.domain.booking.BookingRequest;
import com.tormeren.app.rest.MyAuthInterceptor_;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.rest.RestClient_;
import com.tormeren.app.utils.DatabaseManager;
import com.tormeren.backend.Backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;

/** RestClient_ as the screens' initAuth() sets it up, against the backend stand-in; the local store. */
public class RestClientTest extends AppTest {

	/**
	 * V is sent as the app version on each call, and DEVICE is the device id that bookings are
	 * made and listed under.
	 */
	static final String V = "1.0", DEVICE = "test-device";

	/** As initAuth(): root URL from the application, the auth interceptor alone on the template. */
	static RestClient client(boolean signed) {
		// When signed is false the interceptor list is left empty and set on the template. The
		// client then sends no credentials, which the refusal test relies on.
		RestClient rest = new RestClient_();
		rest.setRootUrl(WeHostelApplication.getAPI_URL());
		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
		if (signed)
			interceptors.add(MyAuthInterceptor_.getInstance_(RuntimeEnvironment.getApplication()));
		rest.getRestTemplate().setInterceptors(interceptors);
		return rest;
	}

	static String day(int fromNow) {
		// LocalDate.toString() gives ISO yyyy-MM-dd, so these strings can be compared as text with
		// dates from the backend.
		return LocalDate.now().plusDays(fromNow).toString();
	}

	/** AvailableBedsActivity's booking information, then BalanceFragment's booking_request and customer_details. */
	static BookingConfirmation book(RestClient rest, String card, List<BookingConfirmation> declined) {
		String start = day(60), end = day(62);
		// The room's rate key and the session from the booking information feed the booking
		// request. Its BSID must match, which the assertion below confirms.
		BookingInfo info = rest.getBookingInfo("Hw", 101, start, end, "USD", V);
		BookingInfo.Room room = info.getRooms()[0];
		assertEquals("HW101-D6", room.getRate_key());
		assertTrue(room.getMax_guests() >= 2 && room.getPrice().getRate() > 0);
		String url = WeHostelApplication.getAPI_URL() + "/properties/booking_request?date_start=" + start + "&date_end=" + end
				+ "&property_id=101&provider=Hw&room_preference1=" + room.getRate_key() + "&persons1=2&BSID=" + info.getSession().getBsid()
				+ "&session_id=" + info.getSession().getSession_id() + "&currency=USD&settle_currency=USD";
		BookingRequest request = rest.getRestTemplate().postForObject(url, null, BookingRequest.class);
		assertNull(request.getErrors());
		assertEquals(info.getSession().getBsid(), request.getSession().getBsid());
		assertEquals(2, request.getPayment().getNights().length);
		// Total must equal the sum of the nights plus taxes, and also due_now plus due_on_arrival.
		// Each is within 0.01 because the prices are parsed as floats. For example, nights of
		// 20.00 and 22.00 with taxes of 4.20 give a total of 46.20.
		float nights = Float.valueOf(request.getPayment().getNights()[0].getPrice()) + Float.valueOf(request.getPayment().getNights()[1].getPrice());
		assertEquals(Float.valueOf(request.getPayment().getTotal()), nights + Float.valueOf(request.getPayment().getTaxes().getTotal()), 0.01);
		assertEquals(Float.valueOf(request.getPayment().getTotal()),
				Float.valueOf(request.getPayment().getDue_now()) + Float.valueOf(request.getPayment().getDue_on_arrival()), 0.01);
		// A declined attempt, when asked for, uses the same booking request before the good card
		// does, so the session is reused after a failed confirmation.
		if (declined != null)
			declined.add(rest.getBookingConfirmation(guest(request, Backend.DECLINED_CARD)));
		return rest.getBookingConfirmation(guest(request, card));
	}

	/** The form BalanceFragment.doBookingInBackground() posts. */
	static MultiValueMap<String, String> guest(BookingRequest request, String card) {
		MultiValueMap<String, String> m = new LinkedMultiValueMap<String, String>();
		String[][] kv = { { "provider", "Hw" }, { "property_id", "101" }, { "first_name", "Ana" }, { "last_name", "Lopez" }, { "nationality", "Spain" },
				{ "gender", "F" }, { "email_address", "ana@example.com" }, { "CC_phone_number", "001 (555) 010-0199" }, { "arrival_time", "18" },
				{ "CC_name", "Ana Lopez" }, { "CC_number", card }, { "CC_expiry", "12/" + (LocalDate.now().getYear() + 2) }, { "CC_type", "Visa" },
				{ "CC_CVV", "123" }, { "BSID", request.getSession().getBsid() }, { "session_id", request.getSession().getSession_id() },
				{ "user_token", "" }, { "device", "Android" }, { "latitude", "" }, { "longitude", "" }, { "device_id", DEVICE },
				{ "settle_currency", "USD" }, { "CC_billing_address", "" }, { "CC_city", "" }, { "CC_province_code", "" },
				{ "CC_country_code", "" }, { "CC_postal_code", "" }, { "tacp", "android" }, { "tacv", V } };
		for (String[] p : kv)
			m.add(p[0], p[1]);
		return m;
	}

	@Test
	public void places() {
		RestClient rest = client(true);
		// The search "Bar" matches only Barcelona.
		City[] cities = rest.getCities("Bar", V);
		assertEquals(1, cities.length);
		assertEquals("Barcelona", cities[0].getName());
		assertEquals("Spain", cities[0].getCountry().getName());
		assertEquals("Madrid", rest.getCity("40.41", "-3.70", V).getName());
		assertEquals("United Kingdom", rest.getCountries("Uni", V)[0].getName());
		Event[] events = rest.getEventsCities(V);
		assertEquals(3, events.length);
		for (Event e : events) {
			// Each event ends today or later. Comparing the strings works because both dates are
			// in ISO form.
			assertTrue(e.getDate_end().compareTo(day(0)) >= 0);
			assertTrue(e.getCover().startsWith(WeHostelApplication.getAPI_URL() + "/images/"));
		}
	}

	@Test
	public void properties() {
		RestClient rest = client(true);
		Property[] page = rest.getProperties(day(20), day(22), 1, 1, "price", "", "", "EUR", 10, "", V).getProperties();
		assertEquals(5, page.length);
		// The first call sorts by price, so each page's EUR minimum prices must not go down from
		// one property to the next.
		for (int i = 1; i < page.length; i++)
			assertTrue(Float.valueOf(page[i - 1].getMin_price().getEUR()) <= Float.valueOf(page[i].getMin_price().getEUR()));
		Property[] hotels = rest.getProperties(day(20), day(22), 1, 2, "rating", "", "", "USD", 1, "Ean", V).getProperties();
		assertEquals(1, hotels.length);
		assertEquals("Ean", hotels[0].getProvider());
		// The same query with 4 in the third argument comes back empty.
		assertEquals(0, rest.getProperties(day(20), day(22), 4, 1, "", "", "", "USD", 10, "", V).getProperties().length);

		Property p = rest.getProperty("Ean", 201, V);
		assertEquals("Barcelona", p.getLocation().getCity());
		assertTrue(p.getPromo().isHas_discount() && p.getPromo().getPrevious_rate() > p.getPromo().getCurrent_rate());
		assertTrue(p.getImages().getAll().length > 0 && p.getFacilities().length > 0 && p.getRating().getAverage_rating() > 0);
	}

	@Test
	public void bookingWithADeclinedCardThenAGoodOne() {
		List<BookingConfirmation> declined = new ArrayList<BookingConfirmation>();
		BookingConfirmation ok = book(client(true), "4111111111111111", declined);
		// The declined confirmation carries its error, and the good one's itinerary matches the
		// first booking the backend recorded.
		assertEquals("The card was declined", declined.get(0).getErrors()[0]);
		assertNull(ok.getErrors());
		assertEquals("OK", ok.getResponse());
		assertEquals(ok.getConfirmation_itinerary(), backend.bookings().get(0).get("confirmation_itinerary").getAsString());
	}

	@Test
	public void bookingsDetailAndCancellingTwice() {
		RestClient rest = client(true);
		String id = book(rest, "4111111111111111", null).getBooking_id();
		// Listing by an empty user token and DEVICE returns the new booking first.
		MyBooking[] mine = rest.getMyBookings("", DEVICE, V);
		assertEquals(id, mine[0].getId());
		assertEquals("2", mine[0].getDates().getNights());
		assertEquals("Barcelona, Spain", mine[0].getProperty().getProperty_location());

		MyBookingDetail detail = rest.getBooking(id, V);
		assertEquals("Hw", detail.getProperty().getProvider());
		assertNotNull(detail.getBill().getAmount_due());
		assertEquals("", detail.getCancellation().getStatus());

		// The first cancel reports "has been cancelled". The second reports "was already
		// cancelled" with status Cancelled, and the detail shows that status after that.
		assertTrue(rest.cancelBooking(DEVICE, "", id, V).getMessage().endsWith("has been cancelled"));
		MyBookingDetail.CancellationResponse again = rest.cancelBooking(DEVICE, "", id, V);
		assertEquals("Cancelled", again.getStatus());
		assertTrue(again.getMessage().endsWith("was already cancelled"));
		assertEquals("Cancelled", rest.getBooking(id, V).getCancellation().getStatus());
	}

	@Test
	public void reviewsReadAndWritten() {
		RestClient rest = client(true);
		// The count before writing is kept so the new review can be checked as exactly one more,
		// listed first.
		int before = rest.getReviews("Hw", 102, V).length;
		assertTrue(before >= 1);
		// As WriteReviewActivity builds it.
		MultiValueMap<String, Object> m = new LinkedMultiValueMap<String, Object>();
		String[][] kv = { { "provider", "Hw" }, { "property_id", "102" }, { "user_token", "ut_tom" }, { "rating", "4" },
				{ "description", "Quiet dorms" }, { "comment", "" }, { "tacp", "android" }, { "tacv", V } };
		for (String[] p : kv)
			m.add(p[0], p[1]);
		assertEquals("Quiet dorms", rest.writeReview(m).getDescription());
		Review[] after = rest.getReviews("Hw", 102, V);
		assertEquals(before + 1, after.length);
		assertEquals("4", after[0].getRating());
		assertNotNull(after[0].getUser().getName());
	}

	@Test
	public void usersAndNewsletter() {
		RestClient rest = client(true);
		User ana = rest.authenticate("facebook", "fb-token-ana", V);
		assertEquals("ut_ana", ana.getId());
		// Subscribing and then unsubscribing each change the flag in the answer and in the
		// backend's record.
		assertTrue(rest.SubscribeNewsLetter(ana.getId()).getSubscribe());
		assertTrue(backend.subscribed("ut_ana"));
		assertFalse(rest.UnsubscribeNewsLetter(ana.getId()).getSubscribe());
		assertFalse(backend.subscribed("ut_ana"));
	}

	@Test
	public void feedbackSourcesDeviceTokenAndForceUpdate() {
		RestClient rest = client(true);
		// The "&" must come back as it was sent, which checks that the message is sent as one form
		// value.
		rest.sendFeedback("Great app & more", "tom@example.com", V, V);
		assertEquals("Great app & more", last(backend.feedback()).get("message"));
		// As Tutorial03Fragment and MainActivity build them.
		MultiValueMap<String, String> source = new LinkedMultiValueMap<String, String>();
		source.add("referral", "A friend");
		source.add("platform", "Android");
		source.add("app_version", V);
		rest.downloadSources(source);
		assertEquals("A friend", last(backend.downloadSources()).get("referral"));
		MultiValueMap<String, String> token = new LinkedMultiValueMap<String, String>();
		token.add("token", "local-test-token");
		token.add("platform", "Android");
		token.add("user_id", "");
		rest.RegisterDeviceToken(token);
		assertEquals("local-test-token", last(backend.deviceTokens()).get("token"));

		// With a minimum of 1.0 equal to V there is no forced update. 1.1 is above V and forces
		// one. finally puts 1.0 back for later tests.
		assertFalse(rest.forceUpdate(V, V).getForce_update());
		backend.setMinVersion("1.1");
		try {
			assertTrue(rest.forceUpdate(V, V).getForce_update());
		} finally {
			backend.setMinVersion("1.0");
		}
	}

	static Map<String, String> last(List<Map<String, String>> l) {
		// Throws IndexOutOfBoundsException on an empty list.
		return l.get(l.size() - 1);
	}

	@Test
	public void requestWithoutCredentialsIsRefused() {
		try {
			client(false).getCities("Bar", V);
			fail();
		} catch (HttpClientErrorException e) {
			// A client without the auth interceptor gets HTTP 401, which RestTemplate throws as
			// HttpClientErrorException.
			assertEquals(HttpStatus.UNAUTHORIZED, e.getStatusCode());
		}
	}

	/** As MyBookingsFragment and MyBookingDetailActivity store and read them. */
	@Test
	public void localStoreRoundTrip() {
		RestClient rest = client(true);
		String id = book(rest, "4111111111111111", null).getBooking_id();
		MyBooking b = rest.getMyBookings("", DEVICE, V)[0];
		// The store keeps flat fields, so the nested dates and property values are copied onto
		// them the same way the bookings screens copy them.
		b.setNights(b.getDates().getNights());
		b.setArrival(b.getDates().getArrival());
		b.setDeparture(b.getDates().getDeparture());
		b.setProperty_id(b.getProperty().getProperty_id());
		b.setProperty_name(b.getProperty().getProperty_name());
		b.setProperty_location(b.getProperty().getProperty_location());
		b.setProperty_provider(b.getProperty().getProperty_provider());
		MyBookingDetail detail = rest.getBooking(id, V);
		detail.setCheckin(detail.getProperty().getCheck_in_time().getLatest());
		detail.setLatitude(String.valueOf(detail.getProperty().getLocation().getLatitude()));

		DatabaseManager.init(RuntimeEnvironment.getApplication());
		DatabaseManager db = DatabaseManager.getInstance();
		// Both tables are cleared, so the size checks count only this test's rows.
		db.deleteAllBookings();
		db.deleteAllBookingDetails();
		db.addBookings(b);
		db.addBookingDetails(detail);
		// The same detail is added twice, yet the count below stays at 1, so adding a detail with
		// an existing id replaces the row.
		db.addBookingDetails(detail);

		List<MyBooking> stored = db.getAllBookings();
		assertEquals(1, stored.size());
		assertEquals(id, stored.get(0).getId());
		assertEquals("2", stored.get(0).getNights());
		assertEquals(101, stored.get(0).getProperty_id());
		assertEquals("Barcelona, Spain", stored.get(0).getProperty_location());
		MyBookingDetail row = db.getBookingDetails(Integer.valueOf(id));
		assertEquals(1, db.getAllBookingDetails().size());
		assertEquals(detail.getProperty().getName(), row.getProperty().getName());
		assertEquals(detail.getBill().getAmount_due(), row.getBill().getAmount_due());
		assertEquals(detail.getDates().getArrival(), row.getDates().getArrival());
		assertEquals("", row.getCancellation().getStatus());
		assertEquals(detail.getCheckin(), row.getCheckin());
		assertEquals(detail.getLatitude(), row.getLatitude());
		// No detail is stored under id 1, so the lookup returns null.
		assertNull(db.getBookingDetails(1));
	}
}
