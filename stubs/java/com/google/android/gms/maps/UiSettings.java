// Stand-in for the Google Maps Android API v2 UiSettings: the map's gesture switches.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean scrollGesturesEnabled = true;

	UiSettings() {
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
	}

	public boolean isScrollGesturesEnabled() {
		return scrollGesturesEnabled;
	}
}
