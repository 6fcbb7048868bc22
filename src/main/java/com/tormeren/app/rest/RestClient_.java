/*
 * Implements the RestClient interface as a thin synchronous HTTP client over one shared Spring
 * RestTemplate. Most call methods build a map of URI template variables, append a fixed path and
 * query template to rootUrl, send an exchange with an empty-header entity, and return the response
 * body decoded into a domain type. The form-based methods instead post a caller-supplied
 * MultiValueMap as the body. setRootUrl must run before any request, because rootUrl starts empty
 * and the templates alone are relative paths. Nothing is cached, and exceptions from the exchange
 * reach the caller unchanged because no method catches them.
 */
package com.tormeren.app.rest;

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

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class RestClient_ implements RestClient {
    /**
     * Shared by every method, and getRestTemplate hands out this same instance, so converters or
     * interceptors a caller adds there affect all later requests.
     */
    private RestTemplate restTemplate = new RestTemplate();
    /**
     * Joined to each path by plain concatenation. A root ending in a slash yields a double slash
     * before the path, and a root without a scheme leaves the URL relative.
     */
    private String rootUrl;

    public RestClient_() {
        // Appended after the template's default converters. RestTemplate uses the first converter
        // that can handle the type and media type, so these two serve only what earlier converters
        // decline. The form converter writes the MultiValueMap bodies of the POST methods.
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
        // Gson decodes the JSON responses into the domain classes and arrays such as City[].
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
        // Stays empty until setRootUrl is called.
        rootUrl = "";
    }

    @Override
    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    @Override
    public void setRootUrl(String rootUrl) {
        // Every request method reads rootUrl when it builds its URL, so a new value applies to all
        // later calls.
        this.rootUrl = rootUrl;
    }

    @Override
    public BookingInfo getBookingInfo(String provider, int property_id, String date_start, String date_end, String currency, String tVersion) {
        // Each {name} in the template needs a key in this map, or RestTemplate throws
        // IllegalArgumentException while expanding. Extra keys are ignored, and each value is
        // URI-encoded; ints such as property_id expand through their string form.
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("provider", provider);
        urlVariables.put("date_start", date_start);
        urlVariables.put("date_end", date_end);
        urlVariables.put("currency", currency);
        urlVariables.put("property_id", property_id);
        urlVariables.put("tVersion",tVersion);
        // Empty headers and no body: the entity exists only because exchange requires one.
        // RestTemplate fills in Accept from the converters that can read the response type.
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        // tacp is fixed to android and tacv carries the caller's version, as on most endpoints
        // here. A 4xx or 5xx status throws from the default error handler before getBody runs, and
        // getBody returns null if the response has no body.
        return restTemplate.exchange(rootUrl.concat("/properties/booking_information?provider={provider}&date_start={date_start}&date_end={date_end}&currency={currency}&property_id={property_id}&tacp=android&tacv={tVersion}"), HttpMethod.GET, requestEntity, BookingInfo.class, urlVariables).getBody();
    }

    @Override
    public com.tormeren.app.domain.ForceUpdate forceUpdate(String version, String tVersion) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("version", version);
        urlVariables.put("tVersion",tVersion);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        // platform is fixed to android here in addition to tacp.
        return restTemplate.exchange(rootUrl.concat("/utils/force_update?platform=android&version={version}&tacp=android&tacv={tVersion}"), HttpMethod.GET, requestEntity, ForceUpdate.class, urlVariables).getBody();
    }

    @Override
    public Event[] getEventsCities(String tVersion) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("tVersion",tVersion);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        // The response is read as a JSON array and decoded straight into Event[].
        return restTemplate.exchange(rootUrl.concat("/cities/events.json?tacp=android&tacv={tVersion}"), HttpMethod.GET, requestEntity, Event[].class, urlVariables).getBody();
    }

    @Override
    public MyBookingDetail.CancellationResponse cancelBooking(String device_id, String user_token, String booking_id, String tVersion) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("device_id", device_id);
        urlVariables.put("user_token", user_token);
        urlVariables.put("booking_id", booking_id);
        urlVariables.put("tVersion",tVersion);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        // The cancellation is sent as a GET, with device_id, user_token and booking_id all carried
        // in the query string.
        return restTemplate.exchange(rootUrl.concat("/bookings/cancellation_request?device_id={device_id}&user_token={user_token}&booking_id={booking_id}&tacp=android&tacv={tVersion}"), HttpMethod.GET, requestEntity, MyBookingDetail.CancellationResponse.class, urlVariables).getBody();
    }

    @Override
    public User authenticate(String provider, String oauth_token, String tVersion) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("provider", provider);
        urlVariables.put("oauth_token", oauth_token);
        urlVariables.put("tVersion",tVersion);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        // The map key oauth_token fills the query parameter named token, so the two names must
        // stay paired in map and template.
        return restTemplate.exchange(rootUrl.concat("/users/authenticate.json?provider={provider}&token={oauth_token}&tacp=android&tacv={tVersion}"), HttpMethod.GET, requestEntity, User.class, urlVariables).getBody();
    }

    @Override
    public City.Country[] getCountries(String query, String tVersion) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("query", query);
        urlVariables.put("tVersion",tVersion);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        // Uses the same q parameter as getCities, but against the countries endpoint, whose path
        // has no .json suffix.
        return restTemplate.exchange(rootUrl.concat("/countries/search?q={query}&tacp=android&tacv={tVersion}"), HttpMethod.GET, requestEntity, City.Country[].class, urlVariables).getBody();
    }

    @Override
    public City[] getCities(String query, String tVersion) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("query", query);
        urlVariables.put("tVersion",tVersion);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        return restTemplate.exchange(rootUrl.concat("/cities/search.json?q={query}&tacp=android&tacv={tVersion}"), HttpMethod.GET, requestEntity, City[].class, urlVariables).getBody();
    }

    @Override
    public Properties getProperties(String date_start, String date_end, int city, int page, String sorting, String lat, String lon, String currency, int per_page, String provider, String tVersion) {
        // Map keys are template names, not query names: city, page, lat and lon feed city_id,
        // page_num, latitude and longitude. For example, city=12, page=2 and per_page=20 produce
        // city_id=12&page_num=2&per_page=20 in the URL.
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("date_start", date_start);
        urlVariables.put("date_end", date_end);
        urlVariables.put("city", city);
        urlVariables.put("page", page);
        urlVariables.put("per_page", per_page);
        urlVariables.put("sorting", sorting);
        urlVariables.put("currency", currency);
        urlVariables.put("provider", provider);
        urlVariables.put("lat",lat);
        urlVariables.put("lon",lon);
        urlVariables.put("tVersion",tVersion);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        return restTemplate.exchange(rootUrl.concat("/properties/search?date_start={date_start}&date_end={date_end}&city_id={city}&page_num={page}&per_page={per_page}&sorting={sorting}&currency={currency}&provider={provider}&latitude={lat}&longitude={lon}&tacp=android&tacv={tVersion}"), HttpMethod.GET, requestEntity, Properties.class, urlVariables).getBody();
    }

    @Override
    public City getCity(String latitude, String longitude, String tVersion) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("latitude", latitude);
        urlVariables.put("longitude", longitude);
        urlVariables.put("tVersion",tVersion);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        // The coordinates are passed through as strings, so their formatting reaches the server
        // unchanged apart from URI encoding.
        return restTemplate.exchange(rootUrl.concat("/cities/geocode.json?latitude={latitude}&longitude={longitude}&tacp=android&tacv={tVersion}"), HttpMethod.GET, requestEntity, City.class, urlVariables).getBody();
    }

    @Override
    public SubscribeNewsLetterResponse SubscribeNewsLetter(String userToken) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("userToken", userToken);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        // Unlike most methods, the two newsletter calls send neither tacp nor tacv.
        return restTemplate.exchange(rootUrl.concat("/users/subscribe_to_newsletter?user_token={userToken}"), HttpMethod.GET, requestEntity, SubscribeNewsLetterResponse.class, urlVariables).getBody();
    }

    @Override
    public Property getProperty(String provider, int id, String tVersion) {
            Map<String, Object> urlVariables = new HashMap<String, Object>();
            urlVariables.put("provider", provider);
            urlVariables.put("id", id);
            urlVariables.put("tVersion",tVersion);
            HttpHeaders httpHeaders = new HttpHeaders();
            HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
            // id is stored under the key id but sent as the property_id query parameter.
            return restTemplate.exchange(rootUrl.concat("/properties/show?provider={provider}&property_id={id}&tacp=android&tacv={tVersion}"), HttpMethod.GET, requestEntity, Property.class, urlVariables).getBody();
    }

    @Override
    public MyBookingDetail getBooking(String booking_id, String tVersion) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("booking_id", booking_id);
        urlVariables.put("tVersion",tVersion);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        // booking_id is expanded into the path itself rather than the query string.
        return restTemplate.exchange(rootUrl.concat("/bookings/{booking_id}?tacp=android&tacv={tVersion}"), HttpMethod.GET, requestEntity, MyBookingDetail.class, urlVariables).getBody();
    }

    @Override
    public SubscribeNewsLetterResponse UnsubscribeNewsLetter(String userToken) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("userToken", userToken);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        // Reuses SubscribeNewsLetterResponse as the result type for unsubscribing.
        return restTemplate.exchange(rootUrl.concat("/users/unsubscribe_from_newsletter?user_token={userToken}"), HttpMethod.GET, requestEntity, SubscribeNewsLetterResponse.class, urlVariables).getBody();
    }

    @Override public MyBooking[] getMyBookings(String user_token, String device_id, String tVersion) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("user_token", user_token);
        urlVariables.put("device_id", device_id);
        urlVariables.put("tVersion",tVersion);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        // Both user_token and device_id go in the query. The response is read as a JSON array of
        // bookings.
        return restTemplate.exchange(rootUrl.concat("/users/bookings?user_token={user_token}&device_id={device_id}&tacp=android&tacv={tVersion}"), HttpMethod.GET, requestEntity, MyBooking[].class, urlVariables).getBody();
    }

    @Override public Review[] getReviews(String provider, int property_id, String tVersion) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("provider", provider);
        urlVariables.put("property_id", property_id);
        urlVariables.put("tVersion",tVersion);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        // property_id expands from its int value, so 42 becomes property_id=42. The result is
        // decoded as an array of reviews.
        return restTemplate.exchange(rootUrl.concat("/reviews/get_by_property?provider={provider}&property_id={property_id}&tacp=android&tacv={tVersion}"), HttpMethod.GET, requestEntity, Review[].class, urlVariables).getBody();
    }

    @Override
    public Feedback sendFeedback(String message, String email_address, String version, String tVersion) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("message", message);
        urlVariables.put("email_address", email_address);
        urlVariables.put("version",version);
        urlVariables.put("tVersion",tVersion);
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(httpHeaders);
        // This POST has no body: message, email_address and version travel URI-encoded in the
        // query string, so a long message lengthens the URL.
        return restTemplate.exchange(rootUrl.concat("/utils/feedback.json?message={message}&email_address={email_address}&version={version}&tacp=android&tacv={tVersion}"), HttpMethod.POST, requestEntity, Feedback.class, urlVariables).getBody();
    }

    @Override
    public Feedback downloadSources(MultiValueMap formfields) {
        HttpHeaders httpHeaders = new HttpHeaders();
        // The caller's MultiValueMap is sent as the body. FormHttpMessageConverter writes it as
        // url-encoded form data when every value is a String, and as multipart otherwise.
        HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formfields,httpHeaders);
        // No URI variables are passed, so the path is used exactly as written after the root.
        return restTemplate.exchange(rootUrl.concat("/download_sources"), HttpMethod.POST, requestEntity, Feedback.class).getBody();
    }

    @Override
    public BookingConfirmation getBookingConfirmation(MultiValueMap formFields) {
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formFields, httpHeaders);
        // Posts the customer-detail form fields and decodes the confirmation returned in the
        // response.
        return restTemplate.exchange(rootUrl.concat("/properties/customer_details"), HttpMethod.POST, requestEntity, BookingConfirmation.class).getBody();
    }

    @Override public Review writeReview(MultiValueMap formfields) {
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formfields, httpHeaders);
        // Creates a review by posting the form to the collection path, and decodes the review from
        // the response.
        return restTemplate.exchange(rootUrl.concat("/reviews"), HttpMethod.POST, requestEntity, Review.class).getBody();
    }

    @Override public void RegisterDeviceToken(MultiValueMap formFields) {
        HttpHeaders httpHeaders = new HttpHeaders();
        HttpEntity<MultiValueMap> requestEntity = new HttpEntity<MultiValueMap>(formFields, httpHeaders);
        // With a null response type, RestTemplate does not read the response body. Only a failing
        // status surfaces, as an exception from the error handler.
        restTemplate.exchange(rootUrl.concat("/utils/register_device_token"), HttpMethod.POST, requestEntity, null);
    }
}
