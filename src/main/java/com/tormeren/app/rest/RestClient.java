/*
 * Declares the app's HTTP API as annotated methods, whose implementation the @Rest processor
 * generates around a RestTemplate with form and Gson converters. Each path is relative to the URL
 * given through setRootUrl. Every GET sends tacp=android and tacv from tVersion, except the two
 * newsletter calls. Placeholders bind to parameters by name. POSTs send a MultiValueMap body,
 * except sendFeedback, which puts its values in the query string. cancelBooking sits among the
 * POSTs but is a GET.
 */
package com.tormeren.app.rest;

import com.googlecode.androidannotations.annotations.rest.Get;
import com.googlecode.androidannotations.annotations.rest.Post;
import com.googlecode.androidannotations.annotations.rest.Rest;
import com.tormeren.app.domain.City;
import com.tormeren.app.domain.Event;
import com.tormeren.app.domain.Feedback;
import com.tormeren.app.domain.ForceUpdate;
import com.tormeren.app.domain.MyBooking;
import com.tormeren.app.domain.MyBookingDetail;
import com.tormeren.app.domain.Properties;
import com.tormeren.app.domain.Property;
import com.tormeren.app.domain.Review;
import com.tormeren.app.domain.SubscribeNewsLetterResponse;
import com.tormeren.app.domain.User;
import com.tormeren.app.domain.booking.BookingConfirmation;
import com.tormeren.app.domain.booking.BookingInfo;

import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

//declare that we are implementing a REST client

//and set the tool which we use: GsonHttpMessageConverter

//we will use google gson

@Rest(converters = { 
		FormHttpMessageConverter.class, GsonHttpMessageConverter.class
		})
public interface RestClient {
	
	// Gives callers the RestTemplate that the generated client sends through, for example to add
	// interceptors.
	RestTemplate getRestTemplate();

	// Sets the base URL that every relative path below is joined to.
	void setRootUrl(String rootUrl);

	/* GETS */
	
	@Get("/cities/search.json?q={query}&tacp=android&tacv={tVersion}")
	City[] getCities(String query, String tVersion);
	
	// Sends the coordinates as strings and reads back a single City, not an array.
	@Get("/cities/geocode.json?latitude={latitude}&longitude={longitude}&tacp=android&tacv={tVersion}")
	City getCity(String latitude, String longitude, String tVersion);
	
	
	// Unlike the city searches, this path has no .json suffix, and the result is the nested
	// City.Country array.
	@Get("/countries/search?q={query}&tacp=android&tacv={tVersion}")
	City.Country[] getCountries(String query, String tVersion);
	
	@Get("/cities/events.json?tacp=android&tacv={tVersion}")
	Event[] getEventsCities(String tVersion);
	
	// The parameter order differs from the URL order: city is the third argument but fills
	// city_id, and per_page is the ninth. Values therefore bind by placeholder name, and renaming
	// a parameter breaks that binding.
	@Get("/properties/search?date_start={date_start}&date_end={date_end}&city_id={city}&page_num={page}&per_page={per_page}&sorting={sorting}&currency={currency}&provider={provider}&latitude={lat}&longitude={lon}&tacp=android&tacv={tVersion}")
	Properties getProperties(String date_start, String date_end, int city, int page, String sorting, String lat, String lon, String currency, int per_page, String provider, String tVersion);
	
	@Get("/properties/show?provider={provider}&property_id={id}&tacp=android&tacv={tVersion}")
	Property getProperty(String provider, int id, String tVersion);
	
	
	// Sends the same user_token and device_id pair that cancelBooking also sends.
	@Get("/users/bookings?user_token={user_token}&device_id={device_id}&tacp=android&tacv={tVersion}")
	MyBooking[] getMyBookings(String user_token, String device_id, String tVersion);
	
	// booking_id fills a path segment, not a query parameter.
	@Get("/bookings/{booking_id}?tacp=android&tacv={tVersion}")
	MyBookingDetail getBooking(String booking_id, String tVersion);
	
	//Available beds and rooms
	@Get("/properties/booking_information?provider={provider}&date_start={date_start}&date_end={date_end}&currency={currency}&property_id={property_id}&tacp=android&tacv={tVersion}")
	BookingInfo getBookingInfo(String provider, int property_id, String date_start, String date_end, String currency, String tVersion);

	@Get("/reviews/get_by_property?provider={provider}&property_id={property_id}&tacp=android&tacv={tVersion}")
	Review[] getReviews(String provider, int property_id, String tVersion);
	
	//Forced update
	@Get("/utils/force_update?platform=android&version={version}&tacp=android&tacv={tVersion}")
	ForceUpdate forceUpdate(String version, String tVersion);
	
	//user login
	@Get("/users/authenticate.json?provider={provider}&token={oauth_token}&tacp=android&tacv={tVersion}")
	User authenticate(String provider, String oauth_token, String tVersion);
	
	// Newsletter subscription
	@Get("/users/subscribe_to_newsletter?user_token={userToken}")
	SubscribeNewsLetterResponse SubscribeNewsLetter(final String userToken);

	// Newsletter unsubscription
	@Get("/users/unsubscribe_from_newsletter?user_token={userToken}")
	SubscribeNewsLetterResponse UnsubscribeNewsLetter(final String userToken);

	
	/* POSTS */
	
	//Send Feedback
	@Post("/utils/feedback.json?message={message}&email_address={email_address}&version={version}&tacp=android&tacv={tVersion}")
	Feedback sendFeedback(String message, String email_address, String version, String tVersion);
	 
	// A form POST whose reply is read as Feedback, the same type that sendFeedback returns.
	@Post("/download_sources")
	Feedback downloadSources(MultiValueMap<String, String> data);

	//Write review
	@Post("/reviews")
	Review writeReview(MultiValueMap<String, Object> userDetails);

	//Booking request
	@Post("/properties/customer_details")
	BookingConfirmation getBookingConfirmation(MultiValueMap<String, String> userDetails);
	
	//Booking cancelation
	@Get("/bookings/cancellation_request?device_id={device_id}&user_token={user_token}&booking_id={booking_id}&tacp=android&tacv={tVersion}")
	MyBookingDetail.CancellationResponse cancelBooking(String device_id, String user_token, String booking_id, String tVersion);

	// The return type is void, so no response body is converted.
	@Post("/utils/register_device_token")
	void RegisterDeviceToken(MultiValueMap<String, String> data);
}
