/*
 * Drives the booking flow against the test backend. A property is fetched, and the beds screen
 * opens with the extras the detail screen would put. Rooms are chosen with the plus button, and
 * the intent that continue starts opens the balance screen. Helpers fill the guest and card
 * fragments and slide the booking bar, each followed by settle() so background calls and their UI
 * updates finish before the assertions. The backend's recorded bookings and the local store are
 * checked once a booking is made.
 */
package com.tormeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tormeren.backend.Backend;
import com.tormeren.app.adapter.RoomTypeAdapter;
import com.tormeren.app.domain.MyBooking;
import com.tormeren.app.domain.MyBookingDetail;
import com.tormeren.app.domain.Property;
import com.tormeren.app.domain.booking.BookingRequest;
import com.tormeren.app.rest.RestClient_;
import com.tormeren.app.utils.DatabaseManager;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10-12: available beds, booking balance with the guest and card forms, booking complete. */
public class BookingTest extends AppTest {

	/**
	 * A card number the backend accepts; the balance screen shows it as "**** 1111".
	 */
	static final String ACCEPTED = "4111111111111111";

	/**
	 * Text of a string resource, so toasts are compared with the app's own messages.
	 */
	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * A new accessor on each call over the application's preferences, so values the screens wrote
	 * are read back.
	 */
	UserPreferences_ prefs() {
		return new UserPreferences_(RuntimeEnvironment.getApplication());
	}

	/** The extras HostelDetailActivity.findBed puts, for a stay of nights starting days from now. */
	Intent bedsIntent(String provider, int id, int days, int nights) {
		// Fetched with a client signed like the screens' own, so the property extra matches what
		// the backend answers.
		RestClient_ rest = restClient();
		Property property = rest.getProperty(provider, id, "1.0");
		prefs().lastProvider().put(provider);
		// Dates are ISO text from LocalDate: days 200 and nights 3 put dateEnd 203 days ahead, and
		// numNights travels as the text "3".
		return new Intent(RuntimeEnvironment.getApplication(), AvailableBedsActivity_.class).putExtra("hostelId", id).putExtra("provider", provider)
			.putExtra("dateStart", LocalDate.now().plusDays(days).toString()).putExtra("dateEnd", LocalDate.now().plusDays(days + nights).toString())
			.putExtra("numNights", String.valueOf(nights)).putExtra("property", property);
	}

	AvailableBedsActivity beds(Intent intent) {
		// setup() takes the activity through create, start and resume; settle() then waits for the
		// background work it started and the list that work fills.
		AvailableBedsActivity beds = Robolectric.buildActivity(AvailableBedsActivity_.class, intent).setup().get();
		settle();
		return beds;
	}

	/** Taps "+" on a room row as often as asked, then continue; returns what the screen started. */
	Intent choose(AvailableBedsActivity beds, int row, int taps) {
		ListView list = (ListView) beds.findViewById(R.id.listView);
		// A row built with no recycled view; its plus button acts on the room at that position, as
		// the chosen counts in later assertions show.
		View item = list.getAdapter().getView(row, null, list);
		for (int i = 0; i < taps; i++)
			item.findViewById(R.id.plus).performClick();
		// Continue either refuses with a toast and starts nothing, giving null below, or starts
		// the balance screen.
		beds.findViewById(R.id.continueBtn).performClick();
		settle();
		return shadowOf(beds).getNextStartedActivity();
	}

	/** Starts the balance screen; as on a device, its booking request answers after the screen has resumed. */
	BookingBalanceActivity balance(Intent intent) {
		// Queueing background work during setup() keeps the booking request from answering before
		// resume; release() runs it afterwards.
		hold();
		BookingBalanceActivity balance = Robolectric.buildActivity(BookingBalanceActivity_.class, intent).setup().get();
		release();
		return balance;
	}

	String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	void fillGuest(BookingBalanceActivity a, String name, String email, boolean female) {
		a.findViewById(R.id.guestBtn).performClick();
		settle();
		// The form is the fragment tagged "guest"; its fields are set directly rather than typed.
		View form = a.getSupportFragmentManager().findFragmentByTag("guest").getView();
		int[] ids = { R.id.name, R.id.country, R.id.email };
		String[] values = { name, "Spain", email };
		for (int i = 0; i < ids.length; i++)
			((EditText) form.findViewById(ids[i])).setText(values[i]);
		((RadioButton) form.findViewById(female ? R.id.female : R.id.male)).setChecked(true);
		// Saving checks the fields: an empty one gives the completeAllData toast and leaves the
		// form on the back stack.
		form.findViewById(R.id.save).performClick();
		settle();
	}

