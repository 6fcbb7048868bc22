/*
 * Builds HostelItemView rows in code. The constructor stores the context, and build calls
 * onFinishInflate, which inflates hostel_item into the view once and binds the price and currency
 * TextViews. A second call to onFinishInflate skips inflation because of mAlreadyInflated_ and
 * only passes on to the superclass.
 */
package com.tormeren.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.tormeren.app.R;

public final class HostelItemView_
    extends HostelItemView
{

    private boolean mAlreadyInflated_ = false;
    private Context context_;

    public HostelItemView_(Context context) {
        super(context);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    /**
     * This must run after inflate, because findViewById searches children that exist only once the
     * layout is inflated. Called earlier, price and currency would stay null and bind would throw
     * at setPaintFlags.
     */
    private void afterSetContentView_() {
        price = ((TextView) findViewById(R.id.price));
        currency = ((TextView) findViewById(R.id.currency));
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.hostel_item, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    public static HostelItemView build(Context context) {
        HostelItemView_ instance = new HostelItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

}
