package com.tormeren.app;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.tormeren.app.utils.Utils;

/**
 * Card form of the booking balance, kept in the preferences BalanceFragment reads. Provider "Ean"
 * also needs the billing address. A form the balance would not accept is refused with a toast; a
 * complete one is saved and the balance comes back from the back stack.
 */
@EFragment(R.layout.credit_card_fragment)
public class CreditCardFragment extends Fragment {

	@ViewById EditText cardName, cardNumber, cardExpiration, cardCode,
		billingAddress, billingCity, billingStateCode, billingCountryCode, billingZipCode;
	@ViewById ViewGroup billingContainer;

	@Pref UserPreferences_ userPreferences;
	@Bean Utils utils;

	boolean ean;

	@AfterViews
	void afterViews() {
		ean = "Ean".equals(userPreferences.lastProvider().getOr(""));
		cardName.setText(userPreferences.cardName().getOr(""));
		cardNumber.setText(userPreferences.cardNumber().getOr(""));
		cardExpiration.setText(userPreferences.cardExpiration().getOr(""));
		cardCode.setText(userPreferences.cardCode().getOr(""));
		if (ean) {
			billingContainer.setVisibility(View.VISIBLE);
			billingAddress.setText(userPreferences.billingAddress().getOr(""));
			billingCity.setText(userPreferences.billingCity().getOr(""));
			billingStateCode.setText(userPreferences.billingStateCode().getOr(""));
			billingCountryCode.setText(userPreferences.billingCountryCode().getOr(""));
			billingZipCode.setText(userPreferences.billingZipCode().getOr(""));
		}
	}

	@Click
	void save() {
		String number = text(cardNumber);
		boolean complete = text(cardName).length() > 0 && number.length() > 4
				&& text(cardExpiration).length() > 0 && text(cardCode).length() > 0;
		if (ean) {
			String countryCode = text(billingCountryCode).toUpperCase();
			// As in BalanceFragment.countryWithStates: only these countries need a state code.
			boolean withStates = countryCode.equals("US") || countryCode.equals("AU") || countryCode.equals("CA");
			complete = complete && text(billingAddress).length() > 0 && text(billingCity).length() > 0
					&& countryCode.length() > 0 && text(billingZipCode).length() > 0
					&& (!withStates || text(billingStateCode).length() > 0);
		}
		if (!complete) {
			utils.showToast(getActivity(), R.string.completeAllData);
			return;
		}
		userPreferences.cardName().put(text(cardName));
		userPreferences.cardNumber().put(number);
		userPreferences.cardExpiration().put(text(cardExpiration));
		userPreferences.cardCode().put(text(cardCode));
		if (ean) {
			userPreferences.billingAddress().put(text(billingAddress));
			userPreferences.billingCity().put(text(billingCity));
			userPreferences.billingStateCode().put(text(billingStateCode).toUpperCase());
			userPreferences.billingCountryCode().put(text(billingCountryCode).toUpperCase());
			userPreferences.billingZipCode().put(text(billingZipCode));
		}
		getActivity().getSupportFragmentManager().popBackStack();
	}

	private String text(EditText field) {
		return field.getText().toString().trim();
	}
}
