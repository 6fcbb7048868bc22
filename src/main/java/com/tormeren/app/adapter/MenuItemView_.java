/*
 * Builds MenuItemView rows in code. The constructor stores the context. build calls
 * onFinishInflate, which inflates menu_item into the view, then finds mnu_text and mnu_icon among
 * the new children. mAlreadyInflated_ keeps later onFinishInflate calls from inflating a second
 * copy of the layout into the same view.
 */
package com.tormeren.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormeren.app.R;

public final class MenuItemView_
    extends MenuItemView
{

    private boolean mAlreadyInflated_ = false;
    private Context context_;

    public MenuItemView_(Context context) {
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
     * This depends on the inflate just before it: without it the lookups return null and bind
     * throws.
     */
    private void afterSetContentView_() {
        mnu_text = ((TextView) findViewById(R.id.mnu_text));
        mnu_icon = ((ImageView) findViewById(R.id.mnu_icon));
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.menu_item, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    public static MenuItemView build(Context context) {
        MenuItemView_ instance = new MenuItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

}
