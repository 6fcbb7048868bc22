/*
 * Wraps MyBookingAdapter around a held Context. getInstance_ returns a fresh wrapper per call, and
 * rebind swaps the context later. findViewById casts the context to Activity and delegates to it,
 * so it throws ClassCastException for a non-Activity context.
 */
package com.tormeren.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class MyBookingAdapter_
    extends MyBookingAdapter
{

    private Context context_;

    private MyBookingAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public View findViewById(int id) {
        return ((Activity) context_).findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    public static MyBookingAdapter_ getInstance_(Context context) {
        return new MyBookingAdapter_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
