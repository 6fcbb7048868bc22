/*
 * Subclass that completes MyBookingsFragment: it creates the injected collaborators, binds views
 * and click handlers to the layout, and moves the annotated methods onto the right threads.
 * onCreate fills the fields before the parent's onCreate runs, and onCreateView inflates the
 * layout and wires the views before afterViews is called. Background methods go to
 * BackgroundExecutor and UI methods are posted to a Handler; both wrap the parent method so that a
 * RuntimeException is logged instead of thrown. A static builder creates instances with an empty
 * arguments bundle.
 */
package com.tormeren.app;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.tormeren.app.domain.MyBooking;
import com.tormeren.app.rest.MyAuthInterceptor_;
import com.tormeren.app.rest.RestClient_;
import com.tormeren.app.utils.Utils_;

import java.util.List;

public final class MyBookingsFragment_
    extends MyBookingsFragment
{

    private View contentView_;
    /**
     * Created together with the fragment, so it posts to the looper of the thread that constructed
     * the fragment, which must have one.
     */
    private Handler handler_ = new Handler();

    private void init_(Bundle savedInstanceState) {
        userPreferences = new UserPreferences_(getActivity());
        restClient = new RestClient_();
        authInterceptor = MyAuthInterceptor_.getInstance_(getActivity());
        utils = Utils_.getInstance_(getActivity());
        // initAuth comes last because it uses restClient and authInterceptor, which are assigned
        // just above.
        initAuth();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Filling the injected fields first makes them ready for the parent's onCreate and every
        // later callback.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The base Fragment returns no view, so the annotated layout is inflated here without
        // attaching it to the container.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.my_bookings_activity, container, false);
        }
        afterSetContentView_();
        return contentView_;
    }

    private void afterSetContentView_() {
        empty = ((TextView) findViewById(R.id.empty));
        // Views are looked up in the inflated layout; an id missing from it leaves the field null.
        listView = ((ListView) findViewById(R.id.listView));
        {
            View view = findViewById(R.id.hot);
            // A button absent from the layout simply gets no listener.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        hot();
                    }
                }
                );
            }
        }
        {
            View view = findViewById(R.id.find);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        find();
                    }
                }
                );
            }
        }
        {
            View view = findViewById(R.id.myBookings);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        myBookings();
                    }
                }
                );
            }
        }
        {
            View view = findViewById(R.id.settings);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        settings();
                    }
                }
                );
            }
        }
        {
            View view = findViewById(R.id.footer);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        footer();
                    }
                }
                );
            }
        }
        ((MyAuthInterceptor_) authInterceptor).afterSetContentView_();
        ((Utils_) utils).afterSetContentView_();
        // afterViews runs only after listView and empty are bound, since it attaches the item
        // click listener to listView.
        afterViews();
    }

    public View findViewById(int id) {
        // Returns null until onCreateView has stored the inflated view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public void doSomethingElseOnUiThread() {
        // The call returns at once; the parent method runs later on the handler's thread with the
        // same arguments.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    MyBookingsFragment_.super.doSomethingElseOnUiThread();
                } catch (RuntimeException e) {
                    Log.e("MyBookingsFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public void doBDDataOnUiThread(final List<MyBooking> books) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    MyBookingsFragment_.super.doBDDataOnUiThread(books);
                } catch (RuntimeException e) {
                    Log.e("MyBookingsFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public void doSomethingInBackground() {
        // Runs the parent method on an executor thread; the caller does not wait and gets no
        // result.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    MyBookingsFragment_.super.doSomethingInBackground();
                } catch (RuntimeException e) {
                    Log.e("MyBookingsFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public void doBDDataInBackground() {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    MyBookingsFragment_.super.doBDDataInBackground();
                } catch (RuntimeException e) {
                    Log.e("MyBookingsFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        /**
         * Each call builds a new fragment that shares this builder's arguments bundle.
         */
        public MyBookingsFragment build() {
            MyBookingsFragment_ fragment_ = new MyBookingsFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
