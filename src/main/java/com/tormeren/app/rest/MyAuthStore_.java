/*
 * Singleton subclass of MyAuthStore, whose getters return the API username and password from
 * WeHostelApplication. getInstance_ builds one instance from the application context and returns
 * it on every call.
 */
package com.tormeren.app.rest;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class MyAuthStore_
    extends MyAuthStore
{

    private Context context_;
    private static MyAuthStore_ instance_;

    private MyAuthStore_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
        }
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity context_ = (Activity)this.context_;
        }
    }

    public void rebind(Context context) {
    }

    public static MyAuthStore_ getInstance_(Context context) {
        // Only the first call constructs an instance; the context given on any later call is
        // ignored, and rebind has an empty body.
        if (instance_ == null) {
            instance_ = new MyAuthStore_(context.getApplicationContext());
        }
        return instance_;
    }

}
