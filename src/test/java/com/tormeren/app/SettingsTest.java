/*
 * Checks the settings page in the main screen's pager and the contact form through Robolectric,
 * mostly by clicking views and reading the intents the activity started through next().
 * settingsPage() moves the pager to page 3 and finds that page's fragment by the tag its pager
 * adapter assigns. chosenCurrencyReachesResultPrices builds search results twice through
 * firstRowPrice() to see the chosen currency in the first row. The newsletter and contact tests
 * check what the backend field inherited from AppTest records.
 */
package com.tormeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.UUID;

import com.tormeren.app.domain.Property;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings page (currency, about/terms, e-mail, call, newsletter) and Contact us. */
public class SettingsTest extends AppTest {

	/** The main screen's settings page, as its pager shows it. */
	static Fragment settingsPage(MainActivity_ main) {
		main.pager.setCurrentItem(3);
		settle();
		// "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
		// pages, so this lookup depends on the pager using that adapter.
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
	}

	static Intent next(Activity a) {
		// Pops the next intent the activity started, or returns null when none remain.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void settingsPageOpensCurrencyPagesMailAndCalls() {
		MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
		settle();
		// Drains the intents the main screen started during startup, so later next() calls see
		// only those caused by the clicks below.
		while (next(main) != null) {
		}
		Fragment page = settingsPage(main);
		assertTrue(page instanceof SettingsFragment_);

		page.getView().findViewById(R.id.changeCurrency).performClick();
		assertEquals(UserSettingsActivity.class.getName(), next(main).getComponent().getClassName());

		page.getView().findViewById(R.id.terms).performClick();
		// The address travels under "URL"; building WebViewActivity_ from that intent shows that
		// it reaches the web view.
		Intent web = next(main);
		assertEquals("http://m.company.example/terms-app", web.getStringExtra("URL"));
		WebViewActivity_ webView = Robolectric.buildActivity(WebViewActivity_.class, web).setup().get();
		assertEquals("http://m.company.example/terms-app", shadowOf(webView.webView).getLastLoadedUrl());
		page.getView().findViewById(R.id.about).performClick();
		assertEquals("http://company.example/en/about-us-app", next(main).getStringExtra("URL"));

		page.getView().findViewById(R.id.email).performClick();
		// E-mail is wrapped in a chooser, so the SEND intent is read from its EXTRA_INTENT.
		Intent chooser = next(main);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		page.getView().findViewById(R.id.call).performClick();
		// The call button opens a dialog whose items 0 and 1 lead to different data URIs, so the
		// order of its items matters here.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("skype:example.user", next(main).getDataString());
		page.getView().findViewById(R.id.call).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("tel:+1(555)010-0100", next(main).getDataString());
	}

