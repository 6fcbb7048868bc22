package com.tormeren.app.domain;

import java.io.Serializable;

/**
 * A hostel ("Hw") or hotel ("Ean") as the backend sends it. Filled by Gson, which matches JSON keys
 * to these field names. Serializable because the screens pass it in extras and bundles, so every
 * nested type is too.
 */
public class Property implements Serializable {
	private int property_id;
	private String name;
	private String type;
	private String provider;
	private String directions;
	private String[] facilities;
	private Location location;
	private Images images;
	private MinPrice min_price;
	private Promo promo;
	private Rating rating;
	private Info info;
	private CheckInTime check_in_time;
	/**
	 * Not from the backend: set once the list row has animated the star rating.
	 */
	private boolean wasAnimated;

	public int getProperty_id() {
		return property_id;
	}
	public String getName() {
		return name;
	}
	public String getType() {
		return type;
	}
	public String getProvider() {
		return provider;
	}
	public String getDirections() {
		return directions;
	}
	public String[] getFacilities() {
		return facilities;
	}
	public Location getLocation() {
		return location;
	}
	public Images getImages() {
		return images;
	}
	public MinPrice getMin_price() {
		return min_price;
	}
	public Promo getPromo() {
		return promo;
	}
	public Rating getRating() {
		return rating;
	}
	public Info getInfo() {
		return info;
	}
	public CheckInTime getCheck_in_time() {
		return check_in_time;
	}
	public boolean isWasAnimated() {
		return wasAnimated;
	}
	public void setWasAnimated(boolean wasAnimated) {
		this.wasAnimated = wasAnimated;
	}

	public static class Location implements Serializable {
		private float latitude;
		private float longitude;
		private String city;
		private String country;

		public float getLatitude() {
			return latitude;
		}
		public float getLongitude() {
			return longitude;
		}
		public String getCity() {
			return city;
		}
		public String getCountry() {
			return country;
		}
	}

	/**
	 * cover is the list image; all holds the slides of the detail screen.
	 */
	public static class Images implements Serializable {
		private String cover;
		private Image[] all;

		public String getCover() {
			return cover;
		}
		public Image[] getAll() {
			return all;
		}
	}

	public static class Image implements Serializable {
		private String url;

		public String getUrl() {
			return url;
		}
	}

	/**
	 * The lowest nightly price in each currency, as decimal text such as "12.50".
	 */
	public static class MinPrice implements Serializable {
		private String USD;
		private String EUR;
		private String GBP;

		public String getUSD() {
			return USD;
		}
		public String getEUR() {
			return EUR;
		}
		public String getGBP() {
			return GBP;
		}
	}

	public static class Promo implements Serializable {
		private boolean has_discount;
		private float previous_rate;
		private float current_rate;
		private String discount_percentaje;

		public boolean isHas_discount() {
			return has_discount;
		}
		public float getPrevious_rate() {
			return previous_rate;
		}
		public float getCurrent_rate() {
			return current_rate;
		}
		public String getDiscount_percentaje() {
			return discount_percentaje;
		}
	}

	/**
	 * average_rating runs from 0 to 100, star_rating from 0 to 5; 0 means none.
	 */
	public static class Rating implements Serializable {
		private int average_rating;
		private int star_rating;

		public int getAverage_rating() {
			return average_rating;
		}
		public int getStar_rating() {
			return star_rating;
		}
	}

	public static class Info implements Serializable {
		private String description;
		private String directions;
		private String conditions;

		public String getDescription() {
			return description;
		}
		public String getDirections() {
			return directions;
		}
		public String getConditions() {
			return conditions;
		}
	}

	public static class CheckInTime implements Serializable {
		private String latest;

		public String getLatest() {
			return latest;
		}
	}
}
