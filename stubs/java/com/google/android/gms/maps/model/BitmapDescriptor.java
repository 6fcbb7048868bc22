// Stand-in for the Google Maps Android API v2 BitmapDescriptor: the image of a marker, which no
// renderer draws here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
