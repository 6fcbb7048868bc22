/*
 * Serves the four fixed pages of a view pager: find a place, hot trips, my bookings and settings,
 * at positions 0 to 3. Any other position throws IllegalArgumentException. Each new fragment gets
 * the Bundle given to the constructor as its arguments.
 */
package com.tormeren.app.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.tormeren.app.FindAPlaceFragment_;
import com.tormeren.app.HotTripsFragment_;
import com.tormeren.app.MyBookingsFragment_;
import com.tormeren.app.SettingsFragment_;

public class ViewPagerAdapter
        extends FragmentPagerAdapter {

    FragmentManager fm;
    Bundle extraData;
    public ViewPagerAdapter(FragmentManager fm, Bundle extrasData) {
        super(fm);
        this.fm = fm;
        this.extraData = extrasData;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new FindAPlaceFragment_();
                break;
            case 1:
                fragment = new HotTripsFragment_();
                break;
            case 2:
                fragment = new MyBookingsFragment_();
                break;
            case 3:
                fragment = new SettingsFragment_();
                break;
            default:
                throw new IllegalArgumentException("invalid fragment: " + position);
        }

        // The same Bundle instance is given to every page, not a separate copy for each.
        fragment.setArguments(extraData);
        return fragment;
    }
}
