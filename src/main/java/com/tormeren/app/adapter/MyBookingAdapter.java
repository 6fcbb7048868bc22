/*
 * Serves a list of MyBooking items to a list view. For each position, getView reuses the row
 * passed in or builds a new MyBookingItemView_, re-roots the shared AQuery on it and binds the
 * booking. setItems, setContext and setAQuery must be called first, because getCount, build and
 * recycle all use those fields.
 */
package com.tormeren.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.googlecode.androidannotations.annotations.EBean;
import com.tormeren.app.domain.MyBooking;

import java.util.List;

@EBean
public class MyBookingAdapter extends BaseAdapter {

    Context context;

    List<MyBooking> bookings;

    AQuery aq;

    @Override
    public int getCount() {
        return bookings.size();
    }

    @Override
    public MyBooking getItem(int position) {
        return bookings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow a booking when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyBookingItemView bookingItemView;
        if (convertView == null) {
            bookingItemView = MyBookingItemView_.build(context);
        } else {
            bookingItemView = (MyBookingItemView) convertView;
        }
        // Re-rooting aq means the aq.id lookups in bind search only this row's views.
        aq.recycle(bookingItemView);
        MyBooking p = getItem(position);
        bookingItemView.bind(aq, p);

        return bookingItemView;
    }

    /**
     * Returns the same list object given to setItems, so changes made through it affect what the
     * adapter shows.
     */
    public List<MyBooking> getItems() {
        return bookings;
    }

    public void setItems(List<MyBooking> reservations){
        this.bookings = reservations;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAQuery(AQuery aq) {
        this.aq = aq;
    }

}
