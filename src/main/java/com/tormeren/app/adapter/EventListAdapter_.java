/*
 * Wraps EventListAdapter around a held Context. getInstance_ returns a new wrapper on each call,
 * and rebind replaces the context later. findViewById casts that context to Activity, so it works
 * only when the current context is an Activity. Any other Context throws ClassCastException.
 */
package com.tormeren.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class EventListAdapter_
    extends EventListAdapter
{

    private Context context_;

    private EventListAdapter_(Context context) {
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

    public static EventListAdapter_ getInstance_(Context context) {
        return new EventListAdapter_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
