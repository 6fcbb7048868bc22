/*
 * Drives the review screens and the push-message path through Robolectric. openReviews() builds a
 * hostel detail screen, taps its review count and builds ReviewsActivity_ from the intent it
 * started; this is how each reviews test reaches the list. listed() repeats that chain to read
 * back what is stored after a send, and find() locates a review by its description. deliver()
 * sends a receive broadcast, builds the service it started, waits until that service stops itself
 * and returns the notifications posted so far. waitFor() repeats settle() until a condition holds
 * or 15 seconds pass.
 */
package com.tormeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.tormeren.app.adapter.ReviewItemView;
import com.tormeren.app.adapter.ReviewItemView_;
import com.tormeren.app.domain.Property;
import com.tormeren.app.domain.Review;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Reviews, review detail, writing a review (with sign-in) and the push message asking for one. */
public class ReviewsTest extends AppTest {

	@Test
	public void reviewsOfAHotelListThemAndOpenOne() {
		// Hotel 201 from Ean is opened through its detail screen, so the list title is the
		// property name.
		ReviewsActivity_ reviews = openReviews(201, "Ean");
		ListView list = (ListView) reviews.findViewById(R.id.listView);
		int n = list.getAdapter().getCount();
		assertEquals("Hotel Rambla Plaza", reviews.getSupportActionBar().getTitle());
		// The count label uses the plural resource with the adapter count as both quantity and
		// argument, so it follows however many reviews come back.
		assertEquals(reviews.getResources().getQuantityString(R.plurals.reviews, n, n), text(reviews, R.id.reviewsQty));
		int pos = find(list, "Lovely pool");
		// The row is built with a null convertView, so the check does not depend on what the list
		// has laid out.
		View row = list.getAdapter().getView(pos, null, list);
		assertEquals("Lovely pool", ((TextView) row.findViewById(R.id.description)).getText().toString());

		shadowOf(list).performItemClick(pos);
		// The intent the click started feeds a new ReviewDetailActivity_, which must show the
		// author, the date written out in full, and both the description and the comment.
		ReviewDetailActivity_ one = Robolectric.buildActivity(ReviewDetailActivity_.class, shadowOf(reviews).getNextStartedActivity()).setup().get();
		settle();
		assertEquals("Tom Baker", text(one, R.id.userName));
		assertEquals("July 15, 2024", text(one, R.id.date));
		assertEquals("Lovely pool", text(one, R.id.reviewDescription));
		assertEquals("Rooftop pool with a view of the city.", text(one, R.id.reviewComment));

		// The write-review button on the list leads to WriteReviewActivity_.
		reviews.findViewById(R.id.writeReview).performClick();
		Intent toForm = shadowOf(reviews).getNextStartedActivity();
		assertEquals(WriteReviewActivity_.class.getName(), toForm.getComponent().getClassName());
	}

	@Test
	public void aHostelWithoutReviewsShowsTheEmptyText() {
		// Property 203 has no reviews, so the empty text replaces the list and the count reads "0
		// reviews".
		ReviewsActivity_ reviews = openReviews(203, "Ean");
		assertEquals(View.VISIBLE, reviews.findViewById(R.id.empty).getVisibility());
		assertEquals(View.GONE, reviews.findViewById(R.id.listView).getVisibility());
		assertEquals("0 reviews", text(reviews, R.id.reviewsQty));
	}

