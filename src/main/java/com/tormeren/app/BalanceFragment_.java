/*
 * Subclass of BalanceFragment that supplies its dependencies, binds its views and click handlers,
 * and moves annotated methods onto the right thread. onCreate first runs init_, which builds the
 * preferences, REST client, utilities and auth interceptor and then calls initAuth, all before the
 * parent's onCreate. onCreateView keeps the parent's view or inflates balance_fragment, then
 * afterSetContentView_ looks up each view, attaches listeners and ends with afterViews. Background
 * methods are handed to BackgroundExecutor and UI methods are posted to handler_; in both, a
 * RuntimeException is logged and dropped rather than passed on.
 */
package com.tormeren.app;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.tormeren.app.rest.MyAuthInterceptor_;
import com.tormeren.app.rest.RestClient_;
import com.tormeren.app.utils.Utils_;

public final class BalanceFragment_
    extends BalanceFragment
{

    /**
     * The fragment's root view, null until onCreateView sets it; every lookup below goes through
     * it.
     */
    private View contentView_;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs the
     * fragment; that thread needs a looper or the Handler constructor throws.
     */
    private Handler handler_ = new Handler();

    /**
     * The fields are assigned first because initAuth, called last, works with the REST client and
     * the auth interceptor.
     */
    private void init_(Bundle savedInstanceState) {
        userPreferences = new UserPreferences_(getActivity());
        restClient = new RestClient_();
        utils = Utils_.getInstance_(getActivity());
        authInterceptor = MyAuthInterceptor_.getInstance_(getActivity());
        initAuth();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dependencies are in place before the parent's onCreate runs, so its code can already use
        // them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run only after contentView_ is set, because findViewById returns null until then.
     */
    private void afterSetContentView_() {
        // Each cast assumes the layout gives that id a matching view type; an id missing from the
        // layout just leaves the field null.
        dueNowExpedia = ((TextView) findViewById(R.id.dueNowExpedia));
        guestInfo = ((LinearLayout) findViewById(R.id.guestInfo));
        continueBtn = ((TextView) findViewById(R.id.continueBtn));
        seekBar = ((SeekBar) findViewById(R.id.seekBar));
        checkOut = ((TextView) findViewById(R.id.checkOut));
        guestName = ((TextView) findViewById(R.id.guestName));
        totalPrice = ((TextView) findViewById(R.id.totalPrice));
        nights = ((TextView) findViewById(R.id.nights));
        dueNow = ((TextView) findViewById(R.id.dueNow));
        guestsText = ((TextView) findViewById(R.id.guestsText));
        payInfo = ((RelativeLayout) findViewById(R.id.payInfo));
        bookLayer = ((ViewGroup) findViewById(R.id.bookLayer));
        dueArrival = ((TextView) findViewById(R.id.dueArrival));
        acceptConditions = ((CheckBox) findViewById(R.id.acceptConditions));
        checkinIntructionsContainer = ((ViewGroup) findViewById(R.id.checkinIntructionsContainer));
        warnings = ((TextView) findViewById(R.id.warnings));
        cardNumber = ((TextView) findViewById(R.id.cardNumber));
        hourInText = ((TextView) findViewById(R.id.hourInText));
        paymentBtn = ((TextView) findViewById(R.id.paymentBtn));
        name = ((TextView) findViewById(R.id.name));
        cancellationContainer = ((ViewGroup) findViewById(R.id.cancellationContainer));
        conditions = ((TextView) findViewById(R.id.conditions));
        guestBtn = ((TextView) findViewById(R.id.guestBtn));
        checkIn = ((TextView) findViewById(R.id.checkIn));
        payNowExpedia = ((TextView) findViewById(R.id.payNowExpedia));
        {
            // Each block wires one clickable id to the parent method of the same name; an id
            // absent from the layout is skipped by the null check, so that handler never runs.
            View view = findViewById(R.id.priceDetails);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        priceDetails();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.terms_conditions);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        terms_conditions();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.magnifier_hw);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        magnifier_hw();
                    }

                }
                );
            }
        }
        {
            // payInfo and guestInfo are already bound to fields above; the same views also get
            // click listeners here.
            View view = findViewById(R.id.payInfo);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        payInfo();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.guestInfo);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        guestInfo();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.cancellation_policies);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        cancellation_policies();
                    }

                }
                );
            }
        }
        {
            // continueBtn and paymentBtn likewise serve both as bound fields and as click targets.
            View view = findViewById(R.id.continueBtn);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        continueBtn();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.guestBtn);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        guestBtn();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.checkinIntructionsText);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        checkinIntructionsText();
                    }

                }
                );
            }
        }
        {
            View view = findViewById(R.id.paymentBtn);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        paymentBtn();
                    }

                }
                );
            }
        }
        ((Utils_) utils).afterSetContentView_();
        ((MyAuthInterceptor_) authInterceptor).afterSetContentView_();
        // Runs last, after every field is bound, the listeners are attached and the utility and
        // interceptor instances made in init_ have had their own view step, so afterViews sees a
        // fully wired fragment.
        afterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the parent is kept; the layout is inflated only when the parent
        // returns null, and not attached to container because the fragment manager attaches it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.balance_fragment, container, false);
        }
        afterSetContentView_();
        return contentView_;
    }

    /**
     * Looks up ids within this fragment's own view rather than the activity's, and returns null
     * before onCreateView has run.
     */
    public View findViewById(int id) {
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    public static BalanceFragment_.FragmentBuilder_ builder() {
        return new BalanceFragment_.FragmentBuilder_();
    }

    @Override
    public void doSomethingElseOnUiThread() {
        // Returns at once; the parent's method runs later on handler_'s thread, so code on a
        // background thread can update views through this call.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    BalanceFragment_.super.doSomethingElseOnUiThread();
                } catch (RuntimeException e) {
                    // The exception is logged with this class as tag instead of escaping the
                    // runnable.
                    Log.e("BalanceFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void doBookingInOnUiThread() {
        // Same posting as doSomethingElseOnUiThread, here for the parent's booking result step.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                try {
                    BalanceFragment_.super.doBookingInOnUiThread();
                } catch (RuntimeException e) {
                    Log.e("BalanceFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void doSomethingInBackground(final int hostelId) {
        // Runs the parent's fetch on BackgroundExecutor and returns immediately; hostelId is final
        // so the runnable can capture it.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    BalanceFragment_.super.doSomethingInBackground(hostelId);
                } catch (RuntimeException e) {
                    Log.e("BalanceFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void getUserToken() {
        // Token retrieval is handed to BackgroundExecutor the same way, so the caller never waits
        // for it.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    BalanceFragment_.super.getUserToken();
                } catch (RuntimeException e) {
                    Log.e("BalanceFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void callContainerInBackground() {
        // Also queued on BackgroundExecutor; the caller gets neither a result nor an exception
        // back.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    BalanceFragment_.super.callContainerInBackground();
                } catch (RuntimeException e) {
                    Log.e("BalanceFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void doBookingInBackground() {
        // The booking request runs on BackgroundExecutor; a RuntimeException from it only reaches
        // the log, never the caller.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    BalanceFragment_.super.doBookingInBackground();
                } catch (RuntimeException e) {
                    Log.e("BalanceFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * Builds a BalanceFragment_ with an arguments bundle; with no setters here, build always
     * attaches the empty bundle made in the constructor.
     */
    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public BalanceFragment build() {
            // Created as BalanceFragment_ so the wiring above applies, but returned as the parent
            // type.
            BalanceFragment_ fragment_ = new BalanceFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
