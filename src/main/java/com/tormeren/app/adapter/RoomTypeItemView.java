/*
 * Draws one room row with its name, price, optional discount and a guest counter, and edits the
 * shared rooms list when the counter's plus or minus is tapped. Each change is written to both the
 * view's own guests field and the Room, then the owning adapter is told to redraw, which rebuilds
 * every row from the updated rooms. When the last provider is "Ean", choosing guests in one room
 * disables and zeroes all the others, and bringing that room back to zero enables them all again.
 */
package com.tormeren.app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;
import com.tormeren.app.R;
import com.tormeren.app.UserPreferences_;
import com.tormeren.app.WeHostelApplication;
import com.tormeren.app.domain.booking.BookingInfo;
import com.tormeren.app.utils.Utils;

import java.util.List;

@EViewGroup(R.layout.room_type_item)
public class RoomTypeItemView
        extends LinearLayout {
    @Pref
    UserPreferences_ userPreferences;
    @ViewById
    TextView nonRefundable = new TextView(getContext());
    @ViewById
    TextView name, oldPrice, oldCurrency;
    @Bean
    Utils utils;
    /**
     * Copied from the room in bind and shared by both click handlers, which change it first and
     * then store it back in the Room.
     */
    int guests = 0;
    /**
     * Null when the one-argument constructor is used; the click handlers call notifyDataSetChanged
     * on it, so rows must be built with the adapter.
     */
    RoomTypeAdapter roomTypeAdapter;

    public RoomTypeItemView(Context c) {
        super(c);
    }

    public RoomTypeItemView(Context c, RoomTypeAdapter roomTypeAdapter) {
        super(c);
        this.roomTypeAdapter = roomTypeAdapter;
    }

    public void bind(AQuery aq, final BookingInfo.Room room, final List<BookingInfo.Room> rooms, final int position) {
        guests = rooms.get(position).getGuests();
        aq.id(R.id.name).text(Html.fromHtml(room.getName()));

        // Disabled rooms grey out every label; enabled rooms use black, except the promo labels,
        // which are white.
        if (room.isDisabled()) {
            name.setTextColor(Color.rgb(215, 215, 215));
            nonRefundable.setTextColor(Color.rgb(215, 215, 215));
            aq.id(R.id.actualCurrency).textColor(Color.rgb(215, 215, 215));
            aq.id(R.id.actualPrice).textColor(Color.rgb(215, 215, 215));
            aq.id(R.id.oldCurrency).textColor(Color.rgb(215, 215, 215));
            aq.id(R.id.oldPrice).textColor(Color.rgb(215, 215, 215));
            aq.id(R.id.minus).textColor(Color.rgb(215, 215, 215));
            aq.id(R.id.guestsNumber).textColor(Color.rgb(215, 215, 215));
            aq.id(R.id.plus).textColor(Color.rgb(215, 215, 215));
            aq.id(R.id.promoText).textColor(Color.rgb(215, 215, 215));
            aq.id(R.id.promoPercentage).textColor(Color.rgb(215, 215, 215));
        } else {
            name.setTextColor(Color.rgb(0, 0, 0));
            nonRefundable.setTextColor(Color.rgb(0, 0, 0));
            aq.id(R.id.actualCurrency).textColor(Color.rgb(0, 0, 0));
            aq.id(R.id.actualPrice).textColor(Color.rgb(0, 0, 0));
            aq.id(R.id.oldCurrency).textColor(Color.rgb(0, 0, 0));
            aq.id(R.id.oldPrice).textColor(Color.rgb(0, 0, 0));
            aq.id(R.id.minus).textColor(Color.rgb(0, 0, 0));
            aq.id(R.id.guestsNumber).textColor(Color.rgb(0, 0, 0));
            aq.id(R.id.plus).textColor(Color.rgb(0, 0, 0));
            aq.id(R.id.promoText).textColor(Color.rgb(255, 255, 255));
            aq.id(R.id.promoPercentage).textColor(Color.rgb(255, 255, 255));
        }

        SharedPreferences sharedPrefs =  PreferenceManager.getDefaultSharedPreferences(getContext());
        // Currency comes from the default shared preferences, falling back to the application
        // default; EUR gives €, GBP gives £, and any other code gives $.
        String currencyPref = sharedPrefs.getString("prefCurrency",WeHostelApplication.getDefaultcurrency());
        String simbol = "$";
        if (currencyPref.equals("EUR")) simbol = "€";
        if (currencyPref.equals("GBP")) simbol = "£";
        aq.id(R.id.actualCurrency).text(simbol);
        // The cast drops the fraction rather than rounding, so a rate of 49.9 shows as 49.
        aq.id(R.id.actualPrice).text(String.valueOf((int) room.getPrice().getRate()));
        if (room.getPrice().isPromo()) {
            float previuosPrice = room.getPrice().getBase_rate();
            aq.id(R.id.oldPrice).text(String.valueOf((int) previuosPrice));

            float promoPrice = room.getPrice().getRate();
            aq.id(R.id.actualPrice).text(String.valueOf((int) promoPrice));

            // Strike-through is added to the old price and its currency only for promo rooms.
            oldCurrency.setPaintFlags(oldCurrency.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            oldPrice.setPaintFlags(oldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            aq.id(R.id.oldCurrency).visibility(View.VISIBLE).text(simbol);
            aq.id(R.id.oldPrice).visibility(View.VISIBLE);

            // The discount is 100 minus rate over base rate times 100, truncated: rate 80 and base
            // 90 give 100 - 88.88 = 11.11, shown as " -11%".
            aq.id(R.id.promoText).visibility(View.VISIBLE).text(" -" + String.valueOf((int) (100 - (room.getPrice().getRate() / room.getPrice().getBase_rate()) * 100)) + "%");
            aq.id(R.id.promoPercentage).visibility(View.VISIBLE);

        }
        // A null non-refundable flag counts as false, so the label is hidden.
        if (userPreferences.lastProvider().getOr("").equals("Ean") && room.getNon_refundable() != null && room.getNon_refundable()) {
            aq.id(R.id.nonRefundable).visibility(View.VISIBLE);
        } else {
            aq.id(R.id.nonRefundable).visibility(View.GONE);
        }

        final TextView guestsNumber = (TextView) findViewById(R.id.guestsNumber);
        guestsNumber.setText(String.valueOf(rooms.get(position).getGuests()));
        final TextView minus = (TextView) findViewById(R.id.minus);
        final TextView plus = (TextView) findViewById(R.id.plus);
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At zero the tap does nothing; otherwise the count drops by the room's increment,
                // e.g. from 4 to 2 with an increment of 2.
                if (guests > 0) {
                    guests = guests - Integer.valueOf(room.getGuest_increment());
                    guestsNumber.setText(String.valueOf(guests));
                    // Only an exact zero re-enables every room, undoing the lock that plus sets
                    // for Ean.
                    if (userPreferences.lastProvider().getOr("").equals("Ean") && guests == 0) {
                        for (BookingInfo.Room toEnable : rooms) {
                            toEnable.setDisabled(false);
                        }
                    }
                    rooms.get(position).setGuests(guests);
                    roomTypeAdapter.notifyDataSetChanged();
                }
            }
        });
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userPreferences.lastProvider().getOr("").equals("Ean")) {
                    // Shows a toast when this room is disabled by another room's selection.
                    if (rooms.get(position).isDisabled()) {
                        utils.showToast(getContext(), "You can only select 1 room per booking");

                    }
                }
                // The count moves by the room's guest increment, not by one, and stays within the maximum.
                if (guests + Integer.valueOf(room.getGuest_increment()) <= room.getMax_guests()) {
                    // With increment 2 and maximum 4, 2 becomes 4, while a tap at 4 is refused
                    // because 6 exceeds 4.
                    guests = guests + Integer.valueOf(room.getGuest_increment());
                    guestsNumber.setText(String.valueOf(guests));
                    // Ean allows a single room type: selecting this one resets and disables the others
                    if (userPreferences.lastProvider().getOr("").equals("Ean")) {
                        for (BookingInfo.Room toDisable : rooms) {
                            toDisable.setDisabled(true);
                            toDisable.setGuests(0);
                        }
                        rooms.get(position).setDisabled(false);
                    }
                    // Must follow the Ean loop, which also zeroed this room; this line writes the
                    // new count back to it.
                    rooms.get(position).setGuests(guests);
                    roomTypeAdapter.notifyDataSetChanged();

                }
            }
        });
    }
}
