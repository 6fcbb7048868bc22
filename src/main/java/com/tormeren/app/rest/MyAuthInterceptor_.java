/*
 * Application-wide singleton subclass of MyAuthInterceptor. On its first call, getInstance_ stores
 * the application context of the given Context, and every later call returns that same instance.
 * The Activity checks in init_ and afterSetContentView_ have empty bodies and change nothing.
 */
package com.tormeren.app.rest;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class MyAuthInterceptor_
    extends MyAuthInterceptor
{

    private Context context_;
    private static MyAuthInterceptor_ instance_;

    private MyAuthInterceptor_(Context context) {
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

    public static MyAuthInterceptor_ getInstance_(Context context) {
        // Only the first call constructs an instance; later contexts are ignored, and rebind does
        // nothing either.
        if (instance_ == null) {
            instance_ = new MyAuthInterceptor_(context.getApplicationContext());
        }
        return instance_;
    }

}
