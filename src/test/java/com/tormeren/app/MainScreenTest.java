/*
 * Drives MainActivity_ through Robolectric from a launcher intent, from deep-link intents and from
 * newIntent calls, and checks which screen each one opens and what extras it carries. start()
 * builds and settles the activity. next() and drain() read the shadow's queue of started
 * activities, so each check first empties the queue and then reads only the intent its own action
 * produced. The push-id test starts the app three times and changes stored preferences between
 * starts. The side-menu tests open and click rows through menuRow() and deliver the intents they
 * produce back to the running main screen.
 */
package com.tormeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** GUIDE jobs 1-3: start, deep links and the side menu of MainActivity_. */
public class MainScreenTest extends AppTest {

	/**
	 * setup() takes the activity through create, start and resume, and settle() is called before
	 * the controller is returned, so callers assert on a screen whose start-up work has already
	 * run.
	 */
	static ActivityController<MainActivity_> start(Intent intent) {
		ActivityController<MainActivity_> main = Robolectric.buildActivity(MainActivity_.class, intent).setup();
		settle();
		return main;
	}

	static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity_.class.getName());
	}

	static Intent link(String uri) {
		// Setting the class name makes the VIEW intent explicit, so the link goes straight to
		// MainActivity_ with the parsed URI as its data.
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName(RuntimeEnvironment.getApplication(), MainActivity_.class.getName());
	}

	/** The next screen started after the ones already seen (the tutorial of the first run is skipped). */
	static Intent next(Activity activity) {
		Intent intent;
		// Each pass takes one intent off the queue and discards it if it targets TutorialActivity.
		// For example, a queue of [TutorialActivity, HostelsMapActivity_] yields the map intent.
		// An intent with no component, such as the store link, is returned as it is, and an empty
		// queue gives null.
		do {
			intent = shadowOf(activity).getNextStartedActivity();
		} while (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(TutorialActivity.class.getName()));
		return intent;
	}

	static void drain(Activity activity) {
		// The loop has no body because getNextStartedActivity() removes one intent per call, so it
		// stops only when the queue is empty.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
	}

	static boolean onScreen(Activity activity, int id) {
		View view = activity.findViewById(id);
		// isShown() also requires every ancestor to be visible, and getGlobalVisibleRect() is
		// false when no part of the view lies inside the window. If the id is not in the layout,
		// findViewById returns null and this throws.
		return view.isShown() && view.getGlobalVisibleRect(new Rect());
	}

	@Test
	public void startsOnFindPageUnderActionBarWithoutUpdateDialog() {
		MainActivity_ main = start(launcher()).get();
		assertTrue(main.getSupportActionBar().isShowing());
		assertEquals(0, main.pager.getCurrentItem());
		assertTrue(onScreen(main, R.id.where));
		assertTrue(onScreen(main, R.id.main_search_button));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void forceUpdateDialogWhenBackendAsksOpensStore() {
		// A minimum version of 2.0 makes the start-up check demand an update. The finally block
		// puts 1.0 back, so later tests start without the dialog even if an assertion here fails.
		backend.setMinVersion("2.0");
		try {
			MainActivity_ main = start(launcher()).get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			// The queue is emptied before the click, so next() returns the store intent rather
			// than anything the start queued.
			drain(main);
			dialog.findViewById(R.id.ok).performClick();
			assertEquals(Uri.parse("market://details?id=com.tormeren.app"), next(main).getData());
		} finally {
			backend.setMinVersion("1.0");
		}
	}

	@Test
	public void pushIdIsMadeStoredSentThenResentAndRemadeAfterUpdate() {
		UserPreferences_ prefs = start(launcher()).get().userPreferences;
		// The first start creates an id with the "local-" prefix, stores it under version code 1,
		// and sends it with an empty user_id because no one is signed in.
		String id = prefs.GCM_Registration_Id().get();
		assertTrue(id.startsWith("local-"));
		assertEquals(1, prefs.GCM_Registered_WH_App_Version().get());
		assertTrue(backend.deviceTokens().contains(Map.of("token", id, "platform", "Android", "user_id", "")));

		// The next start sends the stored id again (now with the signed-in user), without a new one.
		prefs.user_token().put("ut_ana");
		// This start sends the same stored id again. The user_id now comes from the token put just
		// before it.
		start(launcher());
		assertEquals(id, prefs.GCM_Registration_Id().get());
		assertTrue(backend.deviceTokens().contains(Map.of("token", id, "platform", "Android", "user_id", "ut_ana")));

		// An id stored under another app version code is made again.
		prefs.GCM_Registered_WH_App_Version().put(0);
		// Version code 0 no longer matches the stored 1, so this start makes a new id and sends
		// that one instead.
		start(launcher());
		String remade = prefs.GCM_Registration_Id().get();
		assertNotEquals(id, remade);
		assertTrue(backend.deviceTokens().contains(Map.of("token", remade, "platform", "Android", "user_id", "ut_ana")));
	}

	@Test
	public void deepLinksFillTheMainScreen() {
		// The expected dateStart is today in the same yyyy-MM-dd form the extra uses.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
		Location madrid = new Location(LocationManager.NETWORK_PROVIDER);
		madrid.setLatitude(40.42);
		madrid.setLongitude(-3.70);
		// The hereandtonight link needs a location, so the network provider's last known fix is
		// set to Madrid. The map intent then carries city 2, today's date and one night.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, madrid);

		MainActivity_ main = start(link("tormeren://initialview?hereandtonight=1")).get();
		Intent map = next(main);
		assertEquals(HostelsMapActivity_.class.getName(), map.getComponent().getClassName());
		assertEquals("Madrid", map.getStringExtra("cityName"));
		assertEquals(2, map.getIntExtra("city", 0));
		assertEquals(today, map.getStringExtra("dateStart"));
		assertEquals("1", map.getStringExtra("numNights"));

		// The number of nights comes from the two dates: from 2030-05-01 to 2030-05-04 is 3
		// nights, sent as the string "3".
		main = start(link("tormeren://cityview?city_id=1&city_name=Barcelona&date_start=2030-05-01&date_end=2030-05-04")).get();
		map = next(main);
		assertEquals(HostelsMapActivity_.class.getName(), map.getComponent().getClassName());
		assertEquals("Barcelona", map.getStringExtra("cityName"));
		assertEquals(1, map.getIntExtra("city", 0));
		assertEquals("2030-05-01", map.getStringExtra("dateStart"));
		assertEquals("2030-05-04", map.getStringExtra("dateEnd"));
		assertEquals("3", map.getStringExtra("numNights"));

		// This link starts no other screen. It switches the pager to page 1 and stores its origin
		// parameter as the install origin.
		main = start(link("tormeren://hottripsview?origin=newsletter&track=1")).get();
		assertEquals(1, main.pager.getCurrentItem());
		assertTrue(onScreen(main, R.id.listView));
		assertEquals("newsletter", main.userPreferences.installOrigin().get());

		main = start(link("tormeren://hostelview?property_id=201&provider=Ean")).get();
		Intent hostel = next(main);
		assertEquals(LinkHostelDetailActivity_.class.getName(), hostel.getComponent().getClassName());
		assertEquals(201, hostel.getIntExtra("hostelId", 0));
		assertEquals("Ean", hostel.getStringExtra("provider"));
	}

	@Test
	public void linksWithANonNumericIdOpenOnlyTheMainScreen() {
		// A property_id or city_id that is not a number starts no screen, and the pager stays on
		// page 0.
		MainActivity_ main = start(link("tormeren://hostelview?property_id=abc&provider=Ean")).get();
		assertNull(next(main));
		main = start(link("tormeren://cityview?city_id=bcn&city_name=Barcelona&date_start=2030-05-01&date_end=2030-05-04")).get();
		assertNull(next(main));
		assertEquals(0, main.pager.getCurrentItem());

		ActivityController<MainActivity_> controller = start(launcher());
		drain(controller.get());
		// The same rule holds when the link arrives through newIntent on a screen that is already
		// running, not just at creation.
		controller.newIntent(link("tormeren://hottripsview?h=abc"));
		assertNull(next(controller.get()));
	}

	@Test
	public void hostelLinkOnNewIntentOpensThatHostelOnce() {
		ActivityController<MainActivity_> controller = start(launcher());
		MainActivity_ main = controller.get();
		drain(main);
		// h=102 opens HostelDetailActivity_, not LinkHostelDetailActivity_, with the id passed as
		// an int extra.
		controller.newIntent(link("tormeren://hottripsview?h=102"));
		Intent hostel = next(main);
		assertEquals(HostelDetailActivity_.class.getName(), hostel.getComponent().getClassName());
		assertEquals(102, hostel.getIntExtra("hostelId", 0));
		// The detail screen is then built from that very intent, to check that the extra is enough
		// for it to load the hostel's title and info.
		HostelDetailActivity_ detail = Robolectric.buildActivity(HostelDetailActivity_.class, hostel).setup().get();
		settle();
		assertEquals("Gothic Quarter Hostel", detail.getSupportActionBar().getTitle());
		assertEquals("Historic building in the old town.", ((TextView) detail.findViewById(R.id.info)).getText().toString());
		controller.newIntent(link("tormeren://hottripsview?h=103"));
		// A second hostel link delivered to the same activity starts nothing, so the hostel link
		// is acted on only once.
		assertNull(next(main));
	}

	/** Opens the side menu from the home button, clicks a row and checks the menu closed. */
	static void menuRow(Activity activity, int position) {
		MenuBaseActivity screen = (MenuBaseActivity) activity;
		// Clicking the home item opens the sliding menu, and the assertion confirms this before
		// the row is clicked.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(screen.slidingMenu.isMenuShowing());
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// performItemClick needs a view, so the adapter builds one for the row. The row id is
		// taken from the list for the same position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		assertFalse(screen.slidingMenu.isMenuShowing());
		settle();
	}

	@Test
	public void sideMenuRowsReachTheirScreens() {
		ActivityController<MainActivity_> controller = start(launcher());
		MainActivity_ main = controller.get();
		drain(main);
		menuRow(main, 1);
		assertEquals(1, main.pager.getCurrentItem());
		// Rows 0 and 1 only switch the pager's page, so they start no screen and next() stays
		// null.
		menuRow(main, 0);
		assertEquals(0, main.pager.getCurrentItem());
		assertNull(next(main));

		Class<?>[] screens = { MyBookingsActivity_.class, UserSettingsActivity.class, ContactUsActivity_.class, WebViewActivity_.class };
		// Rows 2 to 5 each start the screen at index row minus 2 in screens. Each screen is then
		// built from its intent to check that it can start from it.
		for (int row = 2; row < 6; row++) {
			menuRow(main, row);
			Intent intent = next(main);
			assertEquals(screens[row - 2].getName(), intent.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(screens[row - 2].asSubclass(Activity.class), intent).setup().get();
			settle();
			// Row 5 is the web page, so the URL its web view last loaded is checked.
			if (row == 5) assertEquals("http://company.example/en/about-us-app", shadowOf(((WebViewActivity_) screen).webView).getLastLoadedUrl());
		}

		// From another screen, Hot and Find open the running main screen on their page (tabPos).
		Activity bookings = Robolectric.buildActivity(MyBookingsActivity_.class, new Intent()).setup().get();
		settle();
		drain(bookings);
		menuRow(bookings, 1);
		Intent hot = next(bookings);
		assertEquals(MainActivity_.class.getName(), hot.getComponent().getClassName());
		// The intent from the bookings screen's menu is delivered to the existing main controller
		// with newIntent. Its page extra then moves the running pager.
		controller.newIntent(hot);
		assertEquals(1, main.pager.getCurrentItem());
		menuRow(bookings, 0);
		controller.newIntent(next(bookings));
		assertEquals(0, main.pager.getCurrentItem());
	}
}
