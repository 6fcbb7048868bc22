/*
 * Stand-in for the app's REST backend: the server behind rest/RestClient and the
 * POST /properties/booking_request that BalanceFragment builds. It answers from data.json beside it
 * and keeps sessions, bookings, reviews, users, feedback, download sources and device tokens in
 * memory. Every request needs HTTP Basic HG2:42 (rest/MyAuthStore) except /images/* and /me (the
 * Facebook profile request, which carries its access_token instead).
 * Settings: -Dbackend.port (8089), -Dbackend.data (stubs/backend/data.json), -Dbackend.minVersion (1.0).
 */
package com.tormeren.backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
	/** Units of each currency per US dollar; data prices are in USD. */
	static final Map<String, Double> RATES = new LinkedHashMap<>();
	static {
		RATES.put("USD", 1.0);
		RATES.put("EUR", 0.92);
		RATES.put("GBP", 0.79);
		RATES.put("ARS", 870.0);
		RATES.put("BRL", 5.0);
	}
	/** Luhn-valid test card that the issuer declines. */
	public static final String DECLINED_CARD = "4000000000000002";
	static final Gson GSON = new Gson();
	static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	static final Pattern EXPIRY = Pattern.compile("(\\d{1,2})\\s*[/-]?\\s*(\\d{4}|\\d{2})");

	static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	final HttpServer server;
	final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "backend");
		t.setDaemon(true);
		return t;
	});
	final Path images;
	final Map<Integer, JsonObject> countries = new LinkedHashMap<>(), cities = new LinkedHashMap<>(), properties = new LinkedHashMap<>();
	final List<JsonObject> events = new ArrayList<>(), users = new ArrayList<>(), reviews = new ArrayList<>(), bookings = new ArrayList<>();
	final Map<String, JsonObject> sessions = new HashMap<>();
	final List<Map<String, String>> feedback = new ArrayList<>(), downloadSources = new ArrayList<>(), deviceTokens = new ArrayList<>();
	final Random random = new Random();
	volatile String minVersion = System.getProperty("backend.minVersion", "1.0");
	int nextBooking = 1001;

	public static void main(String[] args) throws Exception {
		Backend backend = start(Integer.getInteger("backend.port", 8089));
		System.out.println("Backend stand-in listening on " + backend.url());
		Thread.currentThread().join();
	}

	/** Starts on localhost:port (0 picks a free port) with the data file of -Dbackend.data. */
	public static Backend start(int port) throws IOException {
		return start(port, Paths.get(System.getProperty("backend.data", "stubs/backend/data.json")));
	}

	public static Backend start(int port, Path data) throws IOException {
		return new Backend(port, data);
	}

	Backend(int port, Path data) throws IOException {
		JsonObject d = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
		images = data.toAbsolutePath().getParent().resolve("images");
		for (JsonElement e : d.getAsJsonArray("countries"))
			countries.put(num(e, "id"), e.getAsJsonObject());
		for (JsonElement e : d.getAsJsonArray("cities"))
			cities.put(num(e, "id"), e.getAsJsonObject());
		for (JsonElement e : d.getAsJsonArray("properties"))
			properties.put(num(e, "id"), e.getAsJsonObject());
		for (String k : new String[] { "events", "users", "reviews" })
			for (JsonElement e : d.getAsJsonArray(k))
				(k.equals("events") ? events : k.equals("users") ? users : reviews).add(e.getAsJsonObject());
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The API root the app should use, e.g. http://localhost:8089 */
	public String url() {
		return "http://localhost:" + port();
	}

	/* Test hooks: what the app has sent, and settings. */

	public synchronized List<Map<String, String>> feedback() {
		return new ArrayList<>(feedback);
	}

	public synchronized List<Map<String, String>> downloadSources() {
		return new ArrayList<>(downloadSources);
	}

	public synchronized List<Map<String, String>> deviceTokens() {
		return new ArrayList<>(deviceTokens);
	}

	/** Stored bookings, newest first, as kept (guest, card's last four, payment, cancellation...). */
	public synchronized List<JsonObject> bookings() {
		List<JsonObject> l = new ArrayList<>();
		for (JsonObject b : bookings)
			l.add(b.deepCopy());
		return l;
	}

	/** Newsletter flag of the user with that user token, null for an unknown token. */
	public synchronized Boolean subscribed(String userToken) {
		JsonObject u = find(users, "id", userToken);
		return u == null ? null : u.has("newsletter") && u.get("newsletter").getAsBoolean();
	}

	public void setMinVersion(String version) {
		minVersion = version;
	}

	/* HTTP */

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/images/")) {
				image(ex, path.substring(8));
				return;
			}
			Map<String, String> q = params(ex);
			if (!path.equals("/me") && !authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"backend\"");
				throw new Fail(401, "Unauthorized");
			}
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host == null ? "localhost:" + port() : host) + "/images/";
			JsonElement body;
			synchronized (this) {
				body = route(ex.getRequestMethod(), path, q, base);
			}
			send(ex, 200, body);
		} catch (Fail f) {
			send(ex, f.status, errors(f.getMessage()));
		} catch (IllegalArgumentException e) {
			send(ex, 400, errors("Bad request: " + e.getMessage()));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, errors("Server error: " + e));
		} finally {
			ex.close();
		}
	}

	static boolean authorized(String header) {
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
			return false;
		try {
			return new String(Base64.getDecoder().decode(header.substring(6).trim()), UTF_8).equals("HG2:42");
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> m = new HashMap<>();
		decode(ex.getRequestURI().getRawQuery(), m);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		if (body.length > 0 && type != null && type.startsWith("multipart/"))
			throw new Fail(415, "Form fields must be sent url-encoded");
		if (body.length > 0 && (type == null || type.contains("x-www-form-urlencoded")))
			decode(new String(body, UTF_8), m);
		return m;
	}

	static void decode(String s, Map<String, String> m) {
		if (s != null)
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (!kv.isEmpty())
					m.putIfAbsent(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
	}

	void image(HttpExchange ex, String name) throws IOException {
		Path f = images.resolve(name).normalize();
		if (!f.startsWith(images) || !Files.isRegularFile(f))
			throw new Fail(404, "No image " + name);
		byte[] b = Files.readAllBytes(f);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
		byte[] b = GSON.toJson(body).getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}

	JsonElement route(String method, String path, Map<String, String> q, String base) {
		switch (method + " " + path) {
		case "GET /cities/search.json": return citySearch(q);
		case "GET /cities/geocode.json": return geocode(q);
		case "GET /countries/search": return countrySearch(q);
		case "GET /cities/events.json": return events(base);
		case "GET /properties/search": return propertySearch(q, base);
		case "GET /properties/show": {
			JsonObject p = property(q);
			return propertyJson(p, currency(q), LocalDate.now(), LocalDate.now().plusDays(1), base);
		}
		case "GET /properties/booking_information": return bookingInformation(q);
		case "POST /properties/booking_request": return bookingRequest(q);
		case "POST /properties/customer_details": return customerDetails(q);
		case "GET /users/bookings": return myBookings(q);
		case "GET /bookings/cancellation_request": return cancel(q);
		case "GET /reviews/get_by_property": return reviews(q, base);
		case "POST /reviews": return writeReview(q, base);
		case "GET /utils/force_update": return obj("force_update", older(need(q, "version"), minVersion), "min_version", minVersion);
		case "GET /users/authenticate.json": return userJson(user(need(q, "provider"), need(q, "token")), base);
		case "GET /users/subscribe_to_newsletter": return newsletter(q, true);
		case "GET /users/unsubscribe_from_newsletter": return newsletter(q, false);
		case "POST /utils/feedback.json": return feedback(q);
		case "POST /download_sources": return downloadSource(q);
		case "POST /utils/register_device_token": return deviceToken(q);
		// Any access_token is accepted here, and a token seen for the first time creates a new
		// user. The Facebook Graph API's /me instead answers an invalid or expired token with an
		// error.
		case "GET /me": {
			JsonObject u = user("facebook", need(q, "access_token"));
			return obj("id", str(u, "uid"), "name", str(u, "name"));
		}
		default:
			if (path.matches("/bookings/\\d+") && method.equals("GET"))
				return bookingDetail(Integer.parseInt(path.substring(10)), base);
			throw new Fail(404, "No such call: " + method + " " + path);
		}
	}

	/* Places */

	JsonArray citySearch(Map<String, String> q) {
		String prefix = opt(q, "q").trim().toLowerCase(Locale.ROOT);
		List<JsonElement> l = new ArrayList<>();
		for (JsonObject c : cities.values())
			if (!prefix.isEmpty() && str(c, "name").toLowerCase(Locale.ROOT).startsWith(prefix))
				l.add(cityJson(c));
		return arr(l);
	}

	JsonObject geocode(Map<String, String> q) {
		double lat = Double.parseDouble(need(q, "latitude")), lon = Double.parseDouble(need(q, "longitude"));
		JsonObject best = Collections.min(cities.values(), Comparator.comparingDouble(c -> km(lat, lon, c)));
		return cityJson(best);
	}

	JsonArray countrySearch(Map<String, String> q) {
		String prefix = opt(q, "q").trim().toLowerCase(Locale.ROOT);
		List<JsonElement> l = new ArrayList<>();
		for (JsonObject c : countries.values())
			if (!prefix.isEmpty() && (str(c, "name").toLowerCase(Locale.ROOT).startsWith(prefix) || str(c, "code").equalsIgnoreCase(prefix)))
				l.add(c.deepCopy());
		return arr(l);
	}

	/** Events recur yearly: each is moved on by whole years until it has not ended yet. */
	JsonArray events(String base) {
		List<JsonObject> l = new ArrayList<>();
		for (JsonObject e : events) {
			LocalDate start = LocalDate.parse(str(e, "date_start")), end = LocalDate.parse(str(e, "date_end"));
			while (end.isBefore(LocalDate.now())) {
				start = start.plusYears(1);
				end = end.plusYears(1);
			}
			JsonObject j = cityJson(cities.get(num(e, "city_id")));
			j.addProperty("city_id", num(e, "city_id"));
			j.addProperty("title", str(e, "title"));
			j.addProperty("cover", base + str(e, "cover"));
			j.addProperty("date_start", start.toString());
			j.addProperty("date_end", end.toString());
			l.add(j);
		}
		l.sort(Comparator.comparing(j -> str(j, "date_start")));
		return arr(l);
	}

	JsonObject cityJson(JsonObject c) {
		return obj("id", num(c, "id"), "name", str(c, "name"), "latitude", c.get("latitude"), "longitude", c.get("longitude"),
			"country", countries.get(num(c, "country_id")).deepCopy());
	}

	static double km(double lat, double lon, JsonObject o) {
		double la = Math.toRadians(o.get("latitude").getAsDouble() - lat), lo = Math.toRadians(o.get("longitude").getAsDouble() - lon);
		double a = Math.pow(Math.sin(la / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(o.get("latitude").getAsDouble())) * Math.pow(Math.sin(lo / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	/* Properties and prices */

	JsonObject property(Map<String, String> q) {
		JsonObject p = properties.get(Integer.parseInt(need(q, "property_id")));
		// The app's ?h=<id> link names no provider: property ids are unique across providers.
		if (p == null || !opt(q, "provider").isEmpty() && !str(p, "provider").equals(opt(q, "provider")))
			throw new Fail(404, "No property " + q.get("property_id") + " from provider " + q.get("provider"));
		return p;
	}

	JsonObject propertySearch(Map<String, String> q, String base) {
		JsonObject city = cities.get(Integer.parseInt(need(q, "city_id")));
		if (city == null)
			throw new Fail(404, "No city " + q.get("city_id"));
		LocalDate[] stay = stay(q);
		String cur = currency(q), provider = opt(q, "provider"), sorting = opt(q, "sorting");
		int page = Integer.parseInt(q.getOrDefault("page_num", "1")), per = Integer.parseInt(q.getOrDefault("per_page", "10"));
		if (!provider.isEmpty() && !provider.equals("Hw") && !provider.equals("Ean") || page < 1 || per < 1 || per > 50)
			throw new Fail(400, "Bad provider, page_num or per_page");
		double lat = opt(q, "latitude").isEmpty() ? city.get("latitude").getAsDouble() : Double.parseDouble(q.get("latitude"));
		double lon = opt(q, "longitude").isEmpty() ? city.get("longitude").getAsDouble() : Double.parseDouble(q.get("longitude"));
		Map<JsonObject, double[]> from = new LinkedHashMap<>();
		for (JsonObject p : properties.values()) {
			double[] price = num(p, "city_id") == num(city, "id") && (provider.isEmpty() || provider.equals(str(p, "provider"))) ? fromPrice(p, stay, true) : null;
			if (price != null)
				from.put(p, price);
		}
		List<JsonObject> hits = new ArrayList<>(from.keySet());
		switch (sorting) {
		case "": case "rating": hits.sort(Comparator.comparingInt(p -> -num(p, "average_rating"))); break;
		case "price": hits.sort(Comparator.comparingDouble(p -> from.get(p)[0])); break;
		case "proximity": hits.sort(Comparator.comparingDouble(p -> km(lat, lon, p))); break;
		default: throw new Fail(400, "Unknown sorting " + sorting);
		}
		List<JsonElement> l = new ArrayList<>();
		for (JsonObject p : hits.subList(Math.min(hits.size(), (page - 1) * per), Math.min(hits.size(), page * per)))
			l.add(propertyJson(p, cur, stay[0], stay[1], base));
		return obj("properties", arr(l), "total", hits.size(), "page_num", page, "per_page", per, "total_pages", (hits.size() + per - 1) / per, "currency", cur);
	}

	JsonObject propertyJson(JsonObject p, String cur, LocalDate start, LocalDate end, String base) {
		JsonObject city = cities.get(num(p, "city_id"));
		double[] from = fromPrice(p, new LocalDate[] { start, end }, false);
		double discount = p.get("discount").getAsDouble();
		JsonObject min = new JsonObject();
		for (String c : new String[] { "USD", "EUR", "GBP", cur })
			min.addProperty(c, money(from[0], c).toPlainString());
		List<JsonElement> all = new ArrayList<>();
		for (JsonElement i : p.getAsJsonArray("images"))
			all.add(obj("url", base + i.getAsString()));
		return obj("property_id", num(p, "id"), "provider", str(p, "provider"), "type", str(p, "type"), "name", str(p, "name"), "city_id", num(p, "city_id"),
			"location", obj("latitude", p.get("latitude"), "longitude", p.get("longitude"), "address", str(p, "address"), "city", str(city, "name"),
				"country", str(countries.get(num(city, "country_id")), "name")),
			"rating", obj("average_rating", num(p, "average_rating"), "star_rating", num(p, "star_rating")),
			"facilities", p.get("facilities").deepCopy(), "images", obj("cover", str(all.get(0), "url"), "all", arr(all)),
			"info", obj("description", str(p, "description"), "directions", str(p, "directions"), "conditions", str(p, "conditions")),
			"directions", str(p, "directions"), "check_in_time", p.get("check_in").deepCopy(), "currency", cur, "min_price", min,
			"promo", obj("has_discount", discount > 0, "previous_rate", money(from[1], cur).doubleValue(), "current_rate", money(from[0], cur).doubleValue(),
				"discount_percentaje", String.valueOf(discount)));
	}

	/** Cheapest room's average nightly price (per bed or per room) in USD, and the same before the discount; null when nothing is free. */
	double[] fromPrice(JsonObject p, LocalDate[] stay, boolean free) {
		double[] best = null;
		for (JsonElement e : p.getAsJsonArray("rooms")) {
			JsonObject r = e.getAsJsonObject();
			if (free && available(p, r, stay) < increment(p, r))
				continue;
			double now = 0, before = 0;
			for (LocalDate n = stay[0]; n.isBefore(stay[1]); n = n.plusDays(1)) {
				now += night(p, r, n, true);
				before += night(p, r, n, false);
			}
			long nights = ChronoUnit.DAYS.between(stay[0], stay[1]);
			if (best == null || now / nights < best[0])
				best = new double[] { now / nights, before / nights };
		}
		return best;
	}

	/** USD price of one bed (dorm) or one room (private) for a night: weekend markup on Friday and Saturday nights, then the discount. */
	static double night(JsonObject p, JsonObject room, LocalDate night, boolean discounted) {
		double rate = room.get("rate").getAsDouble();
		if (night.getDayOfWeek() == DayOfWeek.FRIDAY || night.getDayOfWeek() == DayOfWeek.SATURDAY)
			rate *= 1 + p.get("weekend_markup").getAsDouble() / 100;
		return discounted ? rate * (1 - p.get("discount").getAsDouble() / 100) : rate;
	}

	static boolean isPrivate(JsonObject room) {
		return room.get("private").getAsBoolean();
	}

	/** Guests are added one at a time, except in hostel private rooms, which are sold whole. */
	static int increment(JsonObject p, JsonObject room) {
		return isPrivate(room) && str(p, "provider").equals("Hw") ? num(room, "beds") : 1;
	}

	/** Free beds (dorm) or rooms (private) on every night of the stay, after the bookings kept. */
	int available(JsonObject p, JsonObject room, LocalDate[] stay) {
		int used = 0;
		for (LocalDate n = stay[0]; n.isBefore(stay[1]); n = n.plusDays(1)) {
			int u = 0;
			for (JsonObject b : bookings)
				if (num(b, "property_id") == num(p, "id") && str(b, "status").equals("confirmed")
						&& !n.isBefore(LocalDate.parse(str(b, "date_start"))) && n.isBefore(LocalDate.parse(str(b, "date_end"))))
					for (JsonElement r : b.getAsJsonArray("rooms"))
						if (str(r, "rate_key").equals(str(room, "rate_key")))
							u += num(r, "taken");
			used = Math.max(used, u);
		}
		return num(room, "units") * (isPrivate(room) ? 1 : num(room, "beds")) - used;
	}

	/** Most guests one booking can put in this room: free beds, or free rooms times beds (one room at a hotel). */
	static int maxGuests(JsonObject p, JsonObject room, int available) {
		if (!isPrivate(room))
			return available;
		return (str(p, "provider").equals("Ean") ? Math.min(available, 1) : available) * num(room, "beds");
	}

	static JsonObject room(JsonObject p, String rateKey) {
		for (JsonElement r : p.getAsJsonArray("rooms"))
			if (str(r, "rate_key").equals(rateKey))
				return r.getAsJsonObject();
		return null;
	}

	/* Booking */

	JsonObject bookingInformation(Map<String, String> q) {
		JsonObject p = property(q);
		LocalDate[] stay = stay(q);
		String cur = currency(q);
		List<JsonElement> rooms = new ArrayList<>();
		for (JsonElement e : p.getAsJsonArray("rooms")) {
			JsonObject r = e.getAsJsonObject();
			int free = available(p, r, stay);
			if (free < increment(p, r))
				continue;
			List<JsonElement> nights = new ArrayList<>();
			double now = 0, before = 0;
			for (LocalDate n = stay[0]; n.isBefore(stay[1]); n = n.plusDays(1)) {
				now += night(p, r, n, true);
				before += night(p, r, n, false);
				nights.add(obj("date", n.toString(), "price", money(night(p, r, n, true), cur)));
			}
			boolean nonRefundable = r.has("non_refundable") && r.get("non_refundable").getAsBoolean();
			rooms.add(obj("rate_key", str(r, "rate_key"), "name", str(r, "name"), "description", str(r, "description"), "beds", num(r, "beds"),
				"private", isPrivate(r), "available", free, "max_guests", maxGuests(p, r, free), "guest_increment", String.valueOf(increment(p, r)),
				"non_refundable", nonRefundable, "cancellation_policy", nonRefundable ? "Non-refundable: this rate is charged in full when booked." : str(p, "cancellation_policy"),
				"price", obj("rate", money(now / nights.size(), cur).doubleValue(), "base_rate", money(before / nights.size(), cur).doubleValue(), "promo", now < before, "currency", cur),
				"nights", arr(nights)));
		}
		JsonObject s = session(q, p);
		return obj("provider", str(p, "provider"), "property_id", num(p, "id"), "currency", cur, "date_start", stay[0].toString(), "date_end", stay[1].toString(),
			"checkin_instructions", str(p, "checkin_instructions"), "session", sessionJson(s), "rooms", arr(rooms));
	}

	/** The session named by BSID (or session_id) if it is open for this property, else a new one. */
	JsonObject session(Map<String, String> q, JsonObject p) {
		JsonObject s = sessions.get(opt(q, "BSID"));
		if (s == null || num(s, "property_id") != num(p, "id")) {
			s = obj("bsid", "BS" + Long.toHexString(random.nextLong() & Long.MAX_VALUE).toUpperCase(Locale.ROOT),
				"session_id", Long.toHexString(random.nextLong() & Long.MAX_VALUE), "property_id", num(p, "id"));
			sessions.put(str(s, "bsid"), s);
		}
		return s;
	}

	static JsonObject sessionJson(JsonObject s) {
		return obj("bsid", str(s, "bsid"), "session_id", str(s, "session_id"));
	}

	JsonObject bookingRequest(Map<String, String> q) {
		JsonObject p = property(q);
		LocalDate[] stay = stay(q);
		String cur = currency(q);
		JsonObject s = session(q, p);
		int nights = (int) ChronoUnit.DAYS.between(stay[0], stay[1]);
		List<String> errors = new ArrayList<>(), warnings = new ArrayList<>();
		List<JsonElement> rooms = new ArrayList<>();
		BigDecimal[] perNight = new BigDecimal[nights];
		Arrays.fill(perNight, BigDecimal.ZERO.setScale(2));
		for (int j = 1; q.containsKey("room_preference" + j); j++) {
			JsonObject r = room(p, q.get("room_preference" + j));
			if (r == null) {
				errors.add("Unknown room " + q.get("room_preference" + j));
				continue;
			}
			int persons = Integer.parseInt(q.getOrDefault("persons" + j, "0")), free = available(p, r, stay);
			int inc = increment(p, r), taken = isPrivate(r) ? (persons + num(r, "beds") - 1) / num(r, "beds") : persons;
			if (persons <= 0 || persons % inc != 0)
				errors.add(str(r, "name") + ": book " + inc + " guest(s) at a time");
			else if (persons > maxGuests(p, r, free))
				errors.add(str(r, "name") + ": only " + maxGuests(p, r, free) + " guest(s) can be booked for these dates");
			else {
				if (r.has("non_refundable") && r.get("non_refundable").getAsBoolean())
					warnings.add(str(r, "name") + " is non-refundable");
				for (int i = 0; i < nights; i++)
					perNight[i] = perNight[i].add(money(night(p, r, stay[0].plusDays(i), true), cur).multiply(BigDecimal.valueOf(taken)));
				rooms.add(obj("rate_key", str(r, "rate_key"), "name", str(r, "name"), "persons", persons, "taken", taken));
			}
		}
		if (rooms.isEmpty() && errors.isEmpty())
			errors.add("Choose at least one room");
		if (str(p, "provider").equals("Ean") && rooms.size() > 1)
			errors.add("Only one room can be booked at a hotel per booking");
		JsonObject res = obj("provider", str(p, "provider"), "property_id", num(p, "id"), "currency", cur, "date_start", stay[0].toString(),
			"date_end", stay[1].toString(), "session", sessionJson(s), "warnings", strings(warnings));
		if (!errors.isEmpty()) {
			s.remove("request");
			res.add("errors", strings(errors));
			return res;
		}
		List<JsonElement> nightList = new ArrayList<>();
		BigDecimal subtotal = BigDecimal.ZERO.setScale(2);
		for (int i = 0; i < nights; i++) {
			nightList.add(obj("date", stay[0].plusDays(i).toString(), "price", perNight[i]));
			subtotal = subtotal.add(perNight[i]);
		}
		double taxPercent = p.get("tax_percent").getAsDouble();
		BigDecimal tax = subtotal.multiply(BigDecimal.valueOf(taxPercent / 100)).setScale(2, RoundingMode.HALF_UP), total = subtotal.add(tax);
		BigDecimal dueNow = total.multiply(BigDecimal.valueOf(p.get("deposit_percent").getAsDouble() / 100)).setScale(2, RoundingMode.HALF_UP);
		boolean hw = str(p, "provider").equals("Hw");
		List<JsonElement> detail = new ArrayList<>();
		if (tax.signum() > 0)
			detail.add(obj("type", (hw ? "City tax " : "Tax recovery charges and fees ") + (int) taxPercent + "%", "total", tax));
		res.add("payment", obj("nights", arr(nightList), "subtotal", subtotal, "taxes", obj("total", tax, "detail", arr(detail),
				"notes", hw ? (tax.signum() > 0 ? "City tax is included in the total." : "Local taxes, if any, are paid at the property.") : ""),
			"total", total, "due_now", dueNow, "due_on_arrival", total.subtract(dueNow)));
		res.addProperty("nights", nights);
		res.add("rooms", arr(rooms));
		s.add("request", res.deepCopy());
		return res;
	}

	JsonObject customerDetails(Map<String, String> q) {
		JsonObject s = sessions.get(opt(q, "BSID"));
		if (s == null)
			for (JsonObject o : sessions.values())
				if (!opt(q, "session_id").isEmpty() && str(o, "session_id").equals(q.get("session_id")))
					s = o;
		if (s == null || !s.has("request"))
			return obj("response", "ERROR", "errors", strings(List.of("Your booking session has expired; please choose your rooms again")));
		JsonObject req = s.getAsJsonObject("request"), p = properties.get(num(req, "property_id"));
		List<String> errors = new ArrayList<>();
		if (!opt(q, "provider").equals(str(req, "provider")) || !opt(q, "property_id").equals(str(req, "property_id")))
			errors.add("The booking session belongs to another property");
		for (String k : new String[] { "first_name", "last_name", "nationality", "gender", "CC_name" })
			if (opt(q, k).isEmpty())
				errors.add("Missing " + k);
		if (!EMAIL.matcher(opt(q, "email_address")).matches())
			errors.add("Invalid e-mail address");
		String card = opt(q, "CC_number").replaceAll("[ -]", "");
		if (!luhn(card))
			errors.add("Invalid card number");
		else if (card.equals(DECLINED_CARD))
			errors.add("The card was declined");
		else if (!opt(q, "CC_type").equalsIgnoreCase(new String[] { "", "", "", "American", "Visa", "Mastercard", "Discover", "", "", "" }[card.charAt(0) - '0']))
			errors.add("The card type does not match the card number");
		Matcher exp = EXPIRY.matcher(opt(q, "CC_expiry"));
		int month = exp.matches() ? Integer.parseInt(exp.group(1)) : 0;
		if (month < 1 || month > 12)
			errors.add("Invalid expiry date");
		else if (YearMonth.of(Integer.parseInt(exp.group(2)) % 100 + 2000, month).isBefore(YearMonth.now()))
			errors.add("The card has expired");
		if (!opt(q, "CC_CVV").matches(card.startsWith("3") ? "\\d{4}" : "\\d{3}"))
			errors.add("Invalid CVV");
		if (str(p, "provider").equals("Ean")) {
			for (String k : new String[] { "CC_billing_address", "CC_city", "CC_country_code", "CC_postal_code" })
				if (opt(q, k).isEmpty())
					errors.add("Missing " + k);
			if (List.of("US", "AU", "CA").contains(opt(q, "CC_country_code")) && opt(q, "CC_province_code").isEmpty())
				errors.add("Missing CC_province_code");
		}
		LocalDate[] stay = { LocalDate.parse(str(req, "date_start")), LocalDate.parse(str(req, "date_end")) };
		for (JsonElement r : req.getAsJsonArray("rooms"))
			if (available(p, room(p, str(r, "rate_key")), stay) < num(r, "taken"))
				errors.add(str(r, "name") + " is no longer available");
		if (!errors.isEmpty())
			return obj("response", "ERROR", "errors", strings(errors));
		int id = nextBooking++;
		boolean hw = str(p, "provider").equals("Hw");
		JsonObject b = obj("id", id, "status", "confirmed", "provider", str(p, "provider"), "property_id", num(p, "id"), "date_start", stay[0].toString(),
			"date_end", stay[1].toString(), "nights", num(req, "nights"), "currency", str(req, "currency"), "rooms", req.get("rooms"), "payment", req.get("payment"),
			"guest", obj("first_name", q.get("first_name"), "last_name", q.get("last_name"), "email_address", q.get("email_address"),
				"nationality", q.get("nationality"), "gender", q.get("gender")),
			"card", "**** " + card.substring(card.length() - 4), "user_token", opt(q, "user_token"), "device_id", opt(q, "device_id"),
			"confirmation_itinerary", "WH" + id + "-" + (1000 + random.nextInt(9000)), "confirmation_hotel", (hw ? "HW" : "EAN") + (100000 + random.nextInt(900000)),
			"created_at", Instant.now().toString(), "cancellation", obj("status", "", "message", str(p, "cancellation_policy")));
		bookings.add(0, b);
		sessions.remove(str(s, "bsid"));
		return obj("response", "OK", "booking_id", String.valueOf(id), "confirmation_itinerary", str(b, "confirmation_itinerary"),
			"confirmation_hotel", str(b, "confirmation_hotel"));
	}

	static boolean luhn(String number) {
		if (!number.matches("\\d{13,19}"))
			return false;
		int sum = 0;
		for (int i = 0; i < number.length(); i++) {
			int d = number.charAt(number.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
		}
		return sum % 10 == 0;
	}

	/* Bookings kept */

	boolean owns(JsonObject b, Map<String, String> q) {
		return !opt(q, "user_token").isEmpty() && opt(q, "user_token").equals(str(b, "user_token"))
			|| !opt(q, "device_id").isEmpty() && opt(q, "device_id").equals(str(b, "device_id"));
	}

	JsonArray myBookings(Map<String, String> q) {
		List<JsonElement> l = new ArrayList<>();
		for (JsonObject b : bookings)
			if (owns(b, q)) {
				JsonObject p = properties.get(num(b, "property_id")), c = cities.get(num(p, "city_id"));
				l.add(obj("id", str(b, "id"), "status", str(b, "status"), "dates", dates(b), "property", obj("property_id", num(p, "id"),
					"property_name", str(p, "name"), "property_location", str(c, "name") + ", " + str(countries.get(num(c, "country_id")), "name"),
					"property_provider", str(p, "provider"))));
			}
		return arr(l);
	}

	static JsonObject dates(JsonObject b) {
		return obj("arrival", str(b, "date_start"), "departure", str(b, "date_end"), "nights", str(b, "nights"));
	}

	JsonObject booking(int id) {
		JsonObject b = find(bookings, "id", String.valueOf(id));
		if (b == null)
			throw new Fail(404, "No booking " + id);
		return b;
	}

	JsonObject bookingDetail(int id, String base) {
		JsonObject b = booking(id), pay = b.getAsJsonObject("payment");
		JsonObject p = propertyJson(properties.get(num(b, "property_id")), str(b, "currency"), LocalDate.parse(str(b, "date_start")),
			LocalDate.parse(str(b, "date_end")), base);
		return obj("id", id, "status", str(b, "status"), "confirmation_itinerary", str(b, "confirmation_itinerary"), "confirmation_hotel",
			str(b, "confirmation_hotel"), "dates", dates(b), "bill", obj("currency", str(b, "currency"), "total", pay.get("total"), "due_now",
				pay.get("due_now"), "amount_due", pay.get("due_on_arrival")),
			"rooms", b.get("rooms").deepCopy(), "guest", b.get("guest").deepCopy(), "property", p, "cancellation", b.get("cancellation").deepCopy());
	}

	/** Cancels once; a second request answers that the booking was already cancelled. */
	JsonObject cancel(Map<String, String> q) {
		JsonObject b = booking(Integer.parseInt(need(q, "booking_id")));
		if (!owns(b, q) && !(str(b, "user_token").isEmpty() && str(b, "device_id").isEmpty()))
			throw new Fail(403, "This booking belongs to another user");
		if (str(b, "status").equals("cancelled"))
			return obj("status", "Cancelled", "message", "Booking " + num(b, "id") + " was already cancelled");
		b.addProperty("status", "cancelled");
		b.add("cancellation", obj("status", "Cancelled", "message", "Cancelled on " + LocalDate.now()));
		return obj("status", "Cancelled", "message", "Booking " + num(b, "id") + " has been cancelled");
	}

	/* Reviews and users */

	JsonArray reviews(Map<String, String> q, String base) {
		property(q);
		List<JsonElement> l = new ArrayList<>();
		for (JsonObject r : reviews)
			if (str(r, "property_id").equals(q.get("property_id")))
				l.add(reviewJson(r, base));
		l.sort(Comparator.comparing((JsonElement r) -> str(r, "created_at")).reversed());
		return arr(l);
	}

	JsonObject reviewJson(JsonObject r, String base) {
		JsonObject u = find(users, "id", str(r, "user_id")), p = properties.get(num(r, "property_id"));
		return obj("id", num(r, "id"), "property_id", num(p, "id"), "provider", str(p, "provider"), "rating", str(r, "rating"), "description",
			str(r, "description"), "comment", str(r, "comment"), "created_at", str(r, "created_at"), "user", obj("name", str(u, "name"),
				"profile_picture", base + str(u, "profile_picture")));
	}

	JsonObject writeReview(Map<String, String> q, String base) {
		JsonObject p = property(q), u = find(users, "id", need(q, "user_token"));
		if (u == null)
			throw new Fail(422, "Unknown user token");
		int rating = Integer.parseInt(need(q, "rating"));
		if (rating < 1 || rating > 5)
			throw new Fail(422, "Rating must be 1 to 5");
		JsonObject r = obj("id", reviews.size() + 1, "property_id", num(p, "id"), "user_id", str(u, "id"), "rating", rating, "description",
			need(q, "description"), "comment", opt(q, "comment"), "created_at", Instant.now().toString().replaceAll("\\.\\d+Z", "Z"));
		reviews.add(r);
		return reviewJson(r, base);
	}

	/** The user signed in with (provider, token), created on first sight. */
	JsonObject user(String provider, String token) {
		for (JsonObject u : users)
			if (str(u, "provider").equals(provider) && str(u, "token").equals(token))
				return u;
		int n = users.size() + 1;
		JsonObject u = obj("id", "ut_" + Long.toHexString(random.nextLong() & Long.MAX_VALUE), "uid", String.valueOf(100000 + n), "name",
			"Traveller " + n, "provider", provider, "token", token, "profile_picture", "avatar_grey.png");
		users.add(u);
		return u;
	}

	static JsonObject userJson(JsonObject u, String base) {
		return obj("id", str(u, "id"), "name", str(u, "name"), "profile_picture", base + str(u, "profile_picture"));
	}

	JsonObject newsletter(Map<String, String> q, boolean subscribe) {
		JsonObject u = find(users, "id", need(q, "user_token"));
		if (u == null)
			throw new Fail(404, "Unknown user token");
		u.addProperty("newsletter", subscribe);
		return obj("subscribed", subscribe);
	}

	/* Things the app reports */

	JsonObject feedback(Map<String, String> q) {
		if (!EMAIL.matcher(opt(q, "email_address")).matches())
			throw new Fail(422, "Invalid e-mail address");
		feedback.add(Map.of("message", need(q, "message"), "email_address", q.get("email_address"), "version", opt(q, "version")));
		return obj("id", feedback.size(), "message", q.get("message"), "email_address", q.get("email_address"), "status", "received");
	}

	JsonObject downloadSource(Map<String, String> q) {
		downloadSources.add(Map.of("referral", need(q, "referral"), "platform", opt(q, "platform"), "app_version", opt(q, "app_version")));
		return obj("id", downloadSources.size(), "referral", q.get("referral"), "status", "received");
	}

	JsonObject deviceToken(Map<String, String> q) {
		String token = need(q, "token");
		deviceTokens.removeIf(t -> t.get("token").equals(token));
		deviceTokens.add(Map.of("token", token, "platform", opt(q, "platform"), "user_id", opt(q, "user_id")));
		return obj("registered", true);
	}

	/** True when version is below minimum, comparing dotted numbers ("1.9" < "1.10"). */
	static boolean older(String version, String minimum) {
		String[] a = version.split("\\D+"), b = minimum.split("\\D+");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0, y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x < y;
		}
		return false;
	}

	/* Small helpers */

	static LocalDate[] stay(Map<String, String> q) {
		try {
			LocalDate start = LocalDate.parse(need(q, "date_start")), end = LocalDate.parse(need(q, "date_end"));
			if (!end.isAfter(start) || end.isAfter(start.plusDays(30)))
				throw new Fail(400, "date_end must be 1 to 30 days after date_start");
			return new LocalDate[] { start, end };
		} catch (DateTimeParseException e) {
			throw new Fail(400, "Dates must be yyyy-MM-dd");
		}
	}

	static String currency(Map<String, String> q) {
		String c = opt(q, "currency").isEmpty() ? opt(q, "settle_currency") : opt(q, "currency");
		c = c.isEmpty() ? "USD" : c.toUpperCase(Locale.ROOT);
		if (!RATES.containsKey(c))
			throw new Fail(400, "Unknown currency " + c);
		return c;
	}

	static BigDecimal money(double usd, String currency) {
		return BigDecimal.valueOf(usd * RATES.get(currency)).setScale(2, RoundingMode.HALF_UP);
	}

	/** A query or form value, "" when absent or "null" (how the app sends a missing preference). */
	static String opt(Map<String, String> q, String key) {
		String v = q.getOrDefault(key, "").trim();
		return v.equals("null") ? "" : v;
	}

	static String need(Map<String, String> q, String key) {
		String v = opt(q, key);
		if (v.isEmpty())
			throw new Fail(400, "Missing " + key);
		return v;
	}

	static JsonObject find(List<JsonObject> list, String key, String value) {
		for (JsonObject o : list)
			if (str(o, key).equals(value))
				return o;
		return null;
	}

	static String str(JsonElement o, String key) {
		JsonElement e = o.getAsJsonObject().get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static int num(JsonElement o, String key) {
		return o.getAsJsonObject().get(key).getAsInt();
	}

	static JsonObject errors(String message) {
		return obj("errors", strings(List.of(message)));
	}

	static JsonArray strings(List<String> l) {
		JsonArray a = new JsonArray();
		l.forEach(a::add);
		return a;
	}

	static JsonArray arr(List<? extends JsonElement> l) {
		JsonArray a = new JsonArray();
		l.forEach(a::add);
		return a;
	}

	/** A JSON object from key, value pairs (strings, numbers, booleans or JSON); amounts (BigDecimal) go as decimal text. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof JsonElement)
				o.add((String) kv[i], (JsonElement) v);
			else if (v instanceof BigDecimal)
				o.addProperty((String) kv[i], ((BigDecimal) v).toPlainString());
			else if (v instanceof Number)
				o.addProperty((String) kv[i], (Number) v);
			else if (v instanceof Boolean)
				o.addProperty((String) kv[i], (Boolean) v);
			else if (v != null)
				o.addProperty((String) kv[i], v.toString());
		}
		return o;
	}
}
