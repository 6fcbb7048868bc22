/*
 * Builds ReviewItemView rows in code. The constructor stores the context, and build calls
 * onFinishInflate, which inflates review_item into the view once. mAlreadyInflated_ keeps any
 * later calls from inflating the layout again.
 */
package com.tormeren.app.adapter;

import android.app.Activity;
import android.content.Context;

import com.tormeren.app.R;

public final class ReviewItemView_
    extends ReviewItemView
{

    private boolean mAlreadyInflated_ = false;
    private Context context_;

    public ReviewItemView_(Context context) {
        super(context);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    /**
     * Nothing to look up: ReviewItemView keeps no view fields and reaches all its views through
     * aq.
     */
    private void afterSetContentView_() {
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.review_item, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    public static ReviewItemView build(Context context) {
        ReviewItemView_ instance = new ReviewItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

}
