package com.tormeren.app.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * QuickReturnListView whose row 0 is a header added with addHeaderView: the scroll estimate counts
 * from below that header, taking every other row to be as tall as the first one.
 */
public class QuickReturnListViewHeader extends QuickReturnListView {

	public QuickReturnListViewHeader(Context context) {
		super(context);
	}

	public QuickReturnListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * With no row below the header there is nothing to estimate, and the estimate is left as it
	 * was.
	 */
	public void computeScrollY() {
		if (getAdapter() == null || getAdapter().getCount() < 2) {
			return;
		}
		// For a header position the list's adapter returns the header view itself.
		computeScrollY(true, getAdapter().getView(0, null, this).getHeight());
	}
}