	@Test
	public void reviewsThatFailToLoadSaySo() {
		// The Property is built straight from JSON because id 999 is expected not to load; rating
		// is an empty object, so Gson gives it an object rather than null.
		Property gone = new Gson().fromJson("{property_id:999,provider:'Hw',name:'Gone Hostel',rating:{}}", Property.class);
		ReviewsActivity_ reviews = Robolectric.buildActivity(ReviewsActivity_.class,
				new Intent().putExtra("property", gone)).setup().get();
		settle();
		assertEquals(reviews.getString(R.string.restError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReviewWithAnUnreadableDateStillShows() {
		// created_at holds text that is not a date, and binding must still fill in the description
		// instead of failing.
		Review r = new Gson().fromJson("{rating:'4',description:'Odd date',created_at:'last summer',user:{name:'Ann'}}", Review.class);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// ReviewItemView_.build needs a context, so a bare Activity is set up only to host the
		// row.
		ReviewItemView row = ReviewItemView_.build(a);
		row.bind(new AQuery(row), r);
		assertEquals("Odd date", ((TextView) row.findViewById(R.id.description)).getText().toString());
	}

	@Test
	public void writeAReviewWithAToken() {
		// A user token stored beforehand lets the send go straight out, with no sign-in.
		new UserPreferences_(RuntimeEnvironment.getApplication()).user_token().put("ut_lucia");
		ReviewsActivity_ reviews = openReviews(104, "Hw");
		reviews.findViewById(R.id.writeReview).performClick();
		WriteReviewActivity_ form = Robolectric.buildActivity(WriteReviewActivity_.class, shadowOf(reviews).getNextStartedActivity()).setup().get();
		settle();
		assertEquals("Sol Central Hostel", text(form, R.id.hostelData));
		RatingBar rating = (RatingBar) form.findViewById(R.id.rating);
		EditText title = (EditText) form.findViewById(R.id.title);

		// Two incomplete forms, first a zero rating with a title and then a rating with an empty
		// title, must both toast completeAllData; the reset between them stops the second
		// assertion from passing on the first toast.
		rating.setRating(0);
		title.setText("Quiet nights");
		form.findViewById(R.id.send).performClick();
		settle();
		assertEquals(form.getString(R.string.completeAllData), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		rating.setRating(4);
		title.setText("");
		form.findViewById(R.id.send).performClick();
		settle();
		assertEquals(form.getString(R.string.completeAllData), ShadowToast.getTextOfLatestToast());

		title.setText("Quiet nights");
		((EditText) form.findViewById(R.id.optional)).setText("Slept well.");
		// After a send, the form clears its rating and title; listed() reopens the reviews to
		// confirm the stored rating is the string "4", along with the comment and the user name
		// tied to the token.
		form.findViewById(R.id.send).performClick();
		settle();
		assertEquals("Review sent!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rating.getProgress());
		assertEquals("", title.getText().toString());
		Review sent = listed(104, "Hw", "Quiet nights");
		assertEquals("4", sent.getRating());
		assertEquals("Slept well.", sent.getComment());
		assertEquals("Lucia Perez", sent.getUser().getName());

		// Back must start MainActivity_ with both NEW_TASK and CLEAR_TASK set; each bit is checked
		// on its own.
		form.onBackPressed();
		Intent main = shadowOf(form).getNextStartedActivity();
		assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void sendWithoutATokenSignsInThroughFacebookFirst() {
		UserPreferences_ prefs = new UserPreferences_(RuntimeEnvironment.getApplication());
		ReviewsActivity_ reviews = openReviews(105, "Hw");
		reviews.findViewById(R.id.writeReview).performClick();
		WriteReviewActivity_ form = Robolectric.buildActivity(WriteReviewActivity_.class, shadowOf(reviews).getNextStartedActivity()).setup().get();
		settle();
		((RatingBar) form.findViewById(R.id.rating)).setRating(3);
		((EditText) form.findViewById(R.id.title)).setText("Signed in on the way");
		// No token was stored, so the send must sign in first; the whole flow is awaited on the
		// sent toast rather than with a single settle(). Afterwards fb_oauth and user_token are
		// checked only by prefix, and the review is listed under a generated "Traveller " name.
		form.findViewById(R.id.send).performClick();
		waitFor(() -> "Review sent!".equals(ShadowToast.getTextOfLatestToast()));

		assertTrue(prefs.fb_oauth().get().startsWith("local-"));
		assertTrue(prefs.user_token().get().startsWith("ut_"));
		assertTrue(listed(105, "Hw", "Signed in on the way").getUser().getName().startsWith("Traveller "));
	}

	@Test
	public void aPushMessageAsksForAReviewOfThatProperty() throws Exception {
		new UserPreferences_(RuntimeEnvironment.getApplication()).user_token().put("ut_tom");
		// push(null) is a regular message for property 106, so exactly one notification is posted,
		// carrying the message text.
		List<Notification> posted = deliver(push(null));
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals("How was Palermo Soho Hostel?", shadowOf(n).getContentText());

		// Sending the content intent starts WriteReviewNotificationActivity_ from the application;
		// that intent then builds the form, which shows the property's name.
		n.contentIntent.send();
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WriteReviewNotificationActivity_.class.getName(), tap.getComponent().getClassName());
		WriteReviewNotificationActivity_ form = Robolectric.buildActivity(WriteReviewNotificationActivity_.class, tap).setup().get();
		settle();
		assertEquals("Palermo Soho Hostel", text(form, R.id.hostelData));
		((RatingBar) form.findViewById(R.id.rating)).setRating(5);
		((EditText) form.findViewById(R.id.title)).setText("Asked by a push");
		form.findViewById(R.id.send).performClick();
		settle();
		assertEquals("Review sent!", ShadowToast.getTextOfLatestToast());
		// The review is listed under the name tied to the stored token.
		assertEquals("Tom Baker", listed(106, "Hw", "Asked by a push").getUser().getName());
	}

	@Test
	public void eachOfTwoPushNotificationsOpensItsOwnProperty() throws Exception {
		// The first notification stays in the manager, so the second deliver() returns both; each
		// one's tap must carry its own property_id, 201 for the text that mentions Rambla and 106
		// otherwise.
		deliver(push(null));
		List<Notification> posted = deliver(push(null).putExtra("message_text", "How was Hotel Rambla Plaza?").putExtra("property_id", "201"));
		// Both are shown unless the second drew the first one's random id and replaced it.
		for (Notification n : posted) {
			n.contentIntent.send();
			Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(shadowOf(n).getContentText().toString().contains("Rambla") ? 201 : 106, tap.getIntExtra("property_id", 0));
		}
	}

	@Test
	public void aPushForAPropertyThatDoesNotLoadSaysSoOnLoadAndSend() {
		// The tap intent is built by hand with an int property_id of 999, which does not load;
		// restError must be toasted on load and, after the reset, again on send.
		Intent tap = new Intent().putExtra("collapse_key", "review").putExtra("property_id", 999).putExtra("provider", "Hw");
		WriteReviewNotificationActivity_ form = Robolectric.buildActivity(WriteReviewNotificationActivity_.class, tap).setup().get();
		settle();
		assertEquals(form.getString(R.string.restError), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		((RatingBar) form.findViewById(R.id.rating)).setRating(5);
		((EditText) form.findViewById(R.id.title)).setText("Never loaded");
		form.findViewById(R.id.send).performClick();
		settle();
		assertEquals(form.getString(R.string.restError), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theServiceNotifiesOnlyForRegularMessages() throws Exception {
		// Deleted and send-error message types post no notification, but deliver() still requires
		// that the service was started for each one.
		assertEquals(0, deliver(push("deleted_messages")).size());
		assertEquals(0, deliver(push("send_error")).size());
	}

	/**
	 * Every extra is a string, property_id included; a null type leaves message_type unset, and
	 * putExtra returns this same intent, so callers can override extras on the result.
	 */
	static Intent push(String messageType) {
		Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("collapse_key", "review")
				.putExtra("message_text", "How was Palermo Soho Hostel?").putExtra("property_id", "106").putExtra("provider", "Hw");
		return messageType == null ? i : i.putExtra("message_type", messageType);
	}

	/** Sends the GCM broadcast, runs the service it starts as Android would, returns the notifications. */
	static List<Notification> deliver(Intent message) {
		Context app = RuntimeEnvironment.getApplication();
		app.sendOrderedBroadcast(message, null);
		// Idling the main looper runs the receiver, so the service start it makes is recorded
		// before it is read back.
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) hands the intent to the service; waitFor polls until it stops itself,
		// and onDestroy is then called by hand.
		GcmIntentService service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1).get();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		service.onDestroy();
		// getAllNotifications also returns those posted earlier in the same test.
		return shadowOf(nm).getAllNotifications();
	}

	/** Opens the reviews from the hostel detail's review count, as the app does. */
	static ReviewsActivity_ openReviews(int id, String provider) {
		HostelDetailActivity_ detail = Robolectric.buildActivity(HostelDetailActivity_.class,
				new Intent().putExtra("hostelId", id).putExtra("provider", provider)).setup().get();
		settle();
		detail.findViewById(R.id.barNreviews).performClick();
		ReviewsActivity_ reviews = Robolectric.buildActivity(ReviewsActivity_.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		settle();
		return reviews;
	}

	/** The review with that title, as the reviews screen lists it from the backend. */
	static Review listed(int id, String provider, String description) {
		// The whole detail-to-reviews chain is rebuilt on each call, so the list reflects what is
		// stored at that moment.
		ListView list = (ListView) openReviews(id, provider).findViewById(R.id.listView);
		return (Review) list.getAdapter().getItem(find(list, description));
	}

	static int find(ListView list, String description) {
		// Returns the first index whose description matches exactly; with no match it throws
		// AssertionError naming the missing title.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (description.equals(((Review) list.getAdapter().getItem(i)).getDescription()))
				return i;
		throw new AssertionError("not listed: " + description);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void waitFor(BooleanSupplier done) {
		// The loop ends as soon as the condition holds; at the 15000 ms deadline it just returns
		// without failing itself.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			settle();
		}
	}
}
