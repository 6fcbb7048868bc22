/*
 * Shows one review. It loads the user's picture at a target width of 200 with the avatar drawable
 * as fallback, sets the description, and animates the rating bar from 0 to the rating times 20
 * over 1000 ms. The created_at text is parsed with Locale.US as "yyyy-MM-dd" into the calendar
 * attached to sdf.
 */
package com.tormeren.app.adapter;

import android.content.Context;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.tormeren.app.R;
import com.tormeren.app.domain.Review;
import com.tormeren.app.utils.ProgressBarAnimation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@EViewGroup(R.layout.review_item)
public class ReviewItemView extends LinearLayout {

    public ReviewItemView(Context context) {
        super(context);

    }

    public void bind(AQuery aq, Review review) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date fromServer = null;
        try {
            fromServer = sdf.parse(review.getCreated_at());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar myCal = Calendar.getInstance();
        // On a parse failure fromServer stays null. The calendar then keeps the current time and
        // nothing throws.
        if (fromServer != null)
            myCal.setTime(fromServer);                          // here set the fromServer date
        sdf.setCalendar(myCal);

        aq.id(R.id.userPic).progress(R.id.progress).image(review.getUser().getProfile_picture(), true, true, 200, R.drawable.avatar);
        aq.id(R.id.description).text(review.getDescription());
        // A rating of 4 animates the bar to 80. Integer.valueOf throws NumberFormatException for
        // non-numeric rating text. The animation restarts on every bind, including when a row is
        // reused.
        ProgressBarAnimation anim = new ProgressBarAnimation(aq.id(R.id.ratingNew).getProgressBar(), 0, Integer.valueOf(review.getRating()) * 20);
        anim.setDuration(1000);
        aq.id(R.id.ratingNew).getProgressBar().startAnimation(anim);
    }
}
