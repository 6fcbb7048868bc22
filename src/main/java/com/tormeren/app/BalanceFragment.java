/*
 * Runs a booking balance screen for one property. On creation it reads the stay details from the
 * fragment arguments and, off the UI thread, posts a booking_request URL built from dates, rooms,
 * persons, saved session ids and currency, then keeps the returned BookingRequest. afterViews
 * loads saved guest and card preferences to decide which summary rows to show, and completeData
 * fills the price, guest and check-in views on the UI thread once a request exists. Sliding the
 * seek bar past 85, or tapping continue, calls continueBtn; it disables bookLayer and starts
 * doBookingInBackground, whose confirmation reaches doBookingInOnUiThread, which logs analytics
 * events and opens the completion screen. A tag-manager container and a Facebook session refresh
 * run alongside to supply the data layer and the user token.
 */
package com.tormeren.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.facebook.AppEventsConstants;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.tagmanager.Container;
import com.google.tagmanager.ContainerOpener;
import com.google.tagmanager.DataLayer;
import com.google.tagmanager.TagManager;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.mobileapptracker.MobileAppTracker;
import com.tormeren.app.domain.Property;
import com.tormeren.app.domain.User;
import com.tormeren.app.domain.booking.BookingConfirmation;
import com.tormeren.app.domain.booking.BookingRequest;
import com.tormeren.app.rest.MyAuthInterceptor;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.utils.TextViewHelvetica;
import com.tormeren.app.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@EFragment(R.layout.balance_fragment)
public class BalanceFragment extends Fragment {	
	
	/**
	 * Tag container id handed to ContainerOpener in callContainerInBackground.
	 */
	private static final String CONTAINER_ID = "GTM-XXXXXX";
	
	/**
	 * Installed as the only request interceptor on the rest template by initAuth.
	 */
	@Bean MyAuthInterceptor authInterceptor;
	@Bean Utils utils;
	@RestService RestClient restClient;
	
	/**
	 * Read from the arguments; sent as property_id with the booking and as the content type of the
	 * Facebook purchase event.
	 */
	int hostelId;
	
	/**
	 * Wraps the host activity and is used to look up views by id in completeData and refreshDates.
	 */
	AQuery aq;
	
	/**
	 * Stays null until the tag container opens (and always in debug builds); doBookingInOnUiThread
	 * skips the tag-manager push while it is null.
	 */
	DataLayer dataLayer;
	
	/**
	 * Each field name matches a view id in balance_fragment, which is how the annotation binds it.
	 */
	@ViewById TextView name, checkIn, checkOut, nights, dueArrival, dueNow,
		guestsText, hourInText, totalPrice, conditions, payNowExpedia, dueNowExpedia, cardNumber, 
		guestName, continueBtn, guestBtn, paymentBtn, warnings;
	@ViewById ViewGroup bookLayer, checkinIntructionsContainer, cancellationContainer;
	@ViewById CheckBox acceptConditions;
	@ViewById LinearLayout guestInfo;
	@ViewById RelativeLayout payInfo;
	@ViewById SeekBar seekBar;
	
	@Pref UserPreferences_ userPreferences;
	
	/**
	 * Null until doSomethingInBackground gets a response without errors, and reset to null when
	 * the response carries errors; completeData, priceDetails and the booking path all read it.
	 */
	BookingRequest bookingRequest;
	Property property;
	
	/**
	 * Set from the arguments; dateStart and dateEnd must be yyyy-MM-dd for refreshDates and
	 * priceDetails, numNights must parse as an integer, and provider is compared against "Ean" and
	 * "Hw".
	 */
	String dateStart, dateEnd, numNights, provider;
	String userToken;
	String checkinInstructions, cancellationPolicy;
	
	BookingConfirmation bookingConfirmation;
	
	/**
	 * Filled in afterViews with getOr(""), so these are empty strings rather than null when
	 * nothing is saved.
	 */
	String namePref, countryPref, emailPref, genderPref;
	/**
	 * cardType starts as "Visa" and is replaced in afterViews according to the first digit of the
	 * saved card number.
	 */
	String cardNamePref, cardNumberPref, expDatePref, cvvPref, cardType="Visa";
	/**
	 * Loaded only when provider is "Ean"; for other providers they stay null and are still added
	 * to the booking form.
	 */
	String billingAddressPref, cityPref, provinceCodePref, countryCodePref, postalCodePref;
	/**
	 * roomCodes and personNumbers are read with the same index when building the request URL, so
	 * personNumbers needs at least as many entries as roomCodes.
	 */
	ArrayList<String> roomDetails, personNumbers, roomCodes;
	
	/**
	 * Created anew for each completed booking in doBookingInOnUiThread.
	 */
	public MobileAppTracker mobileAppTracker = null;
	
