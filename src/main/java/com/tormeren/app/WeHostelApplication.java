package com.tormeren.app;

import android.app.Application;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: starts crash reporting (ACRA, silent, with no report sender) and holds the
 * settings every screen reads: the backend's API root (string api_url) and account (api_username,
 * api_password), the debug flag, the Mixpanel tracker and the ids of the outside services.
 */
@ReportsCrashes(formKey = "")
public class WeHostelApplication extends Application {

	// Placeholder ids of the outside services (their stand-ins accept any value).
	private static final String MIXPANEL_TOKEN = "MIXPANEL_TOKEN";
	private static final String MAT_ADVERTISER_ID = "MAT_ADVERTISER_ID";
	private static final String MAT_CONVERSION_KEY = "MAT_CONVERSION_KEY";
	private static final String GCM_SENDER_ID = "GCM_SENDER_ID";
	private static final String FB_APP_ID = "FB_APP_ID";

	// Matches the default of prefCurrency in R.xml.settings.
	private static final String DEFAULT_CURRENCY = "USD";

	private static String apiUrl;
	private static String apiUsername;
	private static String apiPassword;

	private static MixpanelAPI mixPanel;

	@Override
	public void onCreate() {
		super.onCreate();
		// Before anything else, so ACRA.getErrorReporter() works in every screen.
		ACRA.init(this);
		apiUrl = getString(R.string.api_url);
		apiUsername = getString(R.string.api_username);
		apiPassword = getString(R.string.api_password);
		mixPanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
	}

	/**
	 * Root URL of the backend, without a trailing slash: the REST paths are appended to it.
	 */
	public static String getAPI_URL() {
		return apiUrl;
	}

	public static String getAPI_Username() {
		return apiUsername;
	}

	public static String getAPI_Password() {
		return apiPassword;
	}

	/**
	 * The API in use, as the debug line shows it.
	 */
	public static String getAPI() {
		return apiUrl;
	}

	public static boolean isDebug() {
		return BuildConfig.DEBUG;
	}

	public static MixpanelAPI getMixPanel() {
		return mixPanel;
	}

	public static String getMAT_ADVERTISER_ID() {
		return MAT_ADVERTISER_ID;
	}

	public static String getMAT_CONVERSION_KEY() {
		return MAT_CONVERSION_KEY;
	}

	public static String getGCM_SenderId() {
		return GCM_SENDER_ID;
	}

	public static String getFB_APP_ID() {
		return FB_APP_ID;
	}

	/**
	 * The Facebook app in use, as the debug line shows it.
	 */
	public static String fbAPP() {
		return FB_APP_ID;
	}

	/**
	 * Currency code used while the user has not chosen one (preference prefCurrency).
	 */
	public static String getDefaultcurrency() {
		return DEFAULT_CURRENCY;
	}
}
