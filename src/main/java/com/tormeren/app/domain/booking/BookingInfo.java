package com.tormeren.app.domain.booking;

/**
 * Rooms free at a property for the asked dates, with the booking session the backend opened.
 * Filled by Gson, which matches JSON keys to these field names.
 */
public class BookingInfo {
	private String provider;
	private String checkin_instructions;
	private Session session;
	private Room[] rooms;

	public String getProvider() {
		return provider;
	}
	public String getCheckin_instructions() {
		return checkin_instructions;
	}
	public Session getSession() {
		return session;
	}
	public Room[] getRooms() {
		return rooms;
	}

	/**
	 * The booking session ids that the booking request sends back as BSID and session_id.
	 */
	public static class Session {
		private String bsid;
		private String session_id;

		public String getBsid() {
			return bsid;
		}
		public String getSession_id() {
			return session_id;
		}
	}

	/**
	 * guests and disabled are not from the backend: the beds screen keeps the user's choice in
	 * them. guest_increment is a whole number as text.
	 */
	public static class Room {
		private String name;
		private String rate_key;
		private String cancellation_policy;
		private String guest_increment;
		private int max_guests;
		private Boolean non_refundable;
		private Price price;
		private int guests;
		private boolean disabled;

		public String getName() {
			return name;
		}
		public String getRate_key() {
			return rate_key;
		}
		public String getCancellation_policy() {
			return cancellation_policy;
		}
		public String getGuest_increment() {
			return guest_increment;
		}
		public int getMax_guests() {
			return max_guests;
		}
		public Boolean getNon_refundable() {
			return non_refundable;
		}
		public Price getPrice() {
			return price;
		}
		public int getGuests() {
			return guests;
		}
		public void setGuests(int guests) {
			this.guests = guests;
		}
		public boolean isDisabled() {
			return disabled;
		}
		public void setDisabled(boolean disabled) {
			this.disabled = disabled;
		}

		/**
		 * rate is the price shown; when promo is set, base_rate is the price before the discount.
		 */
		public static class Price {
			private float rate;
			private float base_rate;
			private boolean promo;

			public float getRate() {
				return rate;
			}
			public float getBase_rate() {
				return base_rate;
			}
			public boolean isPromo() {
				return promo;
			}
		}
	}
}
