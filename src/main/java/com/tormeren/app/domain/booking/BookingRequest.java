package com.tormeren.app.domain.booking;

/**
 * The priced booking the backend answers to booking_request. Filled by Gson, which matches JSON
 * keys to these field names. Amounts are decimal text such as "45.00"; warnings and the tax
 * details are always arrays, possibly empty.
 */
public class BookingRequest {
	private String provider;
	private String currency;
	private String[] warnings;
	private String[] errors;
	private BookingInfo.Session session;
	private Payment payment;

	public String getProvider() {
		return provider;
	}
	public String getCurrency() {
		return currency;
	}
	public String[] getWarnings() {
		return warnings;
	}
	public String[] getErrors() {
		return errors;
	}
	public BookingInfo.Session getSession() {
		return session;
	}
	public Payment getPayment() {
		return payment;
	}

	/**
	 * nights holds one price per night, in date order from the check-in.
	 */
	public static class Payment {
		private String total;
		private String subtotal;
		private String due_now;
		private String due_on_arrival;
		private Night[] nights;
		private Taxes taxes;

		public String getTotal() {
			return total;
		}
		public String getSubtotal() {
			return subtotal;
		}
		public String getDue_now() {
			return due_now;
		}
		public String getDue_on_arrival() {
			return due_on_arrival;
		}
		public Night[] getNights() {
			return nights;
		}
		public Taxes getTaxes() {
			return taxes;
		}

		public static class Night {
			private String price;

			public String getPrice() {
				return price;
			}
		}

		public static class Taxes {
			private String total;
			private String notes;
			private TaxDetail[] detail;

			public String getTotal() {
				return total;
			}
			public String getNotes() {
				return notes;
			}
			public TaxDetail[] getDetail() {
				return detail;
			}

			public static class TaxDetail {
				private String type;
				private String total;

				public String getType() {
					return type;
				}
				public String getTotal() {
					return total;
				}
			}
		}
	}
}
