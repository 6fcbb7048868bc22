package com.tormeren.app.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One of the user's bookings. Gson fills id, dates and property from the backend; the screens copy
 * dates and property into the flat columns before storing the row, and back after reading it.
 * dates and property start non-null so that a row read from the database can be filled again.
 */
@DatabaseTable(tableName = "my_booking")
public class MyBooking {
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private String nights;
	@DatabaseField
	private String arrival;
	@DatabaseField
	private String departure;
	@DatabaseField
	private int property_id;
	@DatabaseField
	private String property_name;
	@DatabaseField
	private String property_location;
	@DatabaseField
	private String property_provider;

	private Dates dates = new Dates();
	private PropertyBooked property = new PropertyBooked();

	public String getId() {
		return id;
	}
	public String getNights() {
		return nights;
	}
	public void setNights(String nights) {
		this.nights = nights;
	}
	public String getArrival() {
		return arrival;
	}
	public void setArrival(String arrival) {
		this.arrival = arrival;
	}
	public String getDeparture() {
		return departure;
	}
	public void setDeparture(String departure) {
		this.departure = departure;
	}
	public int getProperty_id() {
		return property_id;
	}
	public void setProperty_id(int property_id) {
		this.property_id = property_id;
	}
	public String getProperty_name() {
		return property_name;
	}
	public void setProperty_name(String property_name) {
		this.property_name = property_name;
	}
	public String getProperty_location() {
		return property_location;
	}
	public void setProperty_location(String property_location) {
		this.property_location = property_location;
	}
	public String getProperty_provider() {
		return property_provider;
	}
	public void setProperty_provider(String property_provider) {
		this.property_provider = property_provider;
	}
	public Dates getDates() {
		return dates;
	}
	public void setDates(Dates dates) {
		this.dates = dates;
	}
	public PropertyBooked getProperty() {
		return property;
	}
	public void setProperty(PropertyBooked property) {
		this.property = property;
	}

	/**
	 * arrival and departure are yyyy-MM-dd; nights is a whole number as text. Serializable because
	 * MyBookingDetail stores its dates in one column.
	 */
	public static class Dates implements Serializable {
		private String nights;
		private String arrival;
		private String departure;

		public String getNights() {
			return nights;
		}
		public void setNights(String nights) {
			this.nights = nights;
		}
		public String getArrival() {
			return arrival;
		}
		public void setArrival(String arrival) {
			this.arrival = arrival;
		}
		public String getDeparture() {
			return departure;
		}
		public void setDeparture(String departure) {
			this.departure = departure;
		}
	}

	/**
	 * property_location is the text shown under the name, such as "Lisbon, Portugal".
	 */
	public static class PropertyBooked {
		private int property_id;
		private String property_name;
		private String property_location;
		private String property_provider;

		public int getProperty_id() {
			return property_id;
		}
		public void setProperty_id(int property_id) {
			this.property_id = property_id;
		}
		public String getProperty_name() {
			return property_name;
		}
		public void setProperty_name(String property_name) {
			this.property_name = property_name;
		}
		public String getProperty_location() {
			return property_location;
		}
		public void setProperty_location(String property_location) {
			this.property_location = property_location;
		}
		public String getProperty_provider() {
			return property_provider;
		}
		public void setProperty_provider(String property_provider) {
			this.property_provider = property_provider;
		}
	}
}