	//Facebook Login
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	
	//we do the call in background to avoid blocking the UI when the activity is still loading
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The argument bundle is required; every stay detail below comes from it, and a missing
		// bundle fails on the next line.
		super.onCreate(savedInstanceState);
		aq = new AQuery(getActivity());
		Bundle args = getArguments();
		hostelId = args.getInt("hostelId");
		dateStart = args.getString("dateStart");
		dateEnd = args.getString("dateEnd");
		numNights = args.getString("numNights");
		roomDetails = args.getStringArrayList("roomDetails");
		roomCodes = args.getStringArrayList("roomCodes");
		personNumbers = args.getStringArrayList("personNumbers");
		// Supplies property_id for the request URL, the name shown by refreshDates and the
		// check-in time shown by completeData.
		property = (Property) args.getSerializable("property"); 
		provider = args.getString("provider");
		checkinInstructions = args.getString("checkinInstructions");
		cancellationPolicy = args.getString("cancellationPolicy");
		//If the booking request is already filled, we avoid new API calls
		if (bookingRequest == null) {
			//In background to avoid blocking the UI while the activity is starting
			doSomethingInBackground(hostelId);
		} else {
			// Only reached when bookingRequest already holds a value, so the screen is filled
			// without another request.
			doSomethingElseOnUiThread();
		}
		// Opening the tag container does not depend on the booking request and runs in parallel
		// with it.
		callContainerInBackground();
	}
	
	@Background
	void callContainerInBackground() {
		// Skipped in debug builds, which leaves dataLayer null so no transaction event is pushed.
		if (!WeHostelApplication.isDebug()) {
			final TagManager mTagManager = TagManager.getInstance(getActivity());
			
			// PREFER_NON_DEFAULT asks for a saved or downloaded container over the bundled
			// default; the timeout is passed as null.
			ContainerOpener.openContainer(
				mTagManager,                        // TagManager instance.
				BalanceFragment.CONTAINER_ID,               // Tag Container ID.
				ContainerOpener.OpenType.PREFER_NON_DEFAULT, // Prefer non-default container, if one exists
				null,      // Timeout for container refresh (ms).
				new ContainerOpener.Notifier() {
					// Called once a container is ready; from then on doBookingInOnUiThread can
					// push the transaction into this data layer.
					@Override
					public void containerAvailable(Container container) {
						// Handle the callback from the ContainerOpener.
						dataLayer = TagManager.getInstance(getActivity()).getDataLayer();
					}
				}
			);
			
		}
		
	}
	
	/**
	 * Runs after the views are bound; it fills the preference fields that completeData,
	 * continueBtn and doBookingInBackground read later.
	 */
	@SuppressLint("NewApi")
	@AfterViews
	void afterViews(){
		//Recovering user preferences
		namePref = userPreferences.name().getOr(""); 
		countryPref = userPreferences.country().getOr("");
		emailPref = userPreferences.email().getOr("");
		genderPref = userPreferences.gender().getOr("");
		cardNamePref = userPreferences.cardName().getOr("");
		cardNumberPref = userPreferences.cardNumber().getOr("");
		expDatePref = userPreferences.cardExpiration().getOr("");
		cvvPref = userPreferences.cardCode().getOr("");
		// getOr("") never returns null here, so the null test below only matters for the length
		// check.
		userToken = userPreferences.user_token().getOr("");
		//Check if we shoud update the TOKEN
		if (userToken != null && userToken.length() > 0) {
			// Only runs for a logged-in user, that is, when a user token is stored.
			checkIfTokenWasUpdated();
		}
		
		//Extra data if provider is Ean
		if (provider.equals("Ean")) {
			billingAddressPref = userPreferences.billingAddress().getOr("");
			cityPref = userPreferences.billingCity().getOr("");
			provinceCodePref = userPreferences.billingStateCode().getOr("");
			countryCodePref = userPreferences.billingCountryCode().getOr("");
			postalCodePref = userPreferences.billingZipCode().getOr("");
		}
		
		//Checkin Instructions
		if (checkinInstructions != null) {
			// Shown only when the argument was supplied; tapping opens the text in
			// checkinIntructionsText.
			checkinIntructionsContainer.setVisibility(View.VISIBLE);
		}
		
		//Cancellation Policy
		if (cancellationPolicy != null) {
			// Shown only when the argument was supplied; tapping opens the text in
			// cancellation_policies.
			cancellationContainer.setVisibility(View.VISIBLE);
		}
		
		//Filling the check-in and check-out dates
		refreshDates();
		
		//Showing the guest info if personal data is complete
		if (!namePref.isEmpty() && !countryPref.isEmpty() && !emailPref.isEmpty() && !genderPref.isEmpty()) {
			// All four personal fields must be non-empty before the guest button is swapped for
			// the saved name.
			guestBtn.setVisibility(View.GONE);
			guestInfo.setVisibility(View.VISIBLE);
			guestName.setText(namePref);
		}
		// "Hw" needs card name, expiry, CVV and a card number longer than four characters; "Ean"
		// also needs billing address, city, country code, postal code, and a province code only
		// when countryWithStates is true. For example, country "FR" with no province passes, while
		// "US" with no province fails. Any other provider never shows the card summary.
		if ((provider.equals("Hw") && !cardNamePref.isEmpty() && !cardNumberPref.isEmpty() && cardNumberPref.length() > 4 && !expDatePref.isEmpty() && !cvvPref.isEmpty()) ||
			(provider.equals("Ean") && !cardNamePref.isEmpty() && !cardNumberPref.isEmpty() && cardNumberPref.length() > 4 && !expDatePref.isEmpty() && !cvvPref.isEmpty() && !billingAddressPref.isEmpty() && !cityPref.isEmpty() && ((countryWithStates(countryCodePref) && !provinceCodePref.isEmpty()) || !countryWithStates(countryCodePref)) && !countryCodePref.isEmpty() && !postalCodePref.isEmpty())) {
			paymentBtn.setVisibility(View.GONE);
			payInfo.setVisibility(View.VISIBLE);
			// The length check above guarantees more than four characters, so only the last four
			// show: "1234567812345678" becomes "**** 5678".
			cardNumber.setText("**** " + cardNumberPref.substring(cardNumberPref.length()-4, cardNumberPref.length()));
			// The first digit picks cardType: 3, 4, 5 or 6 map to American, Visa, Mastercard or
			// Discover, and any other first digit keeps the current value.
			if (!cardNumberPref.isEmpty() ) {
				if (cardNumberPref.startsWith("3"))
					cardType = "American";
				if (cardNumberPref.startsWith("4"))
					cardType = "Visa";
				if (cardNumberPref.startsWith("5"))
					cardType = "Mastercard";
				if (cardNumberPref.startsWith("6"))
					cardType = "Discover";
			}
		}
		
		//Listener for the seekbar
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Letting go with progress above 85 counts as a slide to book; continueBtn still
				// applies its own acceptance and session checks.
				if (seekBar.getProgress() > 85) {
					continueBtn();
					// A 100 ms vibration confirms the slide.
					Vibrator vibrator = (Vibrator) getActivity().getSystemService( Context.VIBRATOR_SERVICE );
					vibrator.vibrate(100);
				}
				// The bar always snaps back to 0 and the label becomes fully opaque again, whether
				// or not the slide was long enough.
				seekBar.setProgress(0);
				// View.setAlpha exists only from API 11, hence the version guard here and below.
				if (Build.VERSION.SDK_INT >= 11) {
					continueBtn.setAlpha(1f);
				}
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Above 20 the label fades as alpha = 1 - progress/100, so progress 60 gives 0.4;
				// at 20 or below the alpha is left unchanged.
				if (progress > 20) {
					if (Build.VERSION.SDK_INT >= 11) {
						continueBtn.setAlpha(1-(progress/100f));
					}
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		// The host must be a BookingBalanceActivity because of the cast on the next line.
		super.onResume();
		((BookingBalanceActivity)getActivity()).getSupportActionBar().setTitle(R.string.bookingBalance);
		// Re-renders when the fragment resumes with a request already loaded; the first fill comes
		// from doSomethingElseOnUiThread instead.
		if (bookingRequest != null) {
			completeData();
		}
	}
	
	/**
	 * Background code calls this so that completeData touches views only on the main thread.
	 */
	@UiThread
	void doSomethingElseOnUiThread() {
		completeData();
	}
	
	/**
	 * Fills the screen from bookingRequest and the preference fields; it is called from onResume
	 * and from doSomethingElseOnUiThread.
	 */
	public void completeData() {
		
		// Hides the spinner that doSomethingInBackground turned on.
		utils.progressBarIndeterminate(getActivity(), false);
		//EXPEDIA OR DEFAULT LAYOUT
		
		if (provider.equals("Ean")) {
			// "Ean" bookings use their own container and magnifier, and every other provider uses
			// balanceContainerWH.
			aq.id(R.id.balanceContainerExpedia).visibility(View.VISIBLE);
			aq.id(R.id.magnifier).visibility(View.VISIBLE);
			aq.id(R.id.balanceContainerWH).visibility(View.GONE);
		} else {
			aq.id(R.id.balanceContainerWH).visibility(View.VISIBLE);
			aq.id(R.id.balanceContainerExpedia).visibility(View.GONE);
			aq.id(R.id.magnifier).visibility(View.GONE);
		}
		
		// Each price is shown as the currency symbol, a space, and the raw string from the payment
		// section.
		if (bookingRequest != null) {
			//Setting up total price 
			totalPrice.setText(utils.getCurrencySymbol(getActivity()) + " " + bookingRequest.getPayment().getTotal());
			//Setting the due prices
			dueArrival.setText(utils.getCurrencySymbol(getActivity()) + " " + bookingRequest.getPayment().getDue_on_arrival());
			dueNow.setText(utils.getCurrencySymbol(getActivity()) + " " + bookingRequest.getPayment().getDue_now());
			dueNowExpedia.setText(utils.getCurrencySymbol(getActivity()) + " " + bookingRequest.getPayment().getTotal());
			payNowExpedia.setText(utils.getCurrencySymbol(getActivity()) + " " + bookingRequest.getPayment().getDue_now());
			
			//If 1 room, the text is: "x guests in one single room"
			if (personNumbers.size() == 1 || property.getProvider().equals("Ean")) {
				guestsText.setText(personNumbers.get(0) + " " + getString(R.string.v5_booking_balance_guestsinsa) + " " + Html.fromHtml(roomDetails.get(0)));
			
			//If more than 1 room, the text is: "x guests in x rooms"	
			} else if (personNumbers.size() > 1){
				// Adds up the persons of every room: ["2","3"] gives "5 ... 2 ...", the second
				// number being the room count; a non-numeric entry makes parseInt throw.
				int guestsTotal = 0;
				for (String guests : personNumbers) {
					guestsTotal += Integer.parseInt(guests);
				}
				guestsText.setText(guestsTotal + " " + getString(R.string.v5_booking_balance_guestsin) + " " +  roomDetails.size() + " " + getString(R.string.v5_booking_balance_rooms));
			}
			
			//Setting up the "in X hours"
			if (provider.equals("Ean")) {
				// "Ean" shows the latest check-in time as given, and other providers append the
				// hours suffix.
				hourInText.setText(property.getCheck_in_time().getLatest());
			} else {
				hourInText.setText(property.getCheck_in_time().getLatest() + getString(R.string.v5_booking_balance_hs));
			}
			
			//Setting the "From Date To Date"
			refreshDates();
			
			// Debug builds show the booking session id as a toast.
			if (WeHostelApplication.isDebug())
				utils.showToast(getActivity(), bookingRequest.getSession().getBsid());
			
			if (!namePref.isEmpty() && !countryPref.isEmpty() && !emailPref.isEmpty() && !genderPref.isEmpty() && !cardNamePref.isEmpty() && !cardNumberPref.isEmpty() && !expDatePref.isEmpty() && !cvvPref.isEmpty()) {
				// The slide-to-book layer appears only when all personal fields and the four card
				// fields are non-empty.
				bookLayer.setVisibility(View.VISIBLE);
			}
		}
		
		// getWarnings must not be null here; the first warning is toasted and all of them are
		// listed, one per line.
		if (bookingRequest != null && bookingRequest.getWarnings().length > 0) {
			utils.showToast(getActivity(), bookingRequest.getWarnings()[0]);
			StringBuffer warningsText  = new StringBuffer();
			for (int i = 0; i<bookingRequest.getWarnings().length; i++) {
				warningsText.append(bookingRequest.getWarnings()[i]);
				warningsText.append("\n");
			}
			warnings.setText(warningsText.toString());
			
		}
	}
	
	/**
	 * Writes the property name and the check-in and check-out labels as short weekday, comma, full
	 * month name, space, day of month.
	 */
	private void refreshDates() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()); 
		Date checkInDate = null, checkOutDate = null;  
	    try {  
	        checkInDate = sdf.parse(dateStart);  
	        checkOutDate = sdf.parse(dateEnd);
	    } catch (ParseException e) {  
	        // A date that fails to parse stays null, and the Calendar.setTime call below then
	        // fails.
	        e.printStackTrace();  
	    }
	    //Check in text
	    Calendar c = Calendar.getInstance();
	    c.setTime(checkInDate);
	    // The formatter is given c, so getCalendar() below reads the check-in date.
	    sdf.setCalendar(c);
	    aq.id(R.id.name).text(property.getName());
	    StringBuffer datesText  = new StringBuffer(); 
		datesText.append(sdf.getCalendar().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
		datesText.append(", ");
		datesText.append(sdf.getCalendar().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
		datesText.append(" ");
		datesText.append(sdf.getCalendar().get(Calendar.DATE));
	    
		aq.id(R.id.checkIn).text(datesText.toString());
		//Check out text
		 c.setTime(checkOutDate);
		 sdf.setCalendar(c);
		 datesText  = new StringBuffer(); 
		 datesText.append(sdf.getCalendar().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
		 datesText.append(", ");
		 datesText.append(sdf.getCalendar().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
		 datesText.append(" ");
		 datesText.append(sdf.getCalendar().get(Calendar.DATE));
		 
		 aq.id(R.id.checkOut).text(datesText.toString());
	}
	
	/**
	 * Runs on a worker thread; it fetches the booking request once, saves its session ids and
	 * passes control to the UI thread.
	 */
	@Background
	void doSomethingInBackground(int hostelId) {
		utils.progressBarIndeterminate(getActivity(),true);
		
		try {
			String api = WeHostelApplication.getAPI_URL();
			// All request parameters go into the query string of the URL; the post body is null.
			String preUrl =  api + "/properties/" + "booking_request?date_start=" + dateStart + "&date_end=" + dateEnd + "&property_id=" + property.getProperty_id() + "&provider=" + provider;
			StringBuffer URL = new StringBuffer(preUrl);
			
			// Rooms are numbered from 1: two rooms add room_preference1, persons1,
			// room_preference2 and persons2, in that order.
			for (int j=0; j < roomCodes.size(); j++) {
				String code = roomCodes.get(j);
				URL.append("&room_preference" + (j+1) + "=" + code);
				URL.append("&persons" + (j+1) + "=" + personNumbers.get(j));
			}
			
			//BSID and SID generated in previous call
			if (userPreferences.sessionBSID().get() != null) {
				if (!userPreferences.sessionBSID().get().isEmpty()) {
					URL.append("&BSID=" + userPreferences.sessionBSID().get());
				}
				if (!userPreferences.sessionID().get().isEmpty()) {
					URL.append("&session_id=" + userPreferences.sessionID().get());
				}
			}
			//Setting currency preference
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The preferred currency, or the application default, is sent both as currency and as
			// settle_currency.
			String currency = sharedPrefs.getString("prefCurrency", WeHostelApplication.getDefaultcurrency());
			if (currency != null) {
				URL.append("&currency=" + currency);
				URL.append("&settle_currency=" + currency);
			}
			//this call must be done just one time. (init fragment, and NOT in onResume)
			if (bookingRequest == null) {
				// Posting only happens while no request is held; the returned BSID and session id
				// are saved to preferences for later requests and for the booking form.
				bookingRequest = restClient.getRestTemplate().postForObject(URL.toString(), null, BookingRequest.class);
				userPreferences.sessionBSID().put(bookingRequest.getSession().getBsid());
				userPreferences.sessionID().put(bookingRequest.getSession().getSession_id());
			}
			
			if (bookingRequest != null) {
				// API-level errors are all shown in one toast, joined by newlines, and the request
				// is dropped so that later paths see null.
				if (bookingRequest.getErrors() != null && bookingRequest.getErrors().length > 0) {
					Log.d("BOOKING REQUEST", "ERROR FROM API IN BOOKING INFORMATION");
					utils.progressBarIndeterminate(getActivity(),false);
					StringBuffer errorsText  = new StringBuffer();
					for (int i = 0; i<bookingRequest.getErrors().length; i++) {
						errorsText.append(bookingRequest.getErrors()[i]);
						errorsText.append("\n");
					}
					utils.showToast(getActivity(), errorsText.toString());
					bookingRequest = null;
					
				} else {
					// Only a response without errors reaches completeData.
					doSomethingElseOnUiThread();
				}
			}
			
		} catch (RestClientException rce) {
		    // Both failure branches stop the spinner; transport errors show the rest422 message
		    // and anything else the generic message.
		    Log.d("REST", "ERROR GETTING BOOKING INFORMATION");
		    utils.progressBarIndeterminate(getActivity(),false);
		    utils.showToast(getActivity(), R.string.rest422_Error);
		} catch (Exception e) {
			Log.d("EXCEPTION", "Generic error getting booking information");
			utils.progressBarIndeterminate(getActivity(),false);
			utils.showToast(getActivity(), R.string.restError);
		}
	}	

	@Click
	public void magnifier_hw() {
		// The magnifier opens the same price dialog as priceDetails.
		priceDetails();
	}
	
	/**
	 * Builds the price breakdown dialog; bookingRequest must be non-null, since its payment
	 * section is read throughout.
	 */
	@Click
	public void priceDetails() {
		//Filling the price dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Price details");
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View priceView = inflater.inflate(R.layout.price_details, null);
		
		// This local provider comes from the response, not the argument, and is compared without
		// regard to case.
		String provider=bookingRequest.getProvider();
		if (provider!=null &&
				provider.equalsIgnoreCase("hw")) {
			// The tax notes row is only for "hw"; its text is set only when both the payment and
			// taxes sections exist.
			LinearLayout container = (LinearLayout) priceView.findViewById(R.id.taxes_notes_container);
			if (container!=null) {
				container.setVisibility(View.VISIBLE);
				TextViewHelvetica notes = (TextViewHelvetica) priceView.findViewById(R.id.taxes_notes);
				if (bookingRequest.getPayment()!=null &&
					bookingRequest.getPayment().getTaxes()!=null) {
					notes.setText(bookingRequest.getPayment().getTaxes().getNotes());
				}
			}
		}
		
		TextView nights = (TextView) priceView.findViewById(R.id.nightsText);
		nights.setText(numNights + " " +  getString(R.string.nights));
		TextView subTotalPrice = (TextView) priceView.findViewById(R.id.subTotalPrice);
		subTotalPrice.setText(utils.getCurrencySymbol(getActivity()) + " " + bookingRequest.getPayment().getSubtotal());
		
		// Tax total row only for "ean" responses that carry a taxes section.
		if (provider!=null &&
				provider.equalsIgnoreCase("ean") && bookingRequest.getPayment().getTaxes() != null) {
			//If provider is Expedia we show Taxes
			TextView taxesLabel = (TextView) priceView.findViewById(R.id.taxesText);
			taxesLabel.setVisibility(View.VISIBLE);
			TextView taxesPrice = (TextView) priceView.findViewById(R.id.taxesPrice);
			taxesPrice.setVisibility(View.VISIBLE);
			taxesPrice.setText(utils.getCurrencySymbol(getActivity()) + " " + bookingRequest.getPayment().getTaxes().getTotal());
		}
		
		TextView dueNowPrice = (TextView) priceView.findViewById(R.id.dueNowPrice);
		dueNowPrice.setText(utils.getCurrencySymbol(getActivity()) + " " + bookingRequest.getPayment().getDue_now());
		TextView dueArrivalPrice = (TextView) priceView.findViewById(R.id.dueArrivalPrice);
		dueArrivalPrice.setText(utils.getCurrencySymbol(getActivity()) + " " + bookingRequest.getPayment().getDue_on_arrival());
		
		LinearLayout nightsDetailsTexts = (LinearLayout) priceView.findViewById(R.id.nightsDetailsTexts);
		LinearLayout nightsDetailsPrices = (LinearLayout) priceView.findViewById(R.id.nightsDetailsPrices);
		
		//Setting night details: Feb 1, Feb 2 and prices
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()); 
		Date nigthsTextDate = null;  
	    try {  
	    	nigthsTextDate = sdf.parse(dateStart);  
	    } catch (ParseException e) {  
	        e.printStackTrace();  
	    }
	    Calendar calendar = Calendar.getInstance();
	    // One row per night: night i is dateStart plus i days, priced from nights[i]. For
	    // numNights "3" the rows are the start day and the two days after it, so the nights array
	    // needs at least that many entries.
	    Integer numNightsInt = Integer.valueOf(numNights);
	    for (int i=0; i<numNightsInt; i++) {
	    	// The calendar is reset to the start date on each pass so that the day offsets do not
	    	// add up.
	    	calendar.setTime(nigthsTextDate);
	    	calendar.add(Calendar.DATE, i);
			sdf.setCalendar(calendar);
			StringBuffer nigthsTextString  = new StringBuffer(); 
			nigthsTextString.append(sdf.getCalendar().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
			nigthsTextString.append(", ");
			nigthsTextString.append(sdf.getCalendar().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
			nigthsTextString.append(" ");
			nigthsTextString.append(sdf.getCalendar().get(Calendar.DATE));
			//creating TextViews to show night by night details
			TextViewHelvetica nigthText = new TextViewHelvetica(getActivity());
			nigthText.setPadding(5, 5, 5, 5);
			nigthText.setTextSize(18);
			nigthText.setText(nigthsTextString.toString());
			// Labels and prices go into two parallel columns, and row i of one matches row i of
			// the other.
			nightsDetailsTexts.addView(nigthText);
			TextViewHelvetica priceText = new TextViewHelvetica(getActivity());
			priceText.setGravity(Gravity.RIGHT);
			priceText.setPadding(5, 5, 5, 5);
			priceText.setTextSize(18);
			priceText.setText(utils.getCurrencySymbol(getActivity()) + " " + bookingRequest.getPayment().getNights()[i].getPrice());
			nightsDetailsPrices.addView(priceText);
			
		}
	    
	    // One row per tax detail, type on the left and total on the right, when taxes exist and
	    // list any details.
	    if (bookingRequest.getPayment().getTaxes() != null && bookingRequest.getPayment().getTaxes().getDetail().length>0) {
	    	LinearLayout taxDetailsTexts = (LinearLayout) priceView.findViewById(R.id.taxDetailsTexts);
			LinearLayout taxDetailsPrices = (LinearLayout) priceView.findViewById(R.id.taxDetailsPrices);
	    	for (int i=0; i<bookingRequest.getPayment().getTaxes().getDetail().length; i++) {
	    		BookingRequest.Payment.Taxes.TaxDetail taxDetail = bookingRequest.getPayment().getTaxes().getDetail()[i];
	    		TextViewHelvetica nigthText = new TextViewHelvetica(getActivity());
				nigthText.setPadding(5, 5, 5, 5);
				nigthText.setTextSize(18);
				nigthText.setText(taxDetail.getType());
				taxDetailsTexts.addView(nigthText);
				TextViewHelvetica priceText = new TextViewHelvetica(getActivity());
				priceText.setGravity(Gravity.RIGHT);
				priceText.setPadding(5, 5, 5, 5);
				priceText.setTextSize(18);
				priceText.setText(utils.getCurrencySymbol(getActivity()) + " " + taxDetail.getTotal());
				taxDetailsPrices.addView(priceText);
	    	}
		}
		
		builder.setView(priceView);
		
		// The dialog is created before the listener is attached so that the OK button can dismiss
		// this same instance.
		final AlertDialog priceDialog = builder.create();
		
		Button ok = (Button) priceView.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				priceDialog.dismiss();
			}
		});
		priceDialog.show();	
	}
	
	@Click
	public void checkinIntructionsText(){
		// Shows the check-in instructions from the arguments; the positive button only dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.v6_checkin_instructions));
		builder.setMessage(checkinInstructions);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		builder.setPositiveButton(getString(R.string.continueText), listener);
		final AlertDialog instructionsDialog = builder.create();		 		
		instructionsDialog.show();
	}
	
	@Click
	public void cancellation_policies() {
		// Shows the cancellation policy from the arguments; the positive button only dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.v6_cancellation_policies));
		builder.setMessage(cancellationPolicy);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		builder.setPositiveButton(getString(R.string.continueText), listener);
		final AlertDialog policiesDialog = builder.create();		 		
		policiesDialog.show();
	}
	
	@Click
	public void terms_conditions() {
		// Opens the terms page in the in-app web view.
		WebViewActivity_.intent(getActivity()).URL("http://m.bookingapp.example/terms-app").start();
	}
	
	@Click
	public void guestBtn() {
		// The guest button and the saved guest summary both lead to the same editor.
		userFragment();
	}
	
	@Click
	public void guestInfo()
	{
		userFragment();
	}
	
	/**
	 * Replaces the container with the guest data screen under tag "guest"; the back stack entry
	 * makes Back return here.
	 */
	private void userFragment() {
		// Create new fragment and transaction
		Fragment newFragment = new UserDataFragment_();
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

		// Replace whatever is in the fragment_container view with this fragment,
		// and add the transaction to the back stack
		transaction.replace(R.id.container, newFragment, "guest");
		transaction.addToBackStack(null);

		// Commit the transaction
		transaction.commit();
	}
	
	@Click
	public void paymentBtn() {
		// The payment button and the saved card summary both lead to the same editor.
		cardFragment();
	}
	
	
	@Click
	public void payInfo() {
		cardFragment();
	}
	
	/**
	 * Replaces the container with the card screen under tag "card", added to the back stack like
	 * userFragment.
	 */
	private void cardFragment() {
		// Create new fragment and transaction
		Fragment newFragment = new CreditCardFragment_();
		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

		// Replace whatever is in the fragment_container view with this fragment,
		// and add the transaction to the back stack
		transaction.replace(R.id.container, newFragment, "card");
		transaction.addToBackStack(null);

		// Commit the transaction
		transaction.commit();
	}
	
	//Only if accept conditions is checked and the booking session exists
	@Click
	public void continueBtn() {
		// Unchecked conditions only produce a toast; nothing is sent.
		boolean ok = true;
		if (!acceptConditions.isChecked()) {
			ok = false;
			utils.showToast(getActivity(), R.string.v5_booking_balance_must_accept);
		}
		// While a booking is on its way bookLayer is disabled, but its seek bar and label still call
		// here: nothing more is sent then
		if (ok && bookLayer.isEnabled()) {
			// A booking needs a loaded request with at least a BSID or a session id; otherwise the
			// bookingDate message is shown.
			if (bookingRequest != null && (bookingRequest.getSession().getBsid() != null || bookingRequest.getSession().getSession_id() != null)) {
				doBookingInBackground();
				// Disabling bookLayer blocks repeat sends until a failure re-enables it.
				bookLayer.setEnabled(false);
				utils.showToast(getActivity(), R.string.bookingProgress);
			} else 	
				utils.showToast(getActivity(), R.string.bookingDate);
		}
	}
	
	@Background
	void doBookingInBackground() {
		// Runs on a worker thread; it builds the booking form from the preference fields and hands
		// the result to doBookingInOnUiThread.
		utils.progressBarIndeterminate(getActivity(),true);
		String device_unique_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// The first two space-separated words become first and last name: "Ana Maria Lopez" sends
		// "Ana" and "Maria". A single word keeps "surName" as the last name.
		String[] namePrefArr = namePref.split(" ");
		String firstName = "name";
		String lastName = "surName";
		try{
			if (namePrefArr.length>0) {
				firstName = namePrefArr[0];
			}
			if (namePrefArr.length>1) {
				lastName = namePrefArr[1];
			}
		} catch(Exception e) {
			Log.e("NAME PREF ERROR", e.getLocalizedMessage());
		}
		// Fixed phone and arrival-time values are sent with every booking.
		String phone = "001 (555) 010-0199";
		String arrivalTime = "18";
		
		//Setting currency preference
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String currency = sharedPrefs.getString("prefCurrency", WeHostelApplication.getDefaultcurrency());
		
		try {
			// A linked map keeps the form fields in insertion order; the billing fields are null
			// unless the provider is "Ean".
			MultiValueMap<String, String> mvMap = new LinkedMultiValueMap<String, String>();
			mvMap.add("provider", provider);
			mvMap.add("property_id", String.valueOf(hostelId));
			mvMap.add("first_name", firstName);
			mvMap.add("last_name", lastName);
			mvMap.add("nationality", countryPref);
			mvMap.add("gender", genderPref);
			mvMap.add("email_address", emailPref);
			mvMap.add("CC_phone_number", phone);
			mvMap.add("arrival_time", arrivalTime);
			mvMap.add("CC_name", cardNamePref);
			mvMap.add("CC_number", cardNumberPref);
			mvMap.add("CC_expiry", expDatePref);
			mvMap.add("CC_type", cardType);
			mvMap.add("CC_CVV", cvvPref);
			// BSID and session id are the ones saved after the booking request.
			mvMap.add("BSID", userPreferences.sessionBSID().get());
			mvMap.add("session_id", userPreferences.sessionID().get());
			mvMap.add("user_token", userPreferences.user_token().getOr(""));
			mvMap.add("device", "Android");
			mvMap.add("latitude", "");
			mvMap.add("longitude", "");
			mvMap.add("device_id", device_unique_id);
			mvMap.add("settle_currency", currency);
			
			mvMap.add("CC_billing_address", billingAddressPref);
			mvMap.add("CC_city", cityPref);
			mvMap.add("CC_province_code", provinceCodePref);
			mvMap.add("CC_country_code", countryCodePref);
			mvMap.add("CC_postal_code", postalCodePref);
			
			mvMap.add("tacp", "android");
			mvMap.add("tacv", utils.getAppVersion(getActivity()));

			// The install origin is added only when one is stored.
			String origin = userPreferences.installOrigin().get();
			if(origin != null && origin.length() > 0){
				mvMap.add("origin", origin);
			}
			
			// The confirmation is stored in the field before the UI-thread step reads it.
			bookingConfirmation = restClient.getBookingConfirmation(mvMap); 
			doBookingInOnUiThread();
			
		
		} catch (RestClientException rce) {
		    // Only rest errors are handled here; bookLayer is re-enabled through post because this
		    // code runs off the UI thread.
		    Log.d("REST", "Error making reservation");
		    utils.progressBarIndeterminate(getActivity(),false);
		    utils.showToast(getActivity(), R.string.rest422_Error);
			// the user may slide again
			bookLayer.post(new Runnable() {
				@Override
				public void run() {
					bookLayer.setEnabled(true);
				}
			});
		}
	}
	
	@UiThread
	void doBookingInOnUiThread() {
		// A non-null errors array means failure: the first error is toasted and the layer is
		// re-enabled for another try.
		utils.progressBarIndeterminate(getActivity(),false);
		if (bookingConfirmation.getErrors() != null) {
			utils.showToast(getActivity(), bookingConfirmation.getErrors()[0]);
			bookLayer.setEnabled(true);
		} else {
			// The success toast appends the confirmation itinerary to the bookingComplete text.
			utils.showToast(getActivity(), getString(R.string.bookingComplete) + bookingConfirmation.getConfirmation_itinerary());
			
			// Use MixPanel
			try {
				// NON ADD FOR DEBUG
				if(!WeHostelApplication.isDebug()) {
					// Analytics run only outside debug builds; any exception in this block is
					// swallowed so that the completion screen still opens.
					WeHostelApplication.getMixPanel().track("Booking Complete", null);
					
					// MAT
					mobileAppTracker = new MobileAppTracker(
							getActivity(), 
							WeHostelApplication.getMAT_ADVERTISER_ID(), 
							WeHostelApplication.getMAT_CONVERSION_KEY());
					mobileAppTracker.setEventReferrer(getActivity().getCallingPackage());
					// The payment total string is parsed as a number and sent with the request's
					// currency.
					mobileAppTracker.trackAction(
							"Booking", 
								Double.valueOf(bookingRequest.getPayment().getTotal()), 
								bookingRequest.getCurrency());
					
					//GTM
					if(dataLayer!=null) {
						// The transaction push needs a taxes section, since its total is read;
						// without one the exception ends the analytics block early.
						dataLayer.push(DataLayer.mapOf(
								"event", "transaction",
								"transactionId", bookingConfirmation.getBooking_id(),
								"transactionTotal", Float.valueOf(bookingRequest.getPayment().getTotal()),
								"transactionAffiliation", "Booking",
								"transactionTax", Float.valueOf(bookingRequest.getPayment().getTaxes().getTotal()),
								"transactionCurrency", bookingRequest.getCurrency(),
								"transactionProducts", property.getType()
								)
						);
						// The second push sets every transaction key except event to null once the
						// transaction has been pushed.
						dataLayer.push(DataLayer.mapOf(
								"transactionId", null,
								"transactionTotal", null,
								"transactionAffiliation", null,
								"transactionTax", null,
								"transactionCurrency", null,
								"transactionProducts", null
								)
						);
					}
					//FBK
					AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
					// Logs the Facebook cart event with the payment total, the preferred currency,
					// hostelId as content type and the booking id as content id.
					if (logger != null) {
						//Setting currency preference
						SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
						String currency = sharedPrefs.getString("prefCurrency", WeHostelApplication.getDefaultcurrency());
						Bundle parameters = new Bundle();
						parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
						parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, String.valueOf(hostelId));
						parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, bookingConfirmation.getBooking_id());
						logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, Double.parseDouble(bookingRequest.getPayment().getTotal()), parameters);
					}
				}
			
			} catch (Exception e) {
				//ignore
			}
			//We call BookingCompleteActivity
			BookingCompleteActivity_.intent(getActivity()).start();
			// Finishing the activity keeps Back from returning to the paid balance screen.
			getActivity().finish();
		}
	}
	
	/**
	 * Authentication
	 */
	@AfterInject
	void initAuth() {
	    // Runs after injection and before the views exist: it sets the API root and makes
	    // authInterceptor the template's only interceptor.
	    restClient.setRootUrl(WeHostelApplication.getAPI_URL());
	    final RestTemplate template = restClient.getRestTemplate();

		List<ClientHttpRequestInterceptor> interceptors = new ArrayList<ClientHttpRequestInterceptor>();
		interceptors.add(authInterceptor);
		template.setInterceptors(interceptors);
	    
	}
	
	/**
	 *  Check if the country has States Codes instead of Province Codes
	 *  @return Boolean
	 */
	boolean countryWithStates(String countryISO) {		
		// Exact, case-sensitive match on the three codes; a null code throws.
		return (countryISO.equals("US") || countryISO.equals("AU") || countryISO.equals("CA"));
	}

	
	/**
	 * Getting the user token
	 */
	@Background
	void getUserToken()
	{
		// Loading
		utils.progressBarIndeterminate(getActivity(),true);
		
		try {
			// Exchanges the stored Facebook access token for the app user and saves that user's id
			// as user_token.
			User user = restClient.authenticate("facebook", userPreferences.fb_access_token().get(), utils.getAppVersion(getActivity()));
			userPreferences.user_token().put(user.getId());
		} catch (RestClientException rce) {
			// the stored token stays
		}
		
		// End Loading
		utils.progressBarIndeterminate(getActivity(),false);
		
	}
	
	//Compare ExpirationDate
	private void checkIfTokenWasUpdated()
	{
		// The stored expiry is in milliseconds since the epoch, the same unit as Date.getTime.
		long fbExpireDate = this.userPreferences.fb_token_expiration_date().get();
		long nowDate = new Date().getTime();
		
		//Now is greater so is expired
		if (nowDate > fbExpireDate)
		{
			Session session = Session.getActiveSession();
			// Only a session whose token was loaded from the cache but not yet opened is reopened;
			// the outcome reaches SessionStatusCallback.
			if (session != null && session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(
						getActivity())
					.setCallback(statusCallback));
			}
		}
	}
	
	/****************************************************
	 * Facebook	
	 ****************************************************/
	private class SessionStatusCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {

			
			// Once opened, the new token and expiry are saved before getUserToken reads them on a
			// worker thread.
			if (state == SessionState.OPENED) {
				
				userPreferences.fb_access_token().put( session.getAccessToken() );
				userPreferences.fb_token_expiration_date().put(session.getExpirationDate().getTime());
				
				getUserToken();
		    }
		}

	}

}
