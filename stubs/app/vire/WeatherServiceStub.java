/*
 * Stand-in for the outside weather web service that WeatherManager calls: it replaces the host in
 * WeatherManager's base URL (point the WEATHER_BASE_URL preference at baseUrl()). A small HTTP
 * server on 127.0.0.1 that answers the three paths WeatherManager requests, in the JSON shapes
 * WeatherManager and WeatherParser read, each answer computed from the query against the cities
 * of a data file (by default stubs/app/vire/weather-cities.json, relative to the project root):
 *   locations/v1/cities/geoposition/search.json?q=LAT, LON  the city nearest to that position
 *   locations/v1/cities/autocomplete.json?q=TEXT           the cities whose name starts with TEXT
 *   currentconditions/v1/KEY.json                          that city's current conditions
 * Anything else, or an unknown key, is 404; a malformed query is 400. apikey and language are
 * accepted and ignored.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *            -Dexec.mainClass=app.vire.WeatherServiceStub [-Dexec.args="PORT [DATA_FILE]"]
 * It prints the base URL (port 0 or none: a free port) and serves until stopped.
 */
package app.vire;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherServiceStub {
    public static final String DEFAULT_DATA = "stubs/app/vire/weather-cities.json";
    private static final Pattern CONDITIONS = Pattern.compile("/currentconditions/v1/([^/]+)\\.json");

    private final JSONArray cities;
    private HttpServer server;

    public WeatherServiceStub(String dataFile) throws IOException, JSONException {
        cities = new JSONArray(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    }

    /** Starts on 127.0.0.1 at the given port (0: any free port) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return baseUrl();
    }

    /** The base URL WeatherManager appends its paths to, ending in '/'. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object answer;
        try {
            answer = answer(path, query(exchange.getRequestURI().getRawQuery()));
            if (answer == null) {
                status = 404;
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = null;
        }
        if (answer == null) {
            answer = "{\"Code\":\"" + status + "\",\"Message\":\"" + (status == 404 ? "Not found" : "Invalid request")
                    + "\",\"Reference\":" + JSONObject.quote(path) + "}";
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(String path, Map<String, String> query) throws JSONException {
        if (path.equals("/locations/v1/cities/autocomplete.json")) {
            String text = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
            JSONArray matches = new JSONArray();
            for (int i = 0; i < cities.length() && !text.isEmpty(); i++) {
                JSONObject city = cities.getJSONObject(i);
                if (city.getString("name").toLowerCase(Locale.ROOT).startsWith(text)) {
                    matches.put(location(city));
                }
            }
            return matches;
        }
        if (path.equals("/locations/v1/cities/geoposition/search.json")) {
            String[] position = query.get("q").split(",");
            double lat = Math.toRadians(Double.parseDouble(position[0].trim()));
            double lon = Math.toRadians(Double.parseDouble(position[1].trim()));
            JSONObject nearest = null;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                double cityLat = Math.toRadians(city.getDouble("lat"));
                double cityLon = Math.toRadians(city.getDouble("lon"));
                // Central angle between the two points (spherical law of cosines).
                double angle = Math.acos(Math.min(1, Math.sin(lat) * Math.sin(cityLat)
                        + Math.cos(lat) * Math.cos(cityLat) * Math.cos(lon - cityLon)));
                if (angle < best) {
                    best = angle;
                    nearest = city;
                }
            }
            // The nearest city in the data file is returned however far away it lies; only an
            // empty file gives null here, which handle turns into a 404.
            return nearest == null ? null : location(nearest).put("GeoPosition", new JSONObject()
                    .put("Latitude", nearest.getDouble("lat")).put("Longitude", nearest.getDouble("lon")));
        }
        Matcher matcher = CONDITIONS.matcher(path);
        if (matcher.matches()) {
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                if (city.getString("key").equals(matcher.group(1))) {
                    return new JSONArray().put(conditions(city));
                }
            }
        }
        return null;
    }

    private static JSONObject location(JSONObject city) throws JSONException {
        return new JSONObject().put("Version", 1).put("Key", city.getString("key")).put("Type", "City")
                .put("LocalizedName", city.getString("name"))
                .put("Country", new JSONObject().put("ID", city.getString("countryId"))
                        .put("LocalizedName", city.getString("country")))
                .put("AdministrativeArea", new JSONObject().put("ID", city.getString("adminId"))
                        .put("LocalizedName", city.getString("adminArea")));
    }

    private static JSONObject conditions(JSONObject city) throws JSONException {
        // EpochTime is the moment of this request, not the time of an observation as in the real
        // service's answer.
        long now = System.currentTimeMillis() / 1000L;
        // Local solar hour from UTC and longitude: day from 6 to 18.
        double hour = ((now % 86400L) / 3600.0 + city.getDouble("lon") / 15.0 + 24.0) % 24.0;
        // Every request returns the data file's fixed tempC, text and icon instead of live
        // readings; Fahrenheit is derived and rounded to one decimal, so 21.5 °C gives 38.7 + 32 =
        // 70.7 °F.
        double celsius = city.getDouble("tempC");
        double fahrenheit = Math.round((celsius * 9.0 / 5.0 + 32.0) * 10.0) / 10.0;
        return new JSONObject().put("EpochTime", now)
                .put("WeatherText", city.getString("text")).put("WeatherIcon", city.getInt("icon"))
                .put("IsDayTime", hour >= 6.0 && hour < 18.0)
                .put("Temperature", new JSONObject()
                        .put("Metric", new JSONObject().put("Value", celsius).put("Unit", "C").put("UnitType", 17))
                        .put("Imperial", new JSONObject().put("Value", fahrenheit).put("Unit", "F").put("UnitType", 18)))
                .put("MobileLink", city.getString("link")).put("Link", city.getString("link"));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    public static void main(String[] args) throws Exception {
        WeatherServiceStub stub = new WeatherServiceStub(args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println(stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
        Thread.currentThread().join();
    }
}
