/*
 * Response body of RestClient.getBookingConfirmation, the form POST of customer details to
 * /properties/customer_details. It has plain fields with getters and setters: itinerary and hotel
 * confirmation strings, a response text, a booking id, a warnings map and an errors array. Every
 * setter stores the reference it is given.
 */
package com.tormeren.app.domain.booking;

import java.util.Map;

public class BookingConfirmation {
	private String confirmation_itinerary;
	private String confirmation_hotel;
	private String response;
	private String booking_id;
	private Map<String, String> userWarnings;
    private String[] errors;
	
	public String getConfirmation_itinerary() {
		return confirmation_itinerary;
	}
	public void setConfirmation_itinerary(String confirmation_itinerary) {
		this.confirmation_itinerary = confirmation_itinerary;
	}
	public String getConfirmation_hotel() {
		return confirmation_hotel;
	}
	public void setConfirmation_hotel(String confirmation_hotel) {
		this.confirmation_hotel = confirmation_hotel;
	}
	public String getResponse() {
		return response;
	}
	public void setResponse(String response) {
		this.response = response;
	}
	public String getBooking_id() {
		return booking_id;
	}
	public void setBooking_id(String booking_id) {
		this.booking_id = booking_id;
	}
	public Map<String, String> getUserWarnings() {
		return userWarnings;
	}
	/**
	 * Keeps the caller's map itself, so later changes to it show through getUserWarnings.
	 */
	public void setUserWarnings(Map<String, String> map) {
		this.userWarnings = map;
	}
    public String[] getErrors() {
        return errors;
    }
    public void setErrors(String[] errors) {
        this.errors = errors;
    }
}
