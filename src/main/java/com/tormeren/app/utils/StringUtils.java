package com.tormeren.app.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class StringUtils {

	/**
	 * Splits a query string into its keys and values: "city_id=5&city_name=New%20York" gives
	 * city_id → "5" and city_name → "New York". Values are URL-decoded; a key without "=" gets "".
	 */
	public static Map<String, String> getQueryMap(String query) {
		Map<String, String> map = new HashMap<String, String>();
		for (String param : query.split("&")) {
			if (param.length() == 0) {
				continue;
			}
			int eq = param.indexOf('=');
			String name = eq < 0 ? param : param.substring(0, eq);
			String value = eq < 0 ? "" : param.substring(eq + 1);
			try {
				map.put(name, URLDecoder.decode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported.
				throw new RuntimeException(e);
			}
		}
		return map;
	}
}
