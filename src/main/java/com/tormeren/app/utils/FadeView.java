/*
 * Cross-fades between images by stacking two ImageViews in a FrameLayout. The first view starts
 * with a bitmap decoded from a drawable at full alpha, and the second starts transparent. Each
 * showImage call loads the new bitmap into whichever view is hidden, fades it in while fading the
 * other out, then flips mFirstShowing so the next call uses the other view.
 */
package com.tormeren.app.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tormeren.app.R;

/**
 * A view that cross-fades between two stacked images.
 */
public class FadeView extends FrameLayout {

	/**
	 * True while mFirst is the opaque view. showImage reads this to pick the target view and then
	 * inverts it.
	 */
	private boolean mFirstShowing;
	/**
	 * Fade length in milliseconds for the API 12+ path. The older path uses the fadein and fadeout
	 * animation resources instead.
	 */
	private long mFadeDelay = 2000;

	private ImageView mFirst;
	private ImageView mSecond;

	// Standard View Constructors
	public FadeView(Context context) {
		super(context);
		init(context);
	}
	public FadeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public FadeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context c){
		mFirst = new ImageView(c);
		mSecond = new ImageView(c);
		mFirst.setImageBitmap(Utils.decodeSampledBitmapFromResource(c.getResources(), R.drawable.london, 200, 400));
		mFirst.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mSecond.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mFirst.setAlpha(1.0f);
            mSecond.setAlpha(0.0f);
        } else {
            mFirst.setAlpha(1);
            mSecond.setAlpha(0);
        }

		mFirstShowing = true;
		// mSecond is added after mFirst, so it draws on top. Its alpha alone decides which image
		// is seen.
		addView(mFirst);
		addView(mSecond);
	}

	/**
	 * Set the duration of the fade animation.
	 * @param fadeDelay the time in milliseconds
	 */
	public void setFadeDelay(long fadeDelay){
		mFadeDelay = fadeDelay;
	}

	/**
	 * Make sure all images are the same size to avoid wonky transitions.
	 * @param bm the Bitmap to display
	 */
	@SuppressLint("NewApi")
    public void showImage(Bitmap bm){

		Animation anim_out = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
		Animation anim_in = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
		if(mFirstShowing){
			mSecond.setImageBitmap(bm);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
				// The animator starts on the next frame. Calling showImage again mid-fade replaces
				// the alpha animation and continues from the current alpha.
				mSecond.animate().alpha(1.0f).setDuration(mFadeDelay);
				mFirst.animate().alpha(0.0f).setDuration(mFadeDelay);
			} else {
				mSecond.startAnimation(anim_in);
                mSecond.setAlpha(1);
				mFirst.startAnimation(anim_out);
                mFirst.setAlpha(0);
			}
		} else {
			mFirst.setImageBitmap(bm);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
				mSecond.animate().alpha(0.0f).setDuration(mFadeDelay);
				mFirst.animate().alpha(1.0f).setDuration(mFadeDelay);
			} else {
				mSecond.startAnimation(anim_out);
                mSecond.setAlpha(0);
				mFirst.startAnimation(anim_in);
                mFirst.setAlpha(1);
			}
		}
		// This flips immediately, not when the fade ends, so a quick second call targets the view
		// that is still fading in.
		mFirstShowing = !mFirstShowing;

	}

}
