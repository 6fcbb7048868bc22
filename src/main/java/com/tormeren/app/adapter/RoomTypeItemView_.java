/*
 * Generated subclass that injects the preferences and utils in its constructor, then inflates the
 * row layout into itself and binds the name, price and non-refundable fields. The build methods
 * run this in order (construct, then onFinishInflate), so the view fields are ready before bind is
 * called.
 */
package com.tormeren.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.tormeren.app.R;
import com.tormeren.app.UserPreferences_;
import com.tormeren.app.utils.Utils_;

public final class RoomTypeItemView_
        extends RoomTypeItemView {

    private Context context_;
    /**
     * Guards against inflating the layout twice if the framework also calls onFinishInflate.
     */
    private boolean mAlreadyInflated_ = false;

    public RoomTypeItemView_(Context context) {
        super(context);
        init_();
    }

    public RoomTypeItemView_(Context context, RoomTypeAdapter roomTypeAdapter) {
        super(context, roomTypeAdapter);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        userPreferences = new UserPreferences_(context_);
        utils = Utils_.getInstance_(context_);
    }

    private void afterSetContentView_() {
        nonRefundable = ((TextView) findViewById(R.id.nonRefundable));
        name = ((TextView) findViewById(R.id.name));
        oldPrice = ((TextView) findViewById(R.id.oldPrice));
        oldCurrency = ((TextView) findViewById(R.id.oldCurrency));

        ((Utils_)utils).afterSetContentView_();
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.room_type_item, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    public static RoomTypeItemView build(Context context) {
        RoomTypeItemView_ instance = new RoomTypeItemView_(context);
        // Views created in code are not inflated from XML, so onFinishInflate is called here by
        // hand to load the layout.
        instance.onFinishInflate();
        return instance;
    }

    public static RoomTypeItemView build(Context context, RoomTypeAdapter roomTypeAdapter) {
        RoomTypeItemView_ instance = new RoomTypeItemView_(context, roomTypeAdapter);
        instance.onFinishInflate();
        return instance;
    }

}
