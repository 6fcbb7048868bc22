package com.tormeren.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView of the price details. No font file comes with the app, so it shows the system's
 * sans-serif face, the default one.
 */
public class TextViewHelvetica extends TextView {

	public TextViewHelvetica(Context context) {
		super(context);
	}

	public TextViewHelvetica(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextViewHelvetica(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
