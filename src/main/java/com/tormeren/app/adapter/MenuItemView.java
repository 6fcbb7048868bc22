/*
 * Shows one menu entry. bind sets mnu_text from the item's string resource and mnu_icon from its
 * drawable resource. Both fields are filled only when the layout is inflated, so bind must not be
 * called on a row that has not been inflated.
 */
package com.tormeren.app.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tormeren.app.R;
import com.tormeren.app.domain.MenuItem;

@EViewGroup(R.layout.menu_item)
public class MenuItemView extends LinearLayout {

	public MenuItemView(Context context) {
		super(context);
	}
	
	@ViewById TextView mnu_text;
	@ViewById ImageView mnu_icon;
	
	public void bind(MenuItem menuItem){
		mnu_text.setText(menuItem.descriptionRes);
		mnu_icon.setImageResource(menuItem.iconRes);
	}
}
