// Stand-in for the app's backend, which cannot be had: a small working server on the JDK's
// HttpServer. Data is kept in memory, seeded from stubs/server/seed.json; password-reset codes go
// to the log in place of an SMS gateway. Start: BackendServer PORT (README: "Backend").
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class BackendServer {
    private static final Path HOME = Paths.get("stubs", "server");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Where the server's log lines go; the reset codes are among them. */
    public volatile Consumer<String> log = System.out::println;

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final JsonArray categories;
    private final List<JsonObject> users = new ArrayList<>();
    private final List<JsonObject> businesses = new ArrayList<>();
    private final List<JsonObject> promos = new ArrayList<>();
    private final List<JsonObject> ratings = new ArrayList<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final Map<String, Integer> clicks = new HashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> resetCodes = new HashMap<>();

    public BackendServer(int port) throws IOException {
        JsonObject seed = JsonParser.parseString(Files.readString(HOME.resolve("seed.json"))).getAsJsonObject();
        categories = seed.getAsJsonArray("categories");
        seed.getAsJsonArray("users").forEach(u -> users.add(u.getAsJsonObject()));
        seed.getAsJsonArray("businesses").forEach(b -> businesses.add(b.getAsJsonObject()));
        seed.getAsJsonArray("promos").forEach(p -> promos.add(p.getAsJsonObject()));
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        server.start();
        server.log.accept("Backend listening on http://localhost:" + server.port() + "/");
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            log.accept(method + " " + path);
            if (path.startsWith("/photos/")) {
                Path file = HOME.resolve("photos").resolve(Paths.get(path.substring(8)).getFileName());
                if (!Files.isRegularFile(file)) {
                    send(exchange, 404, basic(false, "No such photo"));
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                byte[] bytes = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = decode(body);
            Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
            switch (method + " " + path) {
                case "POST /auth/login": send(exchange, 200, login(form)); return;
                case "POST /auth/register": send(exchange, 200, register(form)); return;
                case "POST /auth/forgot-password": send(exchange, 200, forgotPassword(form)); return;
                case "POST /auth/change-password": send(exchange, 200, changePassword(form)); return;
                default: break;
            }
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String token = header == null ? null : header.substring(header.indexOf(' ') + 1);
            JsonObject user = token == null ? null : user("uuid", tokens.get(token));
            if (user == null) {
                send(exchange, 401, basic(false, "Unauthenticated"));
                return;
            }
            String[] parts = path.split("/");
            switch (method + " " + path) {
                case "POST /auth/logout":
                    tokens.remove(token);
                    send(exchange, 200, basic(true, "Logged out"));
                    return;
                case "GET /profile": send(exchange, 200, profile(user)); return;
                case "GET /categories": send(exchange, 200, categories(exchange)); return;
                case "POST /promos/click": click(exchange, form); return;
                case "GET /businesses": send(exchange, 200, list(exchange, query, b -> query.get("type") != null && query.get("type").equals(b.get("type").getAsString()))); return;
                case "GET /search": send(exchange, 200, list(exchange, query, b -> matches(b, query.getOrDefault("term", "")))); return;
                case "GET /suggestion": suggestion(exchange, query); return;
                case "POST /businesses/new": send(exchange, 200, newBusiness(user, body)); return;
                case "GET /businesses/mine": send(exchange, 200, mine(user)); return;
                default: break;
            }
            if (method.equals("POST") && parts.length == 4 && parts[1].equals("businesses")) {
                JsonObject business = business(parts[2]);
                if (business == null) {
                    send(exchange, 404, basic(false, "No such business"));
                } else if (parts[3].equals("rate")) {
                    send(exchange, 200, rate(user, business, form));
                } else if (parts[3].equals("report")) {
                    send(exchange, 200, report(user, business, form));
                } else {
                    send(exchange, 404, basic(false, "Not found"));
                }
                return;
            }
            send(exchange, 404, basic(false, "Not found"));
        } catch (RuntimeException e) {
            log.accept("Error: " + e);
            send(exchange, 500, basic(false, "Server error"));
        }
    }

    private JsonObject login(Map<String, String> form) {
        JsonObject user = user("email", form.get("email"));
        if (user == null || !user.get("password").getAsString().equals(form.get("password"))) {
            JsonObject response = basic(false, "Login failed");
            response.add("errors", strings(List.of("Wrong email or password")));
            return response;
        }
        return signedIn(user, "Welcome back, " + user.get("name").getAsString());
    }

    private JsonObject register(Map<String, String> form) {
        List<String> errors = new ArrayList<>();
        for (String field : List.of("name", "email", "password", "phone")) {
            if (form.getOrDefault(field, "").isBlank()) {
                errors.add("The " + field + " field is required.");
            }
        }
        if (errors.isEmpty() && user("email", form.get("email")) != null) {
            errors.add("The email has already been taken.");
        }
        if (errors.isEmpty() && user("phone", phone(form.get("phone"))) != null) {
            errors.add("The phone has already been taken.");
        }
        if (!errors.isEmpty()) {
            JsonObject response = basic(false, "Registration failed");
            response.add("errors", strings(errors));
            return response;
        }
        JsonObject user = new JsonObject();
        user.addProperty("uuid", UUID.randomUUID().toString());
        user.addProperty("name", form.get("name"));
        user.addProperty("email", form.get("email"));
        user.addProperty("phone", phone(form.get("phone")));
        user.addProperty("password", form.get("password"));
        users.add(user);
        return signedIn(user, "Account created");
    }

    private JsonObject signedIn(JsonObject user, String message) {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        StringBuilder value = new StringBuilder();
        for (byte b : bytes) {
            value.append(String.format("%02x", b));
        }
        tokens.put(value.toString(), user.get("uuid").getAsString());
        JsonObject token = new JsonObject();
        token.addProperty("type", "Bearer");
        token.addProperty("token", value.toString());
        JsonObject response = basic(true, message);
        response.add("token", token);
        response.add("errors", new JsonArray());
        return response;
    }

    private JsonObject forgotPassword(Map<String, String> form) {
        JsonObject user = user("phone", phone(form.get("address")));
        if (user == null) {
            return basic(false, "No account uses that phone number");
        }
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        resetCodes.put(user.get("uuid").getAsString(), code);
        log.accept("SMS to " + user.get("phone").getAsString() + ": your reset code is " + code);
        JsonObject response = basic(true, "A reset code was sent to your phone");
        response.addProperty("user", user.get("uuid").getAsString());
        return response;
    }

    private JsonObject changePassword(Map<String, String> form) {
        String uuid = form.getOrDefault("user", "");
        String code = resetCodes.get(uuid);
        if (code == null || !code.equals(form.get("otp"))) {
            return basic(false, "Invalid or expired code");
        }
        String password = form.getOrDefault("password", "");
        if (password.isEmpty() || !password.equals(form.get("password_confirmation"))) {
            return basic(false, "Passwords do not match");
        }
        user("uuid", uuid).addProperty("password", password);
        resetCodes.remove(uuid);
        return basic(true, "Password changed, log in with your new password");
    }

    private JsonObject profile(JsonObject user) {
        JsonObject profile = user.deepCopy();
        profile.remove("password");
        return profile;
    }

    private JsonObject categories(HttpExchange exchange) {
        JsonObject response = new JsonObject();
        response.add("categories", categories);
        response.add("promo", promos(exchange, p -> true));
        return response;
    }

    private void click(HttpExchange exchange, Map<String, String> form) throws IOException {
        String promo = form.getOrDefault("promoUUID", "");
        if (promos.stream().noneMatch(p -> p.get("promoUUID").getAsString().equals(promo))) {
            send(exchange, 404, basic(false, "No such advert"));
            return;
        }
        clicks.merge(promo, 1, Integer::sum);
        log.accept("Advert " + promo + " clicked " + clicks.get(promo) + " times");
        send(exchange, 200, basic(true, "Click logged"));
    }

    private JsonObject list(HttpExchange exchange, Map<String, String> query, java.util.function.Predicate<JsonObject> filter) {
        List<JsonObject> found = approved().stream().filter(filter).map(b -> located(b, query)).collect(Collectors.toList());
        if (query.get("latitude") != null) {
            found.sort(Comparator.comparingDouble(b -> b.get("distance").getAsDouble()));
        }
        JsonObject response = new JsonObject();
        response.add("data", gson.toJsonTree(found));
        response.add("promo", promos(exchange, p -> found.stream().anyMatch(b -> b.get("uuid").equals(p.get("business")))));
        return response;
    }

    private void suggestion(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (query.get("latitude") == null || query.get("longitude") == null) {
            send(exchange, 422, basic(false, "A point is required"));
            return;
        }
        JsonObject nearest = approved().stream().map(b -> located(b, query))
                .min(Comparator.comparingDouble(b -> b.get("distance").getAsDouble())).orElse(null);
        if (nearest == null) {
            send(exchange, 404, basic(false, "No business found"));
        } else {
            send(exchange, 200, nearest);
        }
    }

    private JsonObject newBusiness(JsonObject user, String body) {
        JsonObject business = JsonParser.parseString(body).getAsJsonObject();
        for (String field : List.of("name", "type", "latitude", "longitude")) {
            if (!business.has(field) || business.get(field).isJsonNull()) {
                return basic(false, "The " + field + " field is required.");
            }
        }
        business.remove("modes_of_payment");
        business.addProperty("uuid", UUID.randomUUID().toString());
        business.addProperty("approved", 0);
        business.addProperty("owner", user.get("uuid").getAsString());
        businesses.add(business);
        return basic(true, "Your business was submitted and awaits approval");
    }

    private JsonObject mine(JsonObject user) {
        JsonObject response = basic(true, "Your businesses");
        response.add("data", gson.toJsonTree(businesses.stream()
                .filter(b -> b.has("owner") && b.get("owner").equals(user.get("uuid")))
                .map(this::withoutOwner).collect(Collectors.toList())));
        return response;
    }

    private JsonObject rate(JsonObject user, JsonObject business, Map<String, String> form) {
        float stars;
        try {
            stars = Float.parseFloat(form.getOrDefault("rating", ""));
        } catch (NumberFormatException e) {
            return basic(false, "A rating is required");
        }
        if (stars < 0 || stars > 5) {
            return basic(false, "A rating is from 0 to 5 stars");
        }
        JsonObject rating = new JsonObject();
        rating.addProperty("business", business.get("uuid").getAsString());
        rating.addProperty("user", user.get("uuid").getAsString());
        rating.addProperty("rating", stars);
        rating.addProperty("description", form.getOrDefault("description", ""));
        ratings.add(rating);
        business.addProperty("rating", ratings.stream().filter(r -> r.get("business").equals(business.get("uuid")))
                .mapToDouble(r -> r.get("rating").getAsDouble()).average().orElse(0));
        return basic(true, "Thank you for rating " + business.get("name").getAsString());
    }

    private JsonObject report(JsonObject user, JsonObject business, Map<String, String> form) {
        String reason = form.getOrDefault("reason", "");
        if (reason.isBlank()) {
            return basic(false, "A reason is required");
        }
        JsonObject report = new JsonObject();
        report.addProperty("business", business.get("uuid").getAsString());
        report.addProperty("user", user.get("uuid").getAsString());
        report.addProperty("reason", reason);
        reports.add(report);
        log.accept("Report on " + business.get("name").getAsString() + ": " + reason);
        return basic(true, business.get("name").getAsString() + " was reported, thank you");
    }

    private List<JsonObject> approved() {
        return businesses.stream().filter(b -> b.get("approved").getAsInt() == 1).collect(Collectors.toList());
    }

    private static boolean matches(JsonObject business, String term) {
        String needle = term.toLowerCase(Locale.ROOT).trim();
        return !needle.isEmpty() && List.of("name", "services", "contact", "location", "town", "county").stream()
                .anyMatch(f -> business.has(f) && business.get(f).getAsString().toLowerCase(Locale.ROOT).contains(needle));
    }

    /** The business as a Facility, with its distance in km from the query's point when one is given. */
    private JsonObject located(JsonObject business, Map<String, String> query) {
        JsonObject facility = withoutOwner(business);
        if (query.get("latitude") != null && query.get("longitude") != null) {
            facility.addProperty("distance", distance(Double.parseDouble(query.get("latitude")), Double.parseDouble(query.get("longitude")),
                    business.get("latitude").getAsDouble(), business.get("longitude").getAsDouble()));
        }
        return facility;
    }

    private JsonObject withoutOwner(JsonObject business) {
        JsonObject copy = business.deepCopy();
        copy.remove("owner");
        return copy;
    }

    /** Great-circle distance in km (haversine, Earth radius 6371 km). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Adverts as Facilities: their business's fields with the advert's own, the photo served here. */
    private JsonArray promos(HttpExchange exchange, java.util.function.Predicate<JsonObject> filter) {
        JsonArray list = new JsonArray();
        String host = exchange.getRequestHeaders().getFirst("Host");
        for (JsonObject promo : promos) {
            JsonObject business = business(promo.get("business").getAsString());
            if (business == null || !filter.test(promo)) {
                continue;
            }
            JsonObject facility = withoutOwner(business);
            facility.addProperty("promoUUID", promo.get("promoUUID").getAsString());
            facility.addProperty("title", promo.get("title").getAsString());
            facility.addProperty("business", business.get("name").getAsString());
            facility.addProperty("promo_type", promo.get("promo_type").getAsInt());
            facility.addProperty("photo_url", "http://" + host + "/photos/" + promo.get("photo").getAsString());
            facility.addProperty("isPromo", true);
            list.add(facility);
        }
        return list;
    }

    private JsonObject business(String uuid) {
        return businesses.stream().filter(b -> b.get("uuid").getAsString().equals(uuid)).findFirst().orElse(null);
    }

    private JsonObject user(String field, String value) {
        return value == null ? null : users.stream()
                .filter(u -> u.get(field).getAsString().equalsIgnoreCase(value)).findFirst().orElse(null);
    }

    /** Kenyan numbers as 254 and nine digits: "0712345678", "+254712345678" and "254712345678" agree. */
    private static String phone(String number) {
        String digits = number == null ? "" : number.replaceAll("\\D", "");
        return digits.startsWith("0") ? "254" + digits.substring(1) : digits;
    }

    private static JsonObject basic(boolean status, String message) {
        JsonObject response = new JsonObject();
        response.addProperty("status", status);
        response.addProperty("message", message);
        return response;
    }

    private static JsonArray strings(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private static Map<String, String> decode(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty() || encoded.startsWith("{")) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private void send(HttpExchange exchange, int code, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
