package com.tormeren.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.googlecode.androidannotations.annotations.EBean;
import com.tormeren.app.domain.MenuItem;

import java.util.List;

/**
 * Rows of the side menu. setItems and setContext must be called before the list uses this
 * adapter.
 */
@EBean
public class MenuListAdapter extends BaseAdapter {

	Context context;

	List<MenuItem> items;

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItemView menuItemView;
		// Every row is a MenuItemView, so the cast of a reused convertView holds.
		if (convertView == null) {
			menuItemView = MenuItemView_.build(context);
		} else {
			menuItemView = (MenuItemView) convertView;
		}
		menuItemView.bind(getItem(position));

		return menuItemView;
	}

	public void setItems(List<MenuItem> items) {
		this.items = items;
	}

	public void setContext(Context context) {
		this.context = context;
	}

}
