package com.tormeren.app.domain;

/**
 * An event in a city, filled by Gson by field name. id is the city's id, name the city's name,
 * and the dates are yyyy-MM-dd.
 */
public class Event {
	private int id;
	private String name;
	private City.Country country;
	private String cover;
	private String date_start;
	private String date_end;

	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public City.Country getCountry() {
		return country;
	}
	public String getCover() {
		return cover;
	}
	public String getDate_start() {
		return date_start;
	}
	public String getDate_end() {
		return date_end;
	}
}
