/*
 * First tutorial page. Once the views are bound, it decodes tutorial_top_01 through
 * Utils.decodeSampledBitmapFromResource with 200 by 150 as the size arguments and sets it as the
 * background of top. Tapping the body, top or bottom advances the tutorial through the static
 * TutorialActivity.next().
 */
package com.tormeren.app;

import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tormeren.app.utils.Utils;

@EFragment(R.layout.tutorial_01_fragment)
public class Tutorial01Fragment extends Fragment {

	@ViewById
	LinearLayout top;
	@ViewById
	RelativeLayout bottom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@SuppressWarnings("deprecation")
	@AfterViews
	void afterViews() {

		// View.setBackground exists only from API 16; older versions take the deprecated
		// setBackgroundDrawable, whose warning the annotation silences.
		if (Build.VERSION.SDK_INT >= 16) {
			top.setBackground(new BitmapDrawable(getResources(), Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.tutorial_top_01, 200, 150)));
		} else {
			top.setBackgroundDrawable(new BitmapDrawable(getResources(), Utils.decodeSampledBitmapFromResource(getResources(), R.drawable.tutorial_top_01, 200, 150)));
		}
	}

	@Click({ R.id.body, R.id.top, R.id.bottom })
	void next() {
		TutorialActivity.next();
	}

	@Bean
	Utils utils;

}
