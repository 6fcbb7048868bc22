package com.tormeren.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.googlecode.androidannotations.annotations.EBean;
import com.tormeren.app.domain.Review;

import java.util.List;

/**
 * setItems, setContext and setAQuery must all be called before the list uses this adapter.
 * getCount throws while the list is null.
 */
@EBean
public class ReviewAdapter extends BaseAdapter {

	Context context;

	List<Review> reviews;

	AQuery aq;

	@Override
	public int getCount() {
		return reviews.size();
	}

	@Override
	public Review getItem(int position) {
		return reviews.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReviewItemView reviewItemView;
		// Every row is a ReviewItemView, so the cast of a reused convertView holds.
		if (convertView == null) {
			reviewItemView = ReviewItemView_.build(context);
		} else {
			reviewItemView = (ReviewItemView) convertView;
		}
		// Points AQuery at this row so that the R.id lookups in bind resolve inside it.
		aq.recycle(reviewItemView);
		reviewItemView.bind(aq, getItem(position));

		return reviewItemView;
	}

	public void setItems(List<Review> reviews) {
		this.reviews = reviews;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setAQuery(AQuery aq) {
		this.aq = aq;
	}

}
