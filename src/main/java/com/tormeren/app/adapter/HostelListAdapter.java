/*
 * Serves a list of Property items to a list view. getView reuses the row it is given or builds a
 * new HostelItemView_, points the shared AQuery at that row and binds the property. setItems,
 * setContext and setAQuery must all be called before the list asks for rows. Otherwise getCount,
 * build or aq.recycle dereferences null.
 */
package com.tormeren.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.googlecode.androidannotations.annotations.EBean;
import com.tormeren.app.domain.Property;

import java.util.List;

@EBean
public class HostelListAdapter extends BaseAdapter {

	Context context;
	
	List<Property> hostels;
	
	AQuery aq;
	
	@Override
	public int getCount() {
		return hostels.size();
	}

	@Override
	public Property getItem(int position) {
		return hostels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so the same property gets a different id when the list is
		// replaced or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HostelItemView hostelItemView;
		if (convertView == null) {
			hostelItemView = HostelItemView_.build(context);
		} else {
			// The cast assumes every recycled row came from this adapter.
			hostelItemView = (HostelItemView) convertView;
		}
		// recycle re-roots aq on this row, so the aq.id lookups inside bind find this row's views
		// and not another row's.
		aq.recycle(hostelItemView);
		Property p = getItem(position);
		hostelItemView.bind(aq, p);

		return hostelItemView;
	}
	
	
	public void setItems(List<Property> hostels){
		this.hostels = hostels;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setAQuery(AQuery aq) {
		this.aq = aq;
	}

}
