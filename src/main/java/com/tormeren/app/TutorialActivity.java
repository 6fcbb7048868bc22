package com.tormeren.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * First-run tutorial: three pages in a pager. The first two move on with next(); the last one
 * sends the survey answer or skips, and closes the tutorial.
 */
public class TutorialActivity extends FragmentActivity {

	// The pages call next() statically, so the pager of the tutorial on screen is kept here.
	static ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_activity);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return new Tutorial01Fragment_();
				case 1:
					return new Tutorial02Fragment_();
				default:
					return new Tutorial03Fragment_();
				}
			}
		});
	}

	public static void next() {
		pager.setCurrentItem(pager.getCurrentItem() + 1, true);
	}
}
