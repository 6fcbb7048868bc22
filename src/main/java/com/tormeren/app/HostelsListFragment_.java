/*
 * Extends HostelsListFragment with dependency wiring, view binding and thread dispatch. onCreate
 * assigns the REST client, utilities and auth interceptor, then calls initAuth before handing off
 * to the parent. onCreateView keeps the parent's view or inflates a default layout, then binds the
 * sticky bar, toggle buttons and container by id. Three overridden methods are posted to a Handler
 * and one is run on BackgroundExecutor. Each logs a RuntimeException instead of rethrowing it.
 */
package com.tormeren.app;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.tormeren.app.rest.MyAuthInterceptor_;
import com.tormeren.app.rest.RestClient_;
import com.tormeren.app.utils.Utils_;

public final class HostelsListFragment_
    extends HostelsListFragment
{

    private View contentView_;
    private Handler handler_ = new Handler();

    /**
     * initAuth runs only after restClient, utils and authInterceptor are all assigned, so it sees
     * them set.
     */
    private void init_(Bundle savedInstanceState) {
        restClient = new RestClient_();
        utils = Utils_.getInstance_(getActivity());
        authInterceptor = MyAuthInterceptor_.getInstance_(getActivity());
        initAuth();
    }

    public void onCreate(Bundle savedInstanceState) {
        // The fields are filled before super.onCreate, so the parent's onCreate already has them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent is kept; only a null result falls back to inflating
        // properties_list_fragment, with attachToRoot false as fragments require.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.properties_list_fragment, container, false);
        }
        // Binding must follow the contentView_ assignment, because findViewById below returns null
        // while contentView_ is null.
        afterSetContentView_();
        return contentView_;
    }

    private void afterSetContentView_() {
        // A missing id leaves the field null; a different view type under the id makes the cast
        // throw.
        sticky = ((LinearLayout) findViewById(R.id.sticky));
        hotelsButton = ((ToggleButton) findViewById(R.id.hotelsButton));
        hostelsButton = ((ToggleButton) findViewById(R.id.hostelsButton));
        godzillaContainer = ((LinearLayout) findViewById(R.id.godzillaContainer));
        ((Utils_) utils).afterSetContentView_();
        ((MyAuthInterceptor_) authInterceptor).afterSetContentView_();
    }

    /**
     * Searches only this fragment's own content view, and returns null before onCreateView has
     * run.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Returns at once; the parent's method runs later on the Handler's looper, which is the thread
     * that constructed this fragment.
     */
    public void doSomethingElseOnUiThread(final boolean map) {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    HostelsListFragment_.super.doSomethingElseOnUiThread(map);
                } catch (RuntimeException e) {
                    Log.e("HostelsListFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * Posted to the Handler in the same way as doSomethingElseOnUiThread.
     */
    public void showToolBar() {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    HostelsListFragment_.super.showToolBar();
                } catch (RuntimeException e) {
                    Log.e("HostelsListFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * Posted to the Handler in the same way as showToolBar.
     */
    public void hideToolBar() {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    HostelsListFragment_.super.hideToolBar();
                } catch (RuntimeException e) {
                    Log.e("HostelsListFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * Runs the parent's work on a BackgroundExecutor thread, so the caller is not blocked.
     */
    public void doSomethingInBackground() {
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    HostelsListFragment_.super.doSomethingInBackground();
                } catch (RuntimeException e) {
                    Log.e("HostelsListFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @SuppressWarnings({
        "UnusedDeclaration",
        "UnnecessaryFullyQualifiedName"
    })
    public static class FragmentBuilder_ {

        // No setter writes to this bundle, so every fragment is built with empty arguments.
        private Bundle args_ = new Bundle();

        private FragmentBuilder_() {
        }

        // Each call makes a new fragment, but all of them receive this same args_ bundle instance.
        public HostelsListFragment build() {
            HostelsListFragment_ fragment_ = new HostelsListFragment_();
            fragment_.setArguments(args_);
            return ((HostelsListFragment) fragment_);
        }

    }

}
