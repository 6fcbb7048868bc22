package com.tormeren.app;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.RadioButton;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.tormeren.app.utils.Utils;

/**
 * Guest form of the booking balance: name, country, e-mail and gender, kept in the preferences
 * BalanceFragment reads. A complete form is saved and the balance comes back from the back stack.
 */
@EFragment(R.layout.user_data_fragment)
public class UserDataFragment extends Fragment {

	// Started from the activity, whose onActivityResult hands the result back here.
	static final int PICK_ACCOUNT = 1000;

	@ViewById EditText name, country, email;
	@ViewById RadioButton male, female;

	@Pref UserPreferences_ userPreferences;
	@Bean Utils utils;

	@AfterViews
	void afterViews() {
		name.setText(userPreferences.name().getOr(""));
		country.setText(userPreferences.country().getOr(""));
		email.setText(userPreferences.email().getOr(""));
		String gender = userPreferences.gender().getOr("");
		male.setChecked(gender.equals("Male"));
		female.setChecked(gender.equals("Female"));
	}

	/**
	 * Lets the guest take the e-mail of an account on the device.
	 */
	@Click
	void pickAccount() {
		Intent intent = AccountManager.newChooseAccountIntent(null, null, null, false, null, null, null, null);
		getActivity().startActivityForResult(intent, PICK_ACCOUNT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_ACCOUNT && resultCode == Activity.RESULT_OK && data != null) {
			email.setText(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		}
	}

	@Click
	void save() {
		String nameText = name.getText().toString().trim();
		String countryText = country.getText().toString().trim();
		String emailText = email.getText().toString().trim();
		String gender = male.isChecked() ? "Male" : female.isChecked() ? "Female" : "";
		if (nameText.length() == 0 || countryText.length() == 0 || emailText.length() == 0 || gender.length() == 0) {
			utils.showToast(getActivity(), R.string.completeAllData);
			return;
		}
		userPreferences.name().put(nameText);
		userPreferences.country().put(countryText);
		userPreferences.email().put(emailText);
		userPreferences.gender().put(gender);
		getActivity().getSupportFragmentManager().popBackStack();
	}
}
