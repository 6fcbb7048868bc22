package com.tormeren.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.googlecode.androidannotations.annotations.EBean;
import com.tormeren.app.domain.Event;

import java.util.List;

/**
 * setItems, setContext and setAQuery must all be called before the list uses this adapter.
 * getCount throws while the list is null.
 */
@EBean
public class EventListAdapter extends BaseAdapter {

	Context context;

	List<Event> events;

	AQuery aq;

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Event getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		EventItemView eventItemView;
		// Every row is an EventItemView, so the cast of a reused convertView holds.
		if (convertView == null) {
			eventItemView = EventItemView_.build(context);
		} else {
			eventItemView = (EventItemView) convertView;
		}
		// Points AQuery at this row so that the R.id lookups in bind resolve inside it.
		aq.recycle(eventItemView);
		eventItemView.bind(aq, getItem(position));

		return eventItemView;
	}

	public void setItems(List<Event> events) {
		this.events = events;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setAQuery(AQuery aq) {
		this.aq = aq;
	}

}
