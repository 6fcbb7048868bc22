/*
 * Feeds a list view with one row per bookable room. Each row is a newly built item view that gets
 * the shared rooms list, its position and this adapter, so its guest buttons can change the Room
 * objects and ask the adapter to redraw. setItems, setContext and setAQuery must all be called
 * before the list asks for rows, or getCount and getView fail on null.
 */
package com.tormeren.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.googlecode.androidannotations.annotations.EBean;
import com.tormeren.app.domain.booking.BookingInfo;

import java.util.List;

@EBean
public class RoomTypeAdapter extends BaseAdapter {
    Context context;
    List<BookingInfo.Room> rooms;
    AQuery aq;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Passing this adapter gives the row the object whose notifyDataSetChanged its plus and
        // minus handlers call.
        RoomTypeItemView instance = RoomTypeItemView_.build(context, RoomTypeAdapter.this);
        // Points aq at the new row, so the aq.id lookups inside bind find this row's views.
        aq.recycle(instance);
        instance.bind(aq, getItem(position), rooms, position);
        return instance;
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public BookingInfo.Room getItem(int i) {
        return rooms.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public List<BookingInfo.Room> getItems() {
        return rooms;
    }

    public void setItems(List<BookingInfo.Room> items) {
        // The list is stored, not copied, so guest changes made by the rows land in the caller's
        // Room objects.
        this.rooms = items;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAQuery(AQuery aq) {
        this.aq = aq;
    }
}
