/*
 * Wraps Utils so four UI helpers never run in the caller's stack. progressBarIndeterminate, both
 * showToast overloads and showAction each post a Runnable to handler_. That Runnable later calls
 * the Utils implementation on the thread whose Looper the handler was bound to. A RuntimeException
 * from that call is logged rather than thrown. Instances come from getInstance_, and rebind swaps
 * the Context they hold.
 */
package com.tormeren.app.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.view.Menu;

public final class Utils_
    extends Utils
{

    private Context context_;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread. Building this object
     * on a thread without a Looper therefore throws.
     */
    private Handler handler_ = new Handler();

    private Utils_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    /**
     * The cast throws ClassCastException when context_ is not an Activity.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity_ = ((Activity) context_);
        }
    }

    /**
     * Nothing is cached: each call builds a new instance with its own Handler.
     */
    public static Utils_ getInstance_(Context context) {
        return new Utils_(context);
    }

    /**
     * Replaces the context but keeps the existing handler and its thread.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void progressBarIndeterminate(final FragmentActivity activity, final boolean visible) {
        // Returns at once. The progress bar changes only when the handler's thread runs the
        // Runnable, using the captured activity and flag.
        handler_.post(new Runnable() {


            public void run() {
                try {
                    Utils_.super.progressBarIndeterminate(activity, visible);
                } catch (RuntimeException e) {
                    // Catching here keeps the exception from propagating out of the handler's
                    // message loop. It appears only in the log under the tag "Utils_".
                    Log.e("Utils_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
);
    }

    @Override
    public void showToast(final Context context, final String text) {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    Utils_.super.showToast(context, text);
                } catch (RuntimeException e) {
                    Log.e("Utils_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
);
    }

    @Override
    public void showToast(final Context context, final int stringId) {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    Utils_.super.showToast(context, stringId);
                } catch (RuntimeException e) {
                    Log.e("Utils_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
);
    }

    @Override
    public void showAction(final Menu menu, final int res, final boolean visible) {
        // The menu, resource id and visibility are captured at call time. A menu changed before
        // the Runnable runs is still the one acted on.
        handler_.post(new Runnable() {


            public void run() {
                try {
                    Utils_.super.showAction(menu, res, visible);
                } catch (RuntimeException e) {
                    Log.e("Utils_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
);
    }

}
