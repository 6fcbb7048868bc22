package com.tormeren.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that records a top offset for each item and the total content height, to derive a
 * scroll position.
 */
public class QuickReturnListView extends ListView{

	private int mHeight;

	private int mItemCount;
	private int[] mItemOffsetY;
	private boolean scrollIsComputed = false;

	public QuickReturnListView(Context context) {
		super(context);
	}

	public QuickReturnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getListHeight() {
		return mHeight;
	}

	/**
	 * Offsets start at headerHeight and grow by each measured item height. Header 100 (item 0) and
	 * three 50px rows give offsets 100, 150, 200 and a height of 250.
	 */
	public void computeScrollY(boolean sameSize, int headerHeight) {
		mHeight = headerHeight;
		// One less than the adapter count: item 0 is the header of headerHeight. The array follows
		// the count as the list grows or shrinks.
		mItemCount = getAdapter().getCount() - 1;
		if(mItemOffsetY == null || mItemOffsetY.length != mItemCount){
			mItemOffsetY = new int[mItemCount];
		}
		// With sameSize, item 1's measured height stands in for every row; a list of the header
		// alone has no row to measure.
		View view = mItemCount > 0 ? getAdapter().getView(1, null, QuickReturnListView.this) : null;
		if(sameSize && view != null) view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        try{
            for (int i = 0; i < mItemCount; ++i) {
                if(sameSize){
                    mItemOffsetY[i] = mHeight;
                    mHeight += view.getMeasuredHeight();
                } else {
                    view = getAdapter().getView(i + 1, null, QuickReturnListView.this);
                    view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    mItemOffsetY[i] = mHeight;
                    mHeight += view.getMeasuredHeight();
                }
            }
        }catch(IndexOutOfBoundsException e){
            // a row missing from the adapter; keep what was computed
        }
        scrollIsComputed = true;
	}

	public boolean scrollYIsComputed() {
		return scrollIsComputed;
	}

	public int getComputedScrollY() {
		int pos, nScrollY, nItemY;
		View view = null;
        nScrollY = 0;
        try{
            pos = getFirstVisiblePosition();
            view = getChildAt(1);
            nItemY = view.getTop();
            // pos indexes mItemOffsetY, so this relies on computeScrollY having run. Offset pos is
            // that of item pos + 1, the second visible child.
            nScrollY = mItemOffsetY[pos] - nItemY;
        }catch(Exception e){
            // child or offset may be missing; fall back to 0
        }
		return nScrollY;
	}

}
