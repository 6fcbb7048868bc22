/*
 * Builds a fixed six-entry side menu, shows it through a MenuListAdapter, and turns each tap into
 * navigation. The entries are created in initAdapter, and their order is what the position switch
 * in onListItemClick relies on. When the host activity is already MainActivity_, the first two
 * entries only switch its pager tab. In every other case an Intent is started, after toggling the
 * optional SlidingMenu that a caller hands in through the chainable setSlidingMenu.
 */
package com.tormeren.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tormeren.app.adapter.MenuListAdapter;
import com.tormeren.app.domain.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class MenuListFragment extends ListFragment {

	/**
	 * Filled by initAdapter each time the activity is created, so positions 0 to 5 line up with
	 * the cases in onListItemClick.
	 */
	List<MenuItem> items;

	/**
	 * Stays null unless setSlidingMenu is called, in which case taps also toggle the menu.
	 */
	SlidingMenu slidingMenu;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent so it is not attached here; the fragment framework attaches
		// the returned view itself.
		View view = inflater.inflate(R.layout.list, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MenuListAdapter menuListAdapter = new MenuListAdapter();
		// Must run before setItems below, otherwise the adapter would receive a null list.
		initAdapter();
		menuListAdapter.setContext(getActivity());
		menuListAdapter.setItems(items);
		setListAdapter(menuListAdapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Default target; cases 2 to 5 replace it, and cases 0 and 1 either rebuild it with a tab
		// extra or suppress the launch.
		Intent intent = new Intent(getActivity(), MainActivity_.class);
		boolean start = true;
		switch (position) {
		case 0: // FindHostels
			// When the host is already the main screen, only the pager tab changes and start=false
			// stops a second copy from being launched. Find is tab 0 and Hot is tab 1, as in
			// ViewPagerAdapter.
			if (getActivity().getLocalClassName().equals(MainActivity_.class.getSimpleName())) {
				MainActivity_ mainActivity_ = (MainActivity_) getActivity();
				mainActivity_.pager.setCurrentItem(0);
				start = false;
			} else {
				intent = new Intent(getActivity(), MainActivity_.class);
				intent.putExtra("tabPos", 0);
			}
			break;
		case 1: // Hot Properties
			if (getActivity().getLocalClassName().equals(MainActivity_.class.getSimpleName())) {
				MainActivity_ mainActivity_ = (MainActivity_) getActivity();
				mainActivity_.pager.setCurrentItem(1);
				start = false;
			} else {
				intent = new Intent(getActivity(), MainActivity_.class);
				intent.putExtra("tabPos", 1);
			}
			break;
		case 2: // Bookings
			intent = new Intent(getActivity(), MyBookingsActivity_.class);
			break;
		case 3: // Currency
			intent = new Intent(getActivity(), UserSettingsActivity.class);
			break;
		case 4: // Contact
			intent = new Intent(getActivity(), ContactUsActivity_.class);
			break;
		case 5: // About
			intent = new Intent(getActivity(), WebViewActivity_.class);
			intent.putExtra("URL", "http://company.example/en/about-us-app");
			break;
		}
		// Closes or opens the sliding menu after every tap when one was supplied, whether or not
		// an activity is started.
		if (slidingMenu != null) {
			slidingMenu.toggle();
		}
		if (start) {
			getActivity().startActivity(intent);
		}

	}

	/**
	 * The add order defines the tap positions: find 0, hot 1, bookings 2, currency 3, contact 4,
	 * about 5.
	 */
	void initAdapter() {
		items = new ArrayList<MenuItem>();
		MenuItem findItem = new MenuItem(R.string.menu_find, R.drawable.ic_mnu_find);
		items.add(findItem);
		MenuItem hotItem = new MenuItem(R.string.menu_hot, R.drawable.ic_mnu_hot);
		items.add(hotItem);
		MenuItem bookingsItem = new MenuItem(R.string.menu_bookings, R.drawable.ic_mnu_bookings);
		items.add(bookingsItem);
		MenuItem currencyItem = new MenuItem(R.string.menu_currency, R.drawable.ic_mnu_credits);
		items.add(currencyItem);
		MenuItem contactItem = new MenuItem(R.string.menu_contact, R.drawable.ic_mnu_contact);
		items.add(contactItem);
		MenuItem aboutItem = new MenuItem(R.string.menu_about, R.drawable.ic_mnu_about);
		items.add(aboutItem);
	}

	/**
	 * Returns this so the call can be chained right after constructing the fragment.
	 */
	public MenuListFragment setSlidingMenu(SlidingMenu slidingMenu) {
		this.slidingMenu = slidingMenu;
		return this;
	}
}
