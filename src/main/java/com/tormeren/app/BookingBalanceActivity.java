/*
 * Hosts the payment step: it takes the booking selection passed in as extras, copies it into an
 * arguments bundle for a new BalanceFragment_ and puts that fragment into the container view.
 * Results of activities started to pick a guest account or a credit card are handed on to the
 * fragments tagged "guest" and "card".
 */
package com.tormeren.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.tormeren.app.domain.Property;
import com.tormeren.app.domain.User;
import com.tormeren.app.rest.RestClient;
import com.tormeren.app.utils.Utils;

import java.util.ArrayList;

@EActivity(R.layout.booking_balance_activity)
public class BookingBalanceActivity extends MenuBaseActivity {
	@RestService RestClient restClient;
	User user;
	@Bean Utils utils;
	@Extra int hostelId;
	@Extra String dateStart, dateEnd, numNights;
	@Extra ArrayList<String> roomDetails, roomCodes, personNumbers;
	@Extra Property property;
	@Extra String hostelName, provider, checkinInstructions, cancellationPolicy;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate so the indeterminate progress feature is in place before
		// content is set.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		// The BalanceFragment_ subclass is used so its injection and view wiring run; the bundle
		// keys repeat the extra names AvailableBedsActivity sends.
		BalanceFragment paymentFragment = new BalanceFragment_();
		Bundle args = new Bundle();
		args.putInt("hostelId", hostelId);
		args.putString("dateStart", dateStart);
		args.putString("dateEnd", dateEnd);
		args.putString("numNights", numNights);
		args.putStringArrayList("roomDetails", roomDetails);
		args.putStringArrayList("roomCodes", roomCodes);
		args.putStringArrayList("personNumbers", personNumbers);
		args.putSerializable("property", property);
		args.putString("provider", provider);
		args.putString("checkinInstructions", checkinInstructions);
		args.putString("cancellationPolicy", cancellationPolicy);
		paymentFragment.setArguments(args);
		
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment is already in the container, and this fragment is
        // added without a tag.
        fragmentTransaction.replace(R.id.container, paymentFragment);
        fragmentTransaction.commit();
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
	    getSupportMenuInflater();
		return true;
	}

	public void onPageSelected(int position) {
		ActionBar.Tab tab = getSupportActionBar().getTabAt(position);
		getSupportActionBar().selectTab(tab);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The parent's handling runs first; the request code then decides which tagged fragment
		// receives the same result.
		super.onActivityResult(requestCode, resultCode, data);
		// forward guest account results to the guest fragment
		if( requestCode == UserDataFragment.PICK_ACCOUNT ) {
			UserDataFragment userDataFragment = (UserDataFragment) getSupportFragmentManager().findFragmentByTag("guest");
			userDataFragment.onActivityResult(requestCode, resultCode, data);
		}
		// forward credit card results to the card fragment
		if( requestCode == 2000 ) {
			CreditCardFragment card = (CreditCardFragment) getSupportFragmentManager().findFragmentByTag("card");
			card.onActivityResult(requestCode, resultCode, data);
		}
	}
}
