/*
 * Builds EventItemView rows in code. The constructor stores the view's context, and build then
 * calls onFinishInflate, which inflates event_item into the view itself and looks up event_cover
 * among the new children. mAlreadyInflated_ makes inflation happen once, even if the framework
 * calls onFinishInflate again.
 */
package com.tormeren.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.tormeren.app.R;

public final class EventItemView_
    extends EventItemView
{

    private boolean mAlreadyInflated_ = false;
    private Context context_;

    public EventItemView_(Context context) {
        super(context);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    private void afterSetContentView_() {
        event_cover = ((ImageView) findViewById(R.id.event_cover));
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.event_item, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    /**
     * Rows should come from here: the constructor alone never inflates the layout, so event_cover
     * would stay null.
     */
    public static EventItemView build(Context context) {
        EventItemView_ instance = new EventItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

}