	/** The first row of the search results for Barcelona, started as the Find page starts them: symbol and price. */
	static String firstRowPrice() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HostelsMapActivity_.class);
		i.putExtra("cityName", "Barcelona").putExtra("city", 1).putExtra("dateStart", "2031-05-01").putExtra("dateEnd", "2031-05-03")
				.putExtra("numNights", "2");
		HostelsMapActivity_ results = Robolectric.buildActivity(HostelsMapActivity_.class, i).setup().get();
		settle();
		ListView list = (ListView) results.findViewById(android.R.id.list);
		// Measuring and laying out the list by hand creates its child views, so getChildAt can
		// return the first row after the headers; the 4000 px height leaves room for it.
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		View row = list.getChildAt(list.getHeaderViewsCount());
		Property p = (Property) list.getItemAtPosition(list.getHeaderViewsCount());
		// An Ean property with a discount is ruled out, so the shown price can be compared with
		// the plain minimum price.
		assertFalse(p.getProvider().equals("Ean") && p.getPromo().isHas_discount());
		String shown = ((TextView) row.findViewById(R.id.currency)).getText() + " " + ((TextView) row.findViewById(R.id.price)).getText();
		// Returns three space-separated fields: symbol, shown price, and USD/EUR joined by "/";
		// callers split on spaces, so no field may contain one.
		return shown + " " + p.getMin_price().getUSD() + "/" + p.getMin_price().getEUR();
	}

	@Test
	public void chosenCurrencyReachesResultPrices() {
		UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
		ListPreference currency = (ListPreference) settings.findPreference("prefCurrency");
		// The preference starts at the application's default currency, which has to be dollars for
		// the first check to pass.
		assertEquals(WeHostelApplication.getDefaultcurrency(), currency.getValue());
		String[] usd = firstRowPrice().split(" ");
		assertEquals("$", usd[0]);
		assertEquals(Float.parseFloat(usd[2].split("/")[0]), Float.parseFloat(usd[1]), 0.001);

		// Setting the ListPreference value stores it, so the next results built show euros.
		currency.setValue("EUR");
		String[] eur = firstRowPrice().split(" ");
		assertEquals("€", eur[0]);
		assertEquals(Float.parseFloat(eur[2].split("/")[1]), Float.parseFloat(eur[1]), 0.001);
	}

	@Test
	public void newsletterSubscribeAndUnsubscribeToastTheBackendsState() {
		// A Facebook sign-in (e.g. for a review) leaves its token; no user token yet.
		UserPreferences_ prefs = new UserPreferences_(RuntimeEnvironment.getApplication());
		// A random Facebook token is left with no user token; subscribing must then store a user
		// token, which the backend is asked about.
		prefs.fb_access_token().put("fb-token-" + UUID.randomUUID());
		MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
		settle();
		Fragment page = settingsPage(main);

		page.getView().findViewById(R.id.subscribe).performClick();
		settle();
		assertEquals(main.getString(R.string.settings_notifications_message_subscribe), ShadowToast.getTextOfLatestToast());
		String user = prefs.user_token().get();
		assertEquals(Boolean.TRUE, backend.subscribed(user));

		page.getView().findViewById(R.id.unsubscribe).performClick();
		settle();
		assertEquals(main.getString(R.string.settings_notifications_message_unsubscribe), ShadowToast.getTextOfLatestToast());
		assertEquals(Boolean.FALSE, backend.subscribed(user));
	}

	@Test
	public void contactUsChecksTheFormSendsItAndHandsOnCalls() {
		ContactUsActivity_ contact = Robolectric.buildActivity(ContactUsActivity_.class).setup().get();
		EditText email = (EditText) contact.findViewById(R.id.email), feedback = (EditText) contact.findViewById(R.id.feedback);

		// With only the feedback filled in, the send is refused with completeAllData.
		feedback.setText("Great app");
		contact.findViewById(R.id.send).performClick();
		settle();
		assertEquals(contact.getString(R.string.completeAllData), ShadowToast.getTextOfLatestToast());

		// A random suffix makes the message unique, so the search of stored feedback cannot match
		// an earlier run.
		String message = "Please add Lisbon " + UUID.randomUUID();
		email.setText("ana@example.com");
		feedback.setText(message);
		contact.findViewById(R.id.send).performClick();
		settle();
		assertEquals(contact.getString(R.string.emailSent), ShadowToast.getTextOfLatestToast());
		boolean stored = false;
		for (Map<String, String> f : backend.feedback())
			stored |= f.get("message").equals(message) && f.get("email_address").equals("ana@example.com");
		assertTrue(stored);

		// The phone and the other call button each start a view intent for their own URI.
		contact.findViewById(R.id.phone).performClick();
		assertEquals("tel:+1(555)010-0000", next(contact).getDataString());
		contact.findViewById(R.id.skype).performClick();
		assertEquals("skype:support.caller", next(contact).getDataString());
	}

	@Test
	public void contactUsToastsAFailedSend() {
		ContactUsActivity_ contact = Robolectric.buildActivity(ContactUsActivity_.class).setup().get();
		((EditText) contact.findViewById(R.id.email)).setText("not-an-address");
		((EditText) contact.findViewById(R.id.feedback)).setText("Hello");
		// An address that is not valid makes the send fail, which must toast restError.
		contact.findViewById(R.id.send).performClick();
		settle();
		assertEquals(contact.getString(R.string.restError), ShadowToast.getTextOfLatestToast());
	}
}