	/** Opens the card form from whichever of its two views shows, fills it and saves. */
	View fillCard(BookingBalanceActivity a, String number, String... billing) {
		View open = a.findViewById(R.id.payInfo);
		(open.getVisibility() == View.VISIBLE ? open : a.findViewById(R.id.paymentBtn)).performClick();
		settle();
		View form = a.getSupportFragmentManager().findFragmentByTag("card").getView();
		// From index 4 on, the fields are the billing address, taken in order from billing and
		// left empty past its end: with two billing values, state, country and zip stay empty.
		int[] ids = { R.id.cardName, R.id.cardNumber, R.id.cardExpiration, R.id.cardCode, R.id.billingAddress, R.id.billingCity,
			R.id.billingStateCode, R.id.billingCountryCode, R.id.billingZipCode };
		// Expiry is two years ahead as MM/yy: a year whose last two digits are 25 gives "12/27".
		String[] values = { "Ana Garcia", number, "12/" + (LocalDate.now().getYear() % 100 + 2), "123" };
		for (int i = 0; i < ids.length; i++)
			((EditText) form.findViewById(ids[i])).setText(i < 4 ? values[i] : i - 4 < billing.length ? billing[i - 4] : "");
		form.findViewById(R.id.save).performClick();
		settle();
		return form;
	}

