// Stand-in for Google Tag Manager v3 DataLayer: logs what is pushed to it.
package com.google.tagmanager;

import java.util.HashMap;
import java.util.Map;

import android.util.Log;

public class DataLayer {

	DataLayer() {
	}

	/** Key, value, key, value, ... into a map, as the real one does. */
	public static Map<String, Object> mapOf(Object... objects) {
		if (objects.length % 2 != 0) {
			throw new IllegalArgumentException("odd number of arguments");
		}
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < objects.length; i += 2) {
			if (!(objects[i] instanceof String)) {
				throw new IllegalArgumentException("key is not a string: " + objects[i]);
			}
			map.put((String) objects[i], objects[i + 1]);
		}
		return map;
	}

	public void push(Map<String, Object> update) {
		Log.i("TagManager", "push " + update);
	}
}
