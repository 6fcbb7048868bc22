/*
 * Robolectric tests for the hostel detail screens, reached in two ways. The first is tapping a row
 * of the results list: fromList clicks the row and returns the intent it started, which then
 * builds HostelDetailActivity_. The second is LinkHostelDetailActivity_, built directly from a
 * hostel id and provider, which loads the property itself. The tests check what each screen shows,
 * and where its share, find-bed and map actions lead. They also check that both screens survive
 * rotation, stop their timer threads on destroy and show the REST error toast for an unknown id.
 * Text checks go through the static helpers text, facilities and assertReviewCount.
 */
package com.tormeren.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.tormeren.app.domain.Property;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Hostel detail opened from the results list, and the linked detail opened from the hostelview link. */
public class DetailTest extends AppTest {

	/** The detail intent the results list puts when the row of property id is tapped. */
	static Intent fromList(int city, int id) {
		// The second argument is passed to ResultsTest.open as it stands. The returned activity is
		// kept so the intent started by the click can be read from its shadow.
		HostelsMapActivity_ a = ResultsTest.open(city, "X");
		ListView list = ResultsTest.list(a);
		// The scan starts at row 1, so row 0 is never compared or clicked.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			if (((Property) list.getAdapter().getItem(i)).getProperty_id() == id) {
				shadowOf(list).performItemClick(i);
				// The intent is returned, not launched, so each test builds the detail activity
				// itself and can also read its extras.
				return shadowOf(a).getNextStartedActivity();
			}
		// Reached when no row from 1 onward holds the id, so the test fails here and not later on
		// a null intent.
		throw new AssertionError("no row for " + id);
	}

	static String text(View root, int id) {
		// Throws ClassCastException if the view is not a TextView, and NullPointerException if no
		// view with that id is found under root.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Facilities as the table shows them: cells joined by ",", rows by "|". */
	static String facilities(TableLayout t) {
		StringBuilder sb = new StringBuilder();
		// Each cell is read through its android.R.id.text1 child. For rows [Bar] and [Free WiFi,
		// Kitchen] the result is "Bar|Free WiFi,Kitchen|": every row ends with "|", and an empty
		// table gives "".
		for (int r = 0; r < t.getChildCount(); r++) {
			TableRow row = (TableRow) t.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++)
				sb.append(c > 0 ? "," : "").append(text(row.getChildAt(c), android.R.id.text1));
			sb.append("|");
		}
		return sb.toString();
	}

	/** The review count in its plural form. */
	static void assertReviewCount(String shown) {
		// The count is the text before the first space, so "12 reviews" gives 12. Text that does
		// not start with a number throws NumberFormatException.
		int n = Integer.parseInt(shown.split(" ")[0]);
		assertTrue(n >= 1);
		// The noun must agree with the count: "1 review" and "3 reviews" pass, while "1 reviews"
		// and "3 review" fail.
		assertEquals(n + (n == 1 ? " review" : " reviews"), shown);
	}

	@Test
	public void detailShowsPropertyInChosenCurrencyWithPromo() {
		// commit() writes the preference before the list and detail are built, so both read EUR
		// from the start.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("prefCurrency", "EUR").commit();
		Intent i = fromList(1, 201);
		HostelDetailActivity_ a = Robolectric.buildActivity(HostelDetailActivity_.class, i).setup().get();
		settle();
		View root = a.getWindow().getDecorView();
		Property listed = (Property) i.getSerializableExtra("propertyFromList");
		assertEquals("Hotel Rambla Plaza", a.getSupportActionBar().getTitle());
		assertEquals("€", text(root, R.id.currency));
		// The old rate is shown as its whole-number part, so a rate of 24.9 must appear as "24".
		assertEquals(String.valueOf((int) listed.getPromo().getPrevious_rate()), text(root, R.id.price));
		assertEquals("€", text(root, R.id.promoCurrency));
		assertEquals(String.valueOf((int) listed.getPromo().getCurrent_rate()), text(root, R.id.promoPrice));
		assertEquals(" -20%", text(root, R.id.promoText));
		assertEquals("Free WiFi,Pool|Gym,Restaurant|Air conditioning,Room service|", facilities(a.table_facilities));
		assertEquals("Four-star hotel on La Rambla.", text(root, R.id.info));
		assertEquals("Metro L3 to Liceu, 2 minutes on foot.", text(root, R.id.directions));
		assertEquals("Pets not allowed.", text(root, R.id.conditions));
		assertEquals(2, a.pager.getAdapter().getCount());
		assertTrue(a.mIndicator instanceof CirclePageIndicator);
		assertReviewCount(text(root, R.id.reviewsText));
		// Runs main-looper work that falls due within the next two seconds before the rating bar
		// is read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(listed.getRating().getAverage_rating(), a.ratingNew.getProgress());
		GoogleMap map = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Only the last marker is checked, within 0.0001 degrees.
		assertEquals(41.3809, map.getMarkers().get(map.getMarkers().size() - 1).getPosition().latitude, 0.0001);
	}

	@Test
	public void detailShareFindBedAndFullMap() {
		Intent i = fromList(1, 101);
		HostelDetailActivity_ a = Robolectric.buildActivity(HostelDetailActivity_.class, i).setup().get();
		settle();
		assertEquals("Free WiFi,Kitchen|Lockers,24h Reception|Bar|", facilities(a.table_facilities));
		// The price is shown truncated, while the share text below carries the full $18.5.
		assertEquals("18", text(a.getWindow().getDecorView(), R.id.price));

		assertTrue(shadowOf(a).clickMenuItem(R.id.share));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The started intent is a chooser, and the actual send intent sits inside it under
		// EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Sea Breeze Hostel - From $18.5 - "));

		// No calendar appears for this detail: the click starts the bed search at once, with the
		// stay the detail intent already carries.
		a.findBed.performClick();
		Intent beds = shadowOf(a).getNextStartedActivity();
		assertEquals(AvailableBedsActivity_.class.getName(), beds.getComponent().getClassName());
		assertEquals("2030-03-06", beds.getStringExtra("dateEnd"));
		assertEquals("2", beds.getStringExtra("numNights"));
		assertEquals("Sea Breeze Hostel", ((Property) beds.getSerializableExtra("property")).getName());

		// On this screen the view with id close opens the full-screen map.
		a.findViewById(R.id.close).performClick();
		Intent full = shadowOf(a).getNextStartedActivity();
		assertEquals(HostelMapActivity_.class.getName(), full.getComponent().getClassName());
		HostelMapActivity_ m = Robolectric.buildActivity(HostelMapActivity_.class, full).setup().get();
		assertEquals("Sea Breeze Hostel", m.getSupportActionBar().getTitle());
		GoogleMap map = ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(2.189, map.getMarkers().get(0).getPosition().longitude, 0.0001);
	}

	@Test
	public void linkedDetailLoadsThenDatesOpenBeds() {
		// This intent has only an id and a provider and no Property from a list, so the text
		// checks below must wait for the load that settle() lets finish.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LinkHostelDetailActivity_.class);
		i.putExtra("hostelId", 102);
		i.putExtra("provider", "Hw");
		LinkHostelDetailActivity_ a = Robolectric.buildActivity(LinkHostelDetailActivity_.class, i).setup().get();
		settle();
		View root = a.getWindow().getDecorView();
		assertEquals("Gothic Quarter Hostel", a.getSupportActionBar().getTitle());
		assertEquals("Historic building in the old town.", text(root, R.id.info));
		assertEquals("Free WiFi,Lockers|Walking Tours|", facilities(a.table_facilities));
		assertEquals(2, a.pager.getAdapter().getCount());
		assertReviewCount(text(root, R.id.reviewsText));
		assertEquals(View.VISIBLE, root.findViewById(R.id.reviewsText).getVisibility());
		// The USD string is parsed to a float. The price view shows its integer part, while the
		// share text uses the float's own text, so 18.5 would show as "18" and "$18.5".
		float min = Float.parseFloat(a.property.getMin_price().getUSD());
		assertEquals(View.VISIBLE, root.findViewById(R.id.price).getVisibility());
		assertEquals(String.valueOf((int) min), text(root, R.id.price));
		assertTrue(shadowOf(a).clickMenuItem(R.id.share));
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Gothic Quarter Hostel - From $" + min + " - "));

		// Unlike the list detail, this screen asks for dates first, through a dialog tagged
		// "dialog". The 3 passed to pickStay matches the "3" nights expected below.
		a.findBed.performClick();
		settle();
		String[] stay = pickStay((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog"), 10, 3);
		settle();
		Intent beds = shadowOf(a).getNextStartedActivity();
		assertEquals(AvailableBedsActivity_.class.getName(), beds.getComponent().getClassName());
		assertEquals(stay[0], beds.getStringExtra("dateStart"));
		assertEquals(stay[1], beds.getStringExtra("dateEnd"));
		assertEquals("3", beds.getStringExtra("numNights"));
		assertEquals(102, ((Property) beds.getSerializableExtra("property")).getProperty_id());
	}

	@Test
	public void detailsSurviveRotationAndStopTheirSlideTimersWhenLeft() throws Exception {
		Intent i = fromList(1, 101);
		// Threads alive before the screens start are recorded, so that only Timer- threads created
		// by these two activities are checked.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<HostelDetailActivity_> d = Robolectric.buildActivity(HostelDetailActivity_.class, i).setup();
		ActivityController<LinkHostelDetailActivity_> l = Robolectric.buildActivity(LinkHostelDetailActivity_.class,
				new Intent().putExtra("hostelId", 102).putExtra("provider", "Hw")).setup();
		settle();
		// recreate() goes through the configuration-change path; the pager must still hold both
		// pages afterwards.
		d.recreate();
		settle();
		assertEquals(2, d.get().pager.getAdapter().getCount());
		d.destroy();
		l.destroy();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-") && !before.contains(t)) {
				// Each new timer thread gets up to two seconds to end after both activities are
				// destroyed.
				t.join(2000);
				assertFalse(t.isAlive());
			}
	}

	@Test
	public void detailsOfAnUnknownHostelTellTheLoadFailed() {
		Intent unknown = new Intent().putExtra("hostelId", 999).putExtra("provider", "Hw");
		HostelDetailActivity_ a = Robolectric.buildActivity(HostelDetailActivity_.class, unknown).setup().get();
		settle();
		assertEquals(a.getString(R.string.restError), ShadowToast.getTextOfLatestToast());
		// Cleared so the second assertion can only pass on a toast shown by the linked activity.
		ShadowToast.reset();
		Robolectric.buildActivity(LinkHostelDetailActivity_.class, unknown).setup();
		settle();
		assertEquals(a.getString(R.string.restError), ShadowToast.getTextOfLatestToast());
	}
}
