/*
 * Fills one event row from an Event: it starts loading the cover image, writes the name followed
 * by the country name, and turns the start and end dates into text of the form "Month day - Month
 * day". The list reuses rows, so bind runs again on an old row and must rewrite every field it
 * touches. It even clears the dates when they cannot be parsed, so the previous event's dates do
 * not stay on screen.
 */
package com.tormeren.app.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tormeren.app.R;
import com.tormeren.app.domain.Event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@EViewGroup(R.layout.event_item)
public class EventItemView extends LinearLayout{

	public EventItemView(Context context) {
		super(context);
	}
	
	@ViewById ImageView event_cover;
	
	public void bind(AQuery aq, Event event){
		// The cover is shown at a target width of 400 and cached in memory and on file, with the
		// progress view visible while the image loads.
		aq.id(R.id.event_cover).progress(R.id.progress).image(event.getCover(),true,true,400,0);	
		
		aq.id(R.id.name).text(event.getName()+", "+event.getCountry().getName());

        // Both dates must be in "yyyy-MM-dd" form. Any other text, such as a value with slashes,
        // throws ParseException and takes the early return below.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        Date fromServer = null;
        Date toServer = null;
        StringBuffer date = new StringBuffer();

        try {
			fromServer = sdf.parse(event.getDate_start());
			toServer = sdf.parse(event.getDate_end());
		} catch (ParseException e) {
			e.printStackTrace();
			// No dates to show; clears those of the event this row showed before.
			aq.id(R.id.dates).text("");
			return;
		}

        // One Calendar is reused for both dates and attached to sdf, so sdf.getCalendar() reads
        // back myCal. The start's month and day must therefore be appended before setTime moves it
        // to the end date.
        Calendar myCal = Calendar.getInstance();
        myCal.setTime(fromServer);                          // here set the fromServer date
        sdf.setCalendar(myCal);

        // The month name is in the device locale. A start on the 3rd and an end on the 7th of the
        // same month shows as "May 3 - May 7" in English. The day has no zero padding.
        date.append(sdf.getCalendar().getDisplayName(Calendar.MONTH, Calendar.LONG,Locale.getDefault()));
        date.append(" ");
        date.append(String.valueOf(sdf.getCalendar().get(Calendar.DAY_OF_MONTH)));
        date.append(" - ");
        myCal.setTime(toServer);                            // here get the toServer date
        sdf.setCalendar(myCal);
        date.append(sdf.getCalendar().getDisplayName(Calendar.MONTH, Calendar.LONG,Locale.getDefault()));
        date.append(" ");
        date.append(String.valueOf(sdf.getCalendar().get(Calendar.DAY_OF_MONTH)));

        aq.id(R.id.dates).text(date.toString());
	}
}
