// Stand-in for jfeinstein10's SlidingMenu library (no registry serves it): a small working side
// menu. attachToActivity lays it over the activity's window, hidden; it holds the menu view at the
// left and shows it below the action bar on showMenu (or toggle) and hides it on showContent (or
// toggle, or a tap beside the menu). No swipe opens it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int SLIDING_CONTENT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout menuFrame;
	private Activity activity;

	public SlidingMenu(Context context) {
		super(context);
		menuFrame = new FrameLayout(context);
		// Taps on the menu stay in the menu; taps beside it close it.
		menuFrame.setClickable(true);
		TypedValue background = new TypedValue();
		menuFrame.setBackgroundColor(context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true)
				? background.data : Color.WHITE);
		addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showContent();
			}
		});
		setVisibility(GONE);
	}

	/** The menu is always on the left here. */
	public void setMode(int mode) {
	}

	/** No swipe opens the menu here, so the touch mode changes nothing. */
	public void setTouchModeAbove(int mode) {
	}

	/** The menu leaves this many pixels of the content showing at the right. */
	public void setBehindOffset(int offsetPx) {
		LayoutParams lp = (LayoutParams) menuFrame.getLayoutParams();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.rightMargin = offsetPx;
		menuFrame.setLayoutParams(lp);
	}

	public void setBehindWidth(int widthPx) {
		LayoutParams lp = (LayoutParams) menuFrame.getLayoutParams();
		lp.width = widthPx;
		lp.rightMargin = 0;
		menuFrame.setLayoutParams(lp);
	}

	/** Shades the content beside the open menu: 0 none, 1 black. */
	public void setFadeDegree(float degree) {
		setBackgroundColor(Color.argb((int) (degree * 255), 0, 0, 0));
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		this.activity = activity;
		((ViewGroup) activity.getWindow().getDecorView()).addView(this,
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		menuFrame.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, true);
	}

	public void setMenu(View menu) {
		menuFrame.removeAllViews();
		menuFrame.addView(menu);
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		// Starts where the content starts, so the action bar above stays in reach.
		View content = activity != null ? activity.findViewById(android.R.id.content) : null;
		if (content != null) {
			int[] contentAt = new int[2];
			int[] decorAt = new int[2];
			content.getLocationInWindow(contentAt);
			((View) getParent()).getLocationInWindow(decorAt);
			((LayoutParams) getLayoutParams()).topMargin = contentAt[1] - decorAt[1];
			requestLayout();
		}
		setVisibility(VISIBLE);
	}

	public void showContent() {
		setVisibility(GONE);
	}

	public boolean isMenuShowing() {
		return getVisibility() == VISIBLE;
	}
}
