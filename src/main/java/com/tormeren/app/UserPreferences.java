package com.tormeren.app;

import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import com.googlecode.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * The user's stored state, kept in the preferences file "UserPreferences". Strings default to "",
 * numbers to 0.
 */
@SharedPref(value = SharedPref.Scope.UNIQUE)
public interface UserPreferences {

	// Start and install tracking
	@DefaultBoolean(true)
	boolean firstRun();

	String installOrigin();

	// Push registration: the id and the app version code it was made for
	String GCM_Registration_Id();

	int GCM_Registered_WH_App_Version();

	// Sign-in: the backend's user token and the Facebook tokens it was obtained with
	String user_token();

	String fb_access_token();

	long fb_token_expiration_date();

	String fb_oauth();

	// Browsing
	String lastProvider();

	String lastCityVisited();

	String pictureURLfromLastHostelVisited();

	int menuCounter();

	// Booking session of the provider
	String sessionBSID();

	String sessionID();

	// Guest
	String name();

	String country();

	String email();

	String gender();

	// Card and billing address
	String cardName();

	String cardNumber();

	String cardExpiration();

	String cardCode();

	String billingAddress();

	String billingCity();

	String billingStateCode();

	String billingCountryCode();

	String billingZipCode();
}
