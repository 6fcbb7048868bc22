/*
 * Displays one gallery image of a hostel, chosen by index, over a centered progress indicator
 * while the image loads. The hostel and the index are saved and restored under the keys "hostel"
 * and "i".
 */
package com.tormeren.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.googlecode.androidannotations.annotations.EFragment;
import com.tormeren.app.domain.Property;

/**
 * Shows one image from the hostel's gallery. hostel and index must be set before onCreateView, and
 * both survive recreation through saved state.
 */
@EFragment(R.layout.hostel_image_item)
public class PlaceSlideFragment extends Fragment {

	int index;
	Property hostel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each value is restored only when its key is present; otherwise the field keeps the value
		// set before creation.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("hostel")) {
				hostel = (Property) savedInstanceState.getSerializable("hostel");
			}
		}
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("i")) {
				index = savedInstanceState.getInt("i");
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Also marks the fragment as visible to the user every time its state is saved.
		setUserVisibleHint(true);
		outState.putSerializable("hostel", hostel);
		outState.putInt("i", index);
	}

	@Override
	public void setRetainInstance(boolean retain) {
		// Ignores the argument, so any caller turns retention on.
		super.setRetainInstance(true);
	}

	AQuery aq = new AQuery(getActivity());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		RelativeLayout rl = new RelativeLayout(getActivity());
		ProgressBar pb = new ProgressBar(getActivity());
		pb.setId(1234567890);

		ImageView iv = new ImageView(getActivity());
		// The image is cached in memory and on file, fades in when fetched from the network, and
		// gets rounded corners.
		ImageOptions options = new ImageOptions();
		options.fileCache = true;
		options.memCache = true;
		options.fallback = 800;
		options.animation = AQuery.FADE_IN_NETWORK;
		options.round = 15;
		options.anchor = AQuery.ANCHOR_DYNAMIC;

		AQuery iconAQ = aq.id(iv).progress(pb);
		// Throws if hostel is null or index is outside the getAll() array.
		iconAQ.image(hostel.getImages().getAll()[index].getUrl(), options);

		RelativeLayout.LayoutParams newL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		newL.addRule(RelativeLayout.CENTER_IN_PARENT);

		pb.setLayoutParams(newL);

		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// The progress bar goes in first, so the image view added after it draws on top.
		rl.addView(pb);
		rl.addView(iv);

		return rl;
	}
}
