/*
 * Subclass that keeps its own context, set by getInstance_ (a new instance per call) and replaced
 * by rebind; getView uses the separate context field set through setContext instead.
 */
package com.tormeren.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class RoomTypeAdapter_
    extends RoomTypeAdapter
{

    private Context context_;

    private RoomTypeAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
        }
    }

    public View findViewById(int id) {
        // The cast throws ClassCastException unless the stored context is an Activity.
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    public static RoomTypeAdapter_ getInstance_(Context context) {
        return new RoomTypeAdapter_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
