package com.tormeren.app.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RatingBar;

/**
 * Fills a RatingBar from one rating (in stars) to another over the animation's duration; it stays
 * at the end rating.
 */
public class RatingBarAnimation extends Animation {

	private RatingBar ratingBar;
	private float from;
	private float to;

	public RatingBarAnimation(RatingBar ratingBar, float from, float to) {
		super();
		this.ratingBar = ratingBar;
		this.from = from;
		this.to = to;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		ratingBar.setRating(from + (to - from) * interpolatedTime);
	}
}
