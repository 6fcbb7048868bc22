/*
 * Shows one place on a map. The caller passes a name and coordinates as extras; afterViews sets
 * the title and, when both coordinates are present, drops a pin and zooms to it. Closing finishes
 * the screen and returns to whatever started it.
 */
package com.tormeren.app;

import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.Window;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.tormeren.app.utils.Utils;

@EActivity(R.layout.hostel_map_activity)
public class HostelMapActivity extends MenuBaseActivity {	
	
    @Extra
    String hostelName;
    
    /**
     * Boxed so a missing extra is null and the map step is skipped.
     */
    @Extra
    Float hostelLatitude;
    
    @Extra
    Float hostelLongitude;
    
    GoogleMap map;    
        
	@Bean
	Utils utils;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
	}
  
    @AfterViews
    void afterViews() {
    	
    	if (hostelName != null) {
			getSupportActionBar().setTitle(hostelName);
		}
    	
    	if (hostelLatitude != null && hostelLongitude != null) {
    		fillHostelLocation(hostelLatitude.floatValue(), hostelLongitude.floatValue());
		}
	}
    
	/**
	 * Unlike the detail screen, there is no exception guard here; without map services there is no
	 * map and nothing is drawn. Scrolling stays enabled and the user's location layer is shown.
	 */
	void fillHostelLocation(float latitude, float longitude) {
		final LatLng HOSTEL = new LatLng(latitude, longitude);

		map  =    ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		if (map == null) { // no map services on this device
			return;
		}
        map.addMarker(new MarkerOptions().position(HOSTEL).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin)));
        map.setMyLocationEnabled(true);
        // Jumps straight to zoom 16, then animates to the same level over 2000 ms.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(HOSTEL, 16));
        map.animateCamera(CameraUpdateFactory.zoomTo(16), 2000, null); 
	}

	@Click
	public void close() {
		// Only finishes this screen; no new activity is started.
		finish();
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // No menu items are inflated, so the action bar gets no entries from this screen.
	    getSupportMenuInflater();
		return true;		
	}
}
