package com.tormeren.app.domain;

/**
 * Filled by Gson by field name. The id is what the property search takes as city_id.
 */
public class City {
	private int id;
	private String name;
	private Country country;

	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public Country getCountry() {
		return country;
	}

	public static class Country {
		private String name;

		public String getName() {
			return name;
		}
	}
}
