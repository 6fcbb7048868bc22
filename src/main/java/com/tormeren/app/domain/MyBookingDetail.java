package com.tormeren.app.domain;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * One booking in full. Gson fills the backend fields by name; id is the booking id, which is also
 * the row id. The screens derive datesText, checkin, pay, directions and the coordinates and store
 * the row. property, dates, bill and cancellation are stored whole (serialized), because the
 * detail screen reads them from the stored row as well.
 */
@DatabaseTable(tableName = "my_booking_detail")
public class MyBookingDetail {
	@DatabaseField(id = true)
	private int id;
	@DatabaseField
	private String confirmation_itinerary;
	@DatabaseField
	private String confirmation_hotel;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Property property;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private MyBooking.Dates dates;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private Bill bill;
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private CancellationResponse cancellation;
	@DatabaseField
	private String datesText;
	@DatabaseField
	private String checkin;
	@DatabaseField
	private String pay;
	@DatabaseField
	private String directions;
	@DatabaseField
	private String latitude;
	@DatabaseField
	private String longitude;

	/**
	 * Not from the booking: the reply of a cancellation request made on this screen.
	 */
	private CancellationResponse cancellationResponse;

	public String getConfirmation_itinerary() {
		return confirmation_itinerary;
	}
	public String getConfirmation_hotel() {
		return confirmation_hotel;
	}
	public Property getProperty() {
		return property;
	}
	public MyBooking.Dates getDates() {
		return dates;
	}
	public Bill getBill() {
		return bill;
	}
	public CancellationResponse getCancellation() {
		return cancellation;
	}
	public String getDatesText() {
		return datesText;
	}
	public void setDatesText(String datesText) {
		this.datesText = datesText;
	}
	public String getCheckin() {
		return checkin;
	}
	public void setCheckin(String checkin) {
		this.checkin = checkin;
	}
	public void setPay(String pay) {
		this.pay = pay;
	}
	public String getDirections() {
		return directions;
	}
	public void setDirections(String directions) {
		this.directions = directions;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public CancellationResponse getCancellationResponse() {
		return cancellationResponse;
	}
	public void setCancellationResponse(CancellationResponse cancellationResponse) {
		this.cancellationResponse = cancellationResponse;
	}

	/**
	 * amount_due is the sum left to pay at the property, as decimal text.
	 */
	public static class Bill implements Serializable {
		private String amount_due;

		public String getAmount_due() {
			return amount_due;
		}
	}

	/**
	 * The booking's cancellation state and the reply of a cancellation request share this shape.
	 * An empty or null status means the booking can still be cancelled.
	 */
	public static class CancellationResponse implements Serializable {
		private String status;
		private String message;

		public String getStatus() {
			return status;
		}
		public String getMessage() {
			return message;
		}
	}
}
