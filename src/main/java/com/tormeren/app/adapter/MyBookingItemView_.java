/*
 * Builds MyBookingItemView rows in code. The constructor stores the context and fills the utils
 * field with a Utils_ made from that context. build then calls onFinishInflate, which inflates
 * my_booking_item once and passes the inflation step on to utils. mAlreadyInflated_ keeps later
 * calls from inflating again.
 */
package com.tormeren.app.adapter;

import android.app.Activity;
import android.content.Context;

import com.tormeren.app.R;
import com.tormeren.app.utils.Utils_;

public final class MyBookingItemView_
    extends MyBookingItemView
{

    private boolean mAlreadyInflated_ = false;
    private Context context_;

    public MyBookingItemView_(Context context) {
        super(context);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        utils = Utils_.getInstance_(context_);
    }

    /**
     * The cast holds because init_ always assigns a Utils_ before any inflation can happen.
     */
    private void afterSetContentView_() {
        ((Utils_) utils).afterSetContentView_();
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.my_booking_item, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    public static MyBookingItemView build(Context context) {
        MyBookingItemView_ instance = new MyBookingItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

}