	void slide(BookingBalanceActivity a) {
		SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekBar);
		// setProgress alone does not call onStopTrackingTouch, so the listener is called directly,
		// as a released finger would.
		seekBar.setProgress(90);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		settle();
	}

	@Test
	public void availableBedsPassTheChosenRoomsToTheBalance() {
		// Each test books its own date range on the shared backend, so earlier bookings do not
		// change the availability it sees.
		AvailableBedsActivity beds = beds(bedsIntent("Hw", 101, 200, 3));
		assertEquals("From " + LocalDate.now().plusDays(200) + " to " + LocalDate.now().plusDays(203) + " (3 nights)", text(beds, R.id.fromTo));
		// Nothing is chosen yet, so the amount due on arrival starts at zero.
		assertEquals("Due on arrival: $ 0", text(beds, R.id.total));
		RoomTypeAdapter rooms = (RoomTypeAdapter) ((ListView) beds.findViewById(R.id.listView)).getAdapter();
		assertEquals("HW101-D6", rooms.getItem(0).getRate_key());
		assertEquals("HW101-TW", rooms.getItem(1).getRate_key());
		assertEquals(View.GONE, beds.findViewById(R.id.empty).getVisibility());

		// With no taps, continue refuses and starts nothing.
		assertEquals(null, choose(beds, 0, 0));
		assertEquals(str(R.string.selectGuestError), ShadowToast.getTextOfLatestToast());

		// a private twin is sold whole: one tap adds its two beds
		choose(beds, 0, 2);
		// The first continue already started a balance, and choose consumed that intent; rows keep
		// their counts, so this one carries both rooms.
		Intent next = choose(beds, 1, 1);
		assertEquals(BookingBalanceActivity_.class.getName(), next.getComponent().getClassName());
		assertEquals(Arrays.asList("6 Bed Mixed Dorm", "Twin Private Room"), next.getStringArrayListExtra("roomDetails"));
		assertEquals(Arrays.asList("HW101-D6", "HW101-TW"), next.getStringArrayListExtra("roomCodes"));
		assertEquals(Arrays.asList("2", "2"), next.getStringArrayListExtra("personNumbers"));
		assertEquals("Hw", next.getStringExtra("provider"));
		// The beds call stored its booking session id in the preferences.
		assertTrue(prefs().sessionBSID().get().startsWith("BS"));
	}

	@Test
	public void balanceShowsTheHostelRequestAndItsDialogs() {
		// Three taps on the dorm of hostel 103 for two nights; the balance reads its amounts from
		// the request it fetched.
		BookingBalanceActivity a = balance(choose(beds(bedsIntent("Hw", 103, 210, 2)), 0, 3));
		BalanceFragment f = (BalanceFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
		assertNotNull(f.bookingRequest);
		String total = f.bookingRequest.getPayment().getTotal();
		// Amounts show as the currency symbol, a space, then the backend's text unchanged.
		assertEquals("$ " + total, text(a, R.id.totalPrice));
		assertEquals("$ " + f.bookingRequest.getPayment().getDue_now(), text(a, R.id.dueNow));
		assertEquals("$ " + f.bookingRequest.getPayment().getDue_on_arrival(), text(a, R.id.dueArrival));
		assertEquals(View.VISIBLE, a.findViewById(R.id.balanceContainerWH).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.balanceContainerExpedia).getVisibility());
		// With a single room the text names the guest count and that room.
		assertEquals("3 guests in a 4 Bed Mixed Dorm", text(a, R.id.guestsText));
		assertEquals(f.property.getCheck_in_time().getLatest() + " hs", text(a, R.id.hourInText));
		assertFalse(text(a, R.id.checkIn).isEmpty());
		// The book bar stays hidden until both guest and card are saved.
		assertEquals(View.GONE, a.findViewById(R.id.bookLayer).getVisibility());

		a.findViewById(R.id.priceDetails).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// One row per night of the two-night stay.
		assertEquals(2, ((ViewGroup) dialog.findViewById(R.id.nightsDetailsTexts)).getChildCount());
		assertEquals("$ " + f.bookingRequest.getPayment().getNights()[1].getPrice(),
			((TextView) ((ViewGroup) dialog.findViewById(R.id.nightsDetailsPrices)).getChildAt(1)).getText().toString());
		assertEquals("$ " + f.bookingRequest.getPayment().getSubtotal(), ((TextView) dialog.findViewById(R.id.subTotalPrice)).getText().toString());
		assertEquals("City tax is included in the total.", ((TextView) dialog.findViewById(R.id.taxes_notes)).getText().toString());
		assertTrue(((TextView) ((ViewGroup) dialog.findViewById(R.id.taxDetailsTexts)).getChildAt(0)).getText().toString().startsWith("City tax 5%"));
		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());
		// a payment without a taxes object shows its details without tax rows
		JsonObject noTaxes = new Gson().toJsonTree(f.bookingRequest).getAsJsonObject();
		// Once parsed, the payment's getTaxes() is null; the fragment's field is replaced in place
		// and the next click reads it.
		noTaxes.getAsJsonObject("payment").remove("taxes");
		f.bookingRequest = new Gson().fromJson(noTaxes, BookingRequest.class);
		a.findViewById(R.id.priceDetails).performClick();
		assertEquals(0, ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.taxDetailsTexts)).getChildCount());

		a.findViewById(R.id.checkinIntructionsText).performClick();
		assertEquals(f.checkinInstructions, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		a.findViewById(R.id.cancellation_policies).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Free cancellation"));
		a.findViewById(R.id.terms_conditions).performClick();
		// Terms open in the app's web view screen rather than a dialog.
		assertEquals(WebViewActivity_.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void guestAndCardFormsRefuseGapsAndFillTheBalance() {
		AvailableBedsActivity beds = beds(bedsIntent("Hw", 101, 220, 1));
		choose(beds, 0, 1);
		BookingBalanceActivity a = balance(choose(beds, 1, 1));
		// One dorm tap adds one guest and one twin tap adds two: 3 guests in 2 rooms.
		assertEquals("3 guests in 2 rooms", text(a, R.id.guestsText));
		BalanceFragment f = (BalanceFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
		// Kept so the end of the test can check that the form round trips reuse this same object.
		Object request = f.bookingRequest;
		fillGuest(a, "", "ana@example.com", true);
		assertEquals(str(R.string.completeAllData), ShadowToast.getTextOfLatestToast());
		// The refused form stays open, so it is popped by hand before trying again.
		assertNotNull(a.getSupportFragmentManager().findFragmentByTag("guest"));
		a.getSupportFragmentManager().popBackStack();
		settle();
		fillGuest(a, "Ana Garcia", "ana@example.com", true);
		assertEquals("Ana Garcia", text(a, R.id.guestName));
		assertEquals(View.VISIBLE, a.findViewById(R.id.guestInfo).getVisibility());

		// A four-digit number is refused like an empty field.
		fillCard(a, "4111");
		assertEquals(str(R.string.completeAllData), ShadowToast.getTextOfLatestToast());
		a.getSupportFragmentManager().popBackStack();
		settle();
		// Still hidden: a saved guest alone does not allow booking.
		assertEquals(View.GONE, a.findViewById(R.id.bookLayer).getVisibility());
		fillCard(a, ACCEPTED);
		// All but the last four digits are masked.
		assertEquals("**** 1111", text(a, R.id.cardNumber));
		assertEquals(View.VISIBLE, a.findViewById(R.id.bookLayer).getVisibility());
		// coming back from the forms does not send the booking request again
		assertSame(request, ((BalanceFragment) a.getSupportFragmentManager().findFragmentById(R.id.container)).bookingRequest);

		// the saved guest is shown again when the form reopens
		a.findViewById(R.id.guestInfo).performClick();
		settle();
		// Reopening fills the form from the saved guest.
		assertEquals("ana@example.com", ((EditText) a.getSupportFragmentManager().findFragmentByTag("guest").getView().findViewById(R.id.email)).getText().toString());
	}

	@Test
	public void hotelBalanceShowsItsLayoutWarningsAndBillingForm() {
		// Provider Ean brings up the hotel layout instead of the hostel one.
		AvailableBedsActivity beds = beds(bedsIntent("Ean", 201, 230, 2));
		BookingBalanceActivity a = balance(choose(beds, 1, 1));
		BalanceFragment f = (BalanceFragment) a.getSupportFragmentManager().findFragmentById(R.id.container);
		assertEquals(View.VISIBLE, a.findViewById(R.id.balanceContainerExpedia).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.balanceContainerWH).getVisibility());
		// Here the total shows in dueNowExpedia and the due-now amount in payNowExpedia.
		assertEquals("$ " + f.bookingRequest.getPayment().getTotal(), text(a, R.id.dueNowExpedia));
		assertEquals("$ " + f.bookingRequest.getPayment().getDue_now(), text(a, R.id.payNowExpedia));
		// The hotel check-in time has no " hs" suffix, unlike the hostel one.
		assertEquals(f.property.getCheck_in_time().getLatest(), text(a, R.id.hourInText));
		// Each warning ends with a newline in the text view and is also shown as a toast.
		assertEquals("Junior Suite is non-refundable\n", text(a, R.id.warnings));
		assertEquals("Junior Suite is non-refundable", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.priceDetails).performClick();
		assertEquals("$ " + f.bookingRequest.getPayment().getTaxes().getTotal(),
			((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.taxesPrice)).getText().toString());

		// a US billing address needs its state code
		View form = fillCard(a, ACCEPTED, "1 Main St", "Boston", "", "us", "02110");
		// The billing fields show for a hotel, and an empty state code with country "us" is
		// refused.
		assertEquals(View.VISIBLE, form.findViewById(R.id.billingContainer).getVisibility());
		assertEquals(str(R.string.completeAllData), ShadowToast.getTextOfLatestToast());
		a.getSupportFragmentManager().popBackStack();
		settle();
		fillCard(a, ACCEPTED, "1 Main St", "Boston", "ma", "us", "02110");
		assertEquals("**** 1111", text(a, R.id.cardNumber));
		// Codes are saved upper-cased: "us" becomes "US" and "ma" becomes "MA".
		assertEquals("US", prefs().billingCountryCode().get());
		assertEquals("MA", prefs().billingStateCode().get());
	}

	@Test
	public void bookOpensTheConfirmationAndStoresIt() {
		// a signed-in user whose Facebook session is not open in this run
		prefs().user_token().put("ut_ana");
		Intent bedsIntent = bedsIntent("Hw", 106, 240, 3);
		// Six taps take every bed of the six-bed dorm for these dates, which the end of the test
		// relies on.
		Intent balanceIntent = choose(beds(bedsIntent), 0, 6);
		BookingBalanceActivity a = balance(balanceIntent);
		fillGuest(a, "Ana Garcia", "ana@example.com", true);
		fillCard(a, ACCEPTED);
		((CheckBox) a.findViewById(R.id.acceptConditions)).setChecked(true);
		slide(a);
		// The booking the backend recorded carries the user token stored above.
		JsonObject booked = backend.bookings().get(0);
		assertEquals("ut_ana", booked.get("user_token").getAsString());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(BookingCompleteActivity_.class.getName(), next.getComponent().getClassName());
		// The balance screen finishes as the confirmation starts.
		assertTrue(a.isFinishing());

		BookingCompleteActivity c = Robolectric.buildActivity(BookingCompleteActivity_.class, next).setup().get();
		settle();
		// The confirmation screen stores the booking under the backend's id.
		int id = booked.get("id").getAsInt();
		assertEquals("Congratulations Ana Garcia, your booking is confirmed!", text(c, R.id.congrats));
		assertEquals("Confirmation number: " + booked.get("confirmation_itinerary").getAsString(), text(c, R.id.confirmationNumber));
		MyBookingDetail stored = DatabaseManager.getInstance().getBookingDetails(id);
		// Stored dates read as a word and a day number, a dash, then another word and day number.
		assertTrue(stored.getDatesText().matches("\\w+ \\d+ - \\w+ \\d+"));
		assertEquals(String.valueOf(id), DatabaseManager.getInstance().getAllBookings().get(0).getId());

		c.findViewById(R.id.continueBtn).performClick();
		assertEquals(MyBookingsActivity_.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		c.findViewById(R.id.myBookingsButton).performClick();
		// myBookingsButton asks the next screen for tabPos 2, and continueButton asks for 0.
		assertEquals(2, shadowOf(c).getNextStartedActivity().getIntExtra("tabPos", -1));
		c.findViewById(R.id.continueButton).performClick();
		assertEquals(0, shadowOf(c).getNextStartedActivity().getIntExtra("tabPos", -1));
		c.findViewById(R.id.email).performClick();
		// Email goes through a chooser, so the mail intent sits in its EXTRA_INTENT.
		Intent mail = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(c.getString(R.string.v5_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		c.findViewById(R.id.call).performClick();
		// Item 1 of the call dialog dials the number checked below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("tel:+1(555)010-0000", shadowOf(c).getNextStartedActivity().getDataString());
		c.findViewById(R.id.tellFriends).performClick();
		assertTrue(((Intent) shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.company.example"));
		c.findViewById(R.id.review).performClick();
		assertEquals("market://details?id=com.tormeren.app", shadowOf(c).getNextStartedActivity().getDataString());

		// the dorm is now full for these dates: the beds list is empty and a stale choice is refused
		assertEquals(View.VISIBLE, beds(bedsIntent).findViewById(R.id.empty).getVisibility());
		// The earlier intent asks again for six beds that are now taken; the refusal toast names
		// the count still free.
		BookingBalanceActivity stale = balance(balanceIntent);
		assertEquals("6 Bed Mixed Dorm: only 0 guest(s) can be booked for these dates\n", ShadowToast.getTextOfLatestToast());
		// the screen stays usable: a form round trip resumes it without the refused request
		fillGuest(stale, "Ana Garcia", "ana@example.com", true);
		// The guest form still saves after the refused request.
		assertEquals("Ana Garcia", text(stale, R.id.guestName));
	}

	@Test
	public void confirmationWithNoBookingsFromTheBackendKeepsTheStoredOnes() {
		// A new device id on each run, so the backend has no bookings for it.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "new-device-" + System.nanoTime());
		DatabaseManager.init(RuntimeEnvironment.getApplication());
		// A booking stored only locally, which the empty answer must not remove.
		DatabaseManager.getInstance().addBookings(new Gson().fromJson("{\"id\":\"999999\"}", MyBooking.class));
		Robolectric.buildActivity(BookingCompleteActivity_.class).setup();
		settle();
		assertEquals("999999", DatabaseManager.getInstance().getAllBookings().get(0).getId());
		// No log lines under the generated activity's tag, so the empty answer was handled without
		// a logged error.
		assertTrue(ShadowLog.getLogsForTag("BookingCompleteActivity_").isEmpty());
	}

	@Test
	public void bookNeedsAcceptedConditionsAndSurvivesARefusedCard() {
		BookingBalanceActivity a = balance(choose(beds(bedsIntent("Hw", 102, 250, 1)), 1, 1));
		fillGuest(a, "Tom Smith", "tom@example.com", false);
		// The backend declines this number, as the toast below checks.
		fillCard(a, Backend.DECLINED_CARD);
		int before = backend.bookings().size();
		// Without accepted conditions the slide is refused before any request.
		slide(a);
		assertEquals(str(R.string.v5_booking_balance_must_accept), ShadowToast.getTextOfLatestToast());

		((CheckBox) a.findViewById(R.id.acceptConditions)).setChecked(true);
		slide(a);
		assertEquals("The card was declined", ShadowToast.getTextOfLatestToast());
		// No booking is recorded and no next screen starts; the book bar stays enabled for another
		// try.
		assertEquals(before, backend.bookings().size());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		assertTrue(a.findViewById(R.id.bookLayer).isEnabled());

		fillCard(a, ACCEPTED);
		((CheckBox) a.findViewById(R.id.acceptConditions)).setChecked(true);
		// a second slide while the booking is on its way sends nothing more
		hold();
		// While work is held, the first slide queues the booking call and the second queues
		// nothing.
		slide(a);
		slide(a);
		assertEquals(1, held.size());
		// Running the one held call books once and opens the confirmation.
		release();
		assertEquals(before + 1, backend.bookings().size());
		assertEquals(BookingCompleteActivity_.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
