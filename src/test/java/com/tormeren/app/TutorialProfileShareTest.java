package com.tormeren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.facebook.widget.WebDialog;
import com.tormeren.app.utils.ShareOnFacebook;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** First-run tutorial and its survey, the Facebook profile, and sharing on Facebook. */
public class TutorialProfileShareTest extends AppTest {

	/**
	 * Each getNextStartedActivity call removes the intent it returns, so a second call on the same
	 * activity lists only intents started since the first. An intent with no component, such as an
	 * implicit ACTION_VIEW, is listed by its action instead.
	 */
	static List<String> started(Activity a) {
		List<String> names = new ArrayList<String>();
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;)
			names.add(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
		return names;
	}

	@Test
	public void mainScreenStartsTheTutorialOnlyOnTheFirstRun() {
		// Both launches share this test's app state, so the second launch is judged by what the
		// first run left behind.
		MainActivity_ first = Robolectric.buildActivity(MainActivity_.class).setup().get();
		settle();
		assertTrue(started(first).contains(TutorialActivity.class.getName()));
		MainActivity_ second = Robolectric.buildActivity(MainActivity_.class).setup().get();
		settle();
		assertTrue(!started(second).contains(TutorialActivity.class.getName()));
	}

	/**
	 * Finds a pager page by the tag FragmentPagerAdapter gives it, "android:switcher:<pager
	 * id>:<position>". settle() runs first so the page exists; a page not yet created gives null,
	 * and getView() on it then fails.
	 */
	static Fragment page(TutorialActivity t, int n) {
		settle();
		return t.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + n);
	}

	@Test
	public void tutorialPagesLeadToTheSurveyWhoseAnswerIsSentAndOpensTheMainScreen() {
		TutorialActivity t = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		page(t, 0).getView().findViewById(R.id.body).performClick();
		// pager is a static field, read here after this activity has set it up.
		assertEquals(1, TutorialActivity.pager.getCurrentItem());
		page(t, 1).getView().findViewById(R.id.top).performClick();
		assertEquals(2, TutorialActivity.pager.getCurrentItem());
		// Only entries added after the survey click count, so sources sent by earlier tests cannot
		// satisfy the check.
		int before = backend.downloadSources().size();
		page(t, 2).getView().findViewById(R.id.friend).performClick();
		settle();
		assertEquals(MainActivity_.class.getName(), started(t).get(0));
		boolean sent = false;
		for (Map<String, String> s : backend.downloadSources().subList(before, backend.downloadSources().size()))
			sent |= s.get("referral").equals("Friend") && s.get("platform").equals("Android");
		assertTrue(sent);
	}

	@Test
	public void tutorialSkipClosesIt() {
		TutorialActivity t = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		// Jumps straight to the survey page instead of clicking through the first two pages.
		TutorialActivity.pager.setCurrentItem(2);
		int before = backend.downloadSources().size();
		page(t, 2).getView().findViewById(R.id.skip).performClick();
		assertTrue(t.isFinishing());
		assertTrue(started(t).isEmpty());
		// Skipping must send no download source, so the count stays the same.
		assertEquals(before, backend.downloadSources().size());
	}

	@Test
	public void profileSignsInAndShowsTheUsersName() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity_.class);
		ProfileActivity_ profile = Robolectric.buildActivity(ProfileActivity_.class, i).setup().get();
		settle();
		String name = ((TextView) profile.findViewById(R.id.userName)).getText().toString();
		assertTrue(name, name.startsWith("Traveller "));
		assertEquals(name, profile.myButton.getText().toString());
	}

	static ShareOnFacebook share() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShareOnFacebook.class);
		i.putExtra("body", "Hostel One in Barcelona").putExtra("subject", "Look where I'm staying").putExtra("image", "http://localhost/images/101.png");
		ShareOnFacebook s = Robolectric.buildActivity(ShareOnFacebook.class, i).setup().get();
		settle();
		return s;
	}

	@Test
	public void shareOnFacebookPostsOrCancelsAndFinishes() {
		ShareOnFacebook posted = share();
		Dialog feed = ShadowDialog.getLatestDialog();
		assertTrue(feed instanceof WebDialog && feed.isShowing());
		String text = ((TextView) feed.findViewById(android.R.id.message)).getText().toString();
		// The feed dialog is expected to show the subject, a dash, then the body.
		assertTrue(text, text.contains("Look where I'm staying - Hostel One in Barcelona"));
		// android.R.id.button1 is the dialog's positive button and button2 its negative one.
		feed.findViewById(android.R.id.button1).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Posted story, id: "));
		assertTrue(posted.isFinishing());

		ShareOnFacebook cancelled = share();
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
		assertEquals("Publish cancelled", ShadowToast.getTextOfLatestToast());
		assertTrue(cancelled.isFinishing());
	}
}
