package com.tormeren.app;

import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tormeren.app.utils.Utils;

/**
 * Base of every screen: the action bar's home button opens and closes the side menu
 * (MenuListFragment in a SlidingMenu); the options menu holds the settings item.
 */
public class MenuBaseActivity extends SherlockFragmentActivity {

	private static final String TAG = "MenuBaseActivity";

	SlidingMenu slidingMenu;

	/**
	 * The screens set their layout after super.onCreate (the generated X_.onCreate does), so the
	 * side menu is put around the content here, once the content exists.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// 60dp of the screen stay visible beside the open menu.
		slidingMenu.setBehindOffset((int) Utils.convertDpToPixel(this, 60));
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		slidingMenu.setMenu(R.layout.menu_frame);
		// Replaces a menu list restored with the screen's state, which has no frame to show in.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, new MenuListFragment().setSlidingMenu(slidingMenu))
				.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			slidingMenu.toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Whether Google Play services can be used on this device; push messages need them.
	 */
	protected boolean checkPlayServices() {
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
			Log.i(TAG, "Google Play services are not available.");
			return false;
		}
		return true;
	}
}
