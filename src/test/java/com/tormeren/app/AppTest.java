package com.tormeren.app;

import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.squareup.timessquare.CalendarPickerView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.tormeren.app.rest.MyAuthInterceptor_;
import com.tormeren.app.rest.RestClient_;
import com.tormeren.app.utils.DatabaseManager;
import com.tormeren.backend.Backend;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the app's tests: the backend stand-in runs on the port that R.string.api_url names, and
 * the app's @Background work runs on a pool that settle() waits for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static Backend backend;
	static final ThreadPoolExecutor background = new ThreadPoolExecutor(4, 16, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/** The app's background work that hold() keeps back, in the order it was started. */
	protected final List<Runnable> held = new ArrayList<Runnable>();

	@BeforeClass
	public static void startBackend() throws Exception {
		if (backend == null) {
			backend = Backend.start(8089);
		}
	}

	@Before
	public void device() throws Exception {
		BackgroundExecutor.setExecutor(background);
		// The local store is a process singleton: each test gets one over its own application.
		Field store = DatabaseManager.class.getDeclaredField("instance");
		store.setAccessible(true);
		store.set(null, null);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
	}

	/** Holds the app's background work until runHeld() runs the next piece. */
	protected void hold() {
		BackgroundExecutor.setExecutor(held::add);
	}

	/** Runs the next piece of held background work, then the UI work it posted. */
	protected void runHeld() {
		held.remove(0).run();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Runs the held background work in the order it was started, as on a device where the local
	 * store and the screen answer long before the network, and hands later work back to the pool.
	 */
	protected void release() {
		BackgroundExecutor.setExecutor(background);
		while (!held.isEmpty())
			runHeld();
		settle();
	}

	/** A client of the backend, signed as the screens' initAuth signs theirs. */
	protected static RestClient_ restClient() {
		RestClient_ rest = new RestClient_();
		rest.setRootUrl(WeHostelApplication.getAPI_URL());
		rest.getRestTemplate().setInterceptors(Collections.singletonList(MyAuthInterceptor_.getInstance_(RuntimeEnvironment.getApplication())));
		return rest;
	}

	/**
	 * Picks in an open calendar dialog the stay that starts fromToday days ahead and lasts nights,
	 * presses OK and returns its check-in and check-out as yyyy-MM-dd.
	 */
	protected static String[] pickStay(DialogFragment d, int fromToday, int nights) {
		CalendarPickerView cal = (CalendarPickerView) d.getDialog().findViewById(R.id.calendar_view);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, fromToday);
		cal.selectDate(c.getTime());
		String start = String.format("%tF", c);
		c.add(Calendar.DAY_OF_YEAR, nights);
		cal.selectDate(c.getTime());
		d.getDialog().findViewById(R.id.ok).performClick();
		return new String[] { start, String.format("%tF", c) };
	}

	/** Runs the main looper until the background work and the UI work it posts are done. */
	protected static void settle() {
		long end = System.currentTimeMillis() + 15000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (background.getActiveCount() == 0 && background.getQueue().isEmpty() && ShadowLooper.shadowMainLooper().isIdle()) {
				quiet++;
			} else {
				quiet = 0;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
