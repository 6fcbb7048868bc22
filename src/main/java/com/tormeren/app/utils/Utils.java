package com.tormeren.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.UiThread;
import com.tormeren.app.WeHostelApplication;
import com.tormeren.app.domain.Property;

/**
 * Helpers shared by the screens. The @UiThread methods may be called from background threads:
 * Utils_ posts them to the UI thread.
 */
@EBean
public class Utils {

	/**
	 * Shows or hides the indeterminate progress of the screen's action bar; the screen must have
	 * requested FEATURE_INDETERMINATE_PROGRESS. A fragment that has left its activity passes null:
	 * nothing to do then.
	 */
	@UiThread
	public void progressBarIndeterminate(FragmentActivity activity, boolean visible) {
		if (activity instanceof SherlockFragmentActivity) {
			((SherlockFragmentActivity) activity).setSupportProgressBarIndeterminateVisibility(visible);
		}
	}

	@UiThread
	public void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	@UiThread
	public void showToast(Context context, int stringId) {
		Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows or hides the action item res. The options menu may not be created yet (menu null).
	 */
	@UiThread
	public void showAction(Menu menu, int res, boolean visible) {
		if (menu != null) {
			MenuItem item = menu.findItem(res);
			if (item != null) {
				item.setVisible(visible);
			}
		}
	}

	/**
	 * The app's version name, sent to the backend with every call (tacv).
	 */
	public String getAppVersion(Context context) {
		return getPackageInfo(context).versionName;
	}

	/**
	 * The app's version code, which a push registration id is stored with.
	 */
	public int getAppVersionCode(Context context) {
		return getPackageInfo(context).versionCode;
	}

	private PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Symbol of the currency the user chose (preference prefCurrency): "€" for EUR, "£" for GBP,
	 * "$" otherwise.
	 */
	public String getCurrencySymbol(Context context) {
		String currency = getCurrency(context);
		if (currency.equals("EUR")) {
			return "€";
		}
		if (currency.equals("GBP")) {
			return "£";
		}
		return "$";
	}

	/**
	 * The property's lowest price in the currency the user chose, in US dollars for any currency
	 * the prices do not carry.
	 */
	public float getCurrencyPriceForProperty(Context context, Property property) {
		String currency = getCurrency(context);
		if (currency.equals("EUR")) {
			return Float.parseFloat(property.getMin_price().getEUR());
		}
		if (currency.equals("GBP")) {
			return Float.parseFloat(property.getMin_price().getGBP());
		}
		return Float.parseFloat(property.getMin_price().getUSD());
	}

	private String getCurrency(Context context) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPrefs.getString("prefCurrency", WeHostelApplication.getDefaultcurrency());
	}

	/**
	 * Pixels of dp density-independent pixels on this screen: 10dp on a 2.0 density screen are 20px.
	 */
	public static float convertDpToPixel(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Closes the soft keyboard of the view that has the focus, if any.
	 */
	public static void hideKeyboard(Activity activity) {
		View focused = activity.getCurrentFocus();
		if (focused != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}

	/**
	 * Cross-fades the background to the drawable imageRes, decoded at the size FadeView starts
	 * with.
	 */
	public static void ImageViewAnimatedChange(Context context, FadeView view, int imageRes) {
		view.showImage(decodeSampledBitmapFromResource(context.getResources(), imageRes, 200, 400));
	}

	/**
	 * Decodes the drawable resId scaled down by the largest power of two that keeps it at least
	 * reqWidth x reqHeight, so large pictures do not fill the memory. A 1600x1200 picture asked at
	 * 200x150 is decoded at 1/8: 200x150.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		int inSampleSize = 1;
		while ((options.outHeight / (inSampleSize * 2)) >= reqHeight
				&& (options.outWidth / (inSampleSize * 2)) >= reqWidth) {
			inSampleSize *= 2;
		}

		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}
}
