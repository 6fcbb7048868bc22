/*
 * Shows one booking: the property name and location, plus the arrival's day of month and short
 * month name. All of bind sits in a catch-all block, so a failure only prints a stack trace and
 * leaves the row partly filled.
 */
package com.tormeren.app.adapter;

import android.content.Context;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.tormeren.app.R;
import com.tormeren.app.domain.MyBooking;
import com.tormeren.app.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@EViewGroup(R.layout.my_booking_item)
public class MyBookingItemView extends LinearLayout {

    @Bean
    Utils utils;

    public MyBookingItemView(Context context) {
        super(context);
    }

    int guests = 0;

    public void bind(AQuery aq, MyBooking myBooking){
        try{
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date arrival = null;
            try {
                // If arrival cannot be parsed it stays null, and myCal.setTime(null) then throws
                // NullPointerException. The outer catch swallows it, so name, city and check-in
                // keep the values of the booking this row showed before.
                arrival = sdf.parse(myBooking.getDates().getArrival());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar myCal = Calendar.getInstance();
            myCal.setTime(arrival);
            sdf.setCalendar(myCal);

            aq.id(R.id.name).text(myBooking.getProperty().getProperty_name());
            aq.id(R.id.city).text(myBooking.getProperty().getProperty_location());
            // sdf's calendar is myCal, so these read the arrival date. An arrival on the 5th shows
            // "5".
            aq.id(R.id.checkIn).text(String.valueOf(sdf.getCalendar().get(Calendar.DAY_OF_MONTH)));
            // SHORT gives the abbreviated month in the device locale, such as "Jan" in English.
            aq.id(R.id.checkInMonth).text(String.valueOf(sdf.getCalendar().getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault())));

        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
