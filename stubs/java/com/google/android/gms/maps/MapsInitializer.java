// Stand-in for the Google Maps Android API v2 MapsInitializer: the real one loads Google Play
// services' map classes; here there is nothing to load.
package com.google.android.gms.maps;

import android.content.Context;
import android.util.Log;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static void initialize(Context context) {
		Log.i("MapsInitializer", "initialize (stand-in: no renderer to load)");
	}
}
