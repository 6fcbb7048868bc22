/*
 * Shows one review of a property from the two intent extras: the reviewer's picture and name, the
 * description and comment, an animated rating bar, the review date, and the property's cover image
 * as background.
 */
package com.tormeren.app;

import android.os.Bundle;
import android.view.Window;

import com.androidquery.AQuery;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.tormeren.app.domain.Property;
import com.tormeren.app.domain.Review;
import com.tormeren.app.utils.ProgressBarAnimation;
import com.tormeren.app.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@EActivity(R.layout.review_detail_activity)
public class ReviewDetailActivity extends MenuBaseActivity {

	@Extra
	Review review;

	@Extra
	Property property;

	@Bean
	Utils utils;

	public void onCreate(Bundle savedInstanceState) {
	    // Window features must be requested before the content view is set, so this call comes
	    // before super.onCreate.
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		aq = new AQuery(this);

	}

	AQuery aq;

	@AfterViews
	void afterViews() {
        
		AQuery aq2 = aq.id(R.id.userReviewPic).progress(R.id.progress);
		// The avatar is cached in memory and on file at a target width of 200 pixels, with the
		// avatar drawable as fallback.
		aq2.image(review.getUser().getProfile_picture(), true, true, 200, R.drawable.avatar);
		
		aq.id(R.id.reviewDescription).text(review.getDescription());

		// The rating string is scaled by 20 into a progress value, so "4" animates the bar from 0
		// to 80 over one second; a non-numeric rating throws NumberFormatException.
		ProgressBarAnimation anim = new ProgressBarAnimation(aq.id(R.id.ratingNew).getProgressBar(), 0, Integer.parseInt(review.getRating()) * 20);
		anim.setDuration(1000);
		aq.id(R.id.ratingNew).getProgressBar().startAnimation(anim);

		aq.id(R.id.hostelBackground).image(property.getImages().getCover(), true, true, 100, 0);

		aq.id(R.id.userName).text(review.getUser().getName());

		// Year-month-day dates are parsed in a fixed US locale and shown as full month name, day
		// and year in the device's locale.
		SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Date rev = null;
		try {
			rev = input.parse(review.getCreated_at());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		String output = "MMMM dd, yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(output, Locale.getDefault());

		aq.id(R.id.date).text(sdf.format(rev));
		aq.id(R.id.reviewComment).text(review.getComment());

	}
}
