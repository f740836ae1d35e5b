/*
 * Stand-in server: the loads area's paths (see StandInServer). Each signed-in driver's loads, truck,
 * pay items, todos and hours-of-service clocks come from the "loads" seed section, keyed by the
 * driver's username; weather comes from its "weather" list, matched to each requested stop.
 *   GET  /loads                      {"loadList": [...]} for Accept version 4 (or plain JSON)
 *   GET  /truck                      the truck object
 *   GET  /payroll                    {"paychecks": [...]}
 *   GET  /todos                      {"todos": [...]}
 *   POST /weather                    [{"zip", "lat"?, "lng"?}...] -> {"weather": [...]} in request order
 *   GET  /scripts/route_analysis.js  the route-analysis script that loads name, with the "navigation"
 *                                    seed section's banned areas
 *   GET  /driver_status              driving state and hours-of-service clocks at the request time
 *   GET  /hos?token=                 the HOS provider's page (stand-in): the driver's clocks
 */
package com.tordevio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LoadsRoutes {
    /** The loads service version this stand-in speaks (IConfig.getLoadServiceVersion()). */
    static final String LOAD_SERVICE_VERSION = "4";
    static final String LOADS_MEDIA_TYPE = "application/vnd.com.tordevio.loads+json";
    /** The date format LoadManager, TodoManager and WeatherManager parse. */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSZ";
    static final String SCRIPT_PATH = "/scripts/route_analysis.js";

    /** When the stand-in started: the hours-of-service clocks of a driving driver run from here. */
    private static final long STARTED_AT = System.currentTimeMillis();

    static void install(StandInServer server) {
        server.route("GET", "/loads", r -> {
            JsonObject driver = driver(server, r);
            if (driver == null) {
                return StandInServer.Response.status(401);
            }
            String accept = r.header("Accept");
            Matcher version = Pattern.compile("version=\"?(\\w+)").matcher(accept == null ? "" : accept);
            boolean versioned = version.find();
            if (versioned && !LOAD_SERVICE_VERSION.equals(version.group(1))) {
                return StandInServer.Response.status(406);
            }
            JsonArray loads = array(driver, "loads").deepCopy();
            for (JsonElement load : loads) {
                // Script paths are served here, so they become absolute URLs on this server.
                JsonObject l = load.getAsJsonObject();
                if (l.has("routeAnalysisJavascriptUrl") && l.get("routeAnalysisJavascriptUrl").getAsString().startsWith("/")) {
                    l.addProperty("routeAnalysisJavascriptUrl", baseUrl(r) + l.get("routeAnalysisJavascriptUrl").getAsString());
                }
            }
            JsonObject body = new JsonObject();
            body.add("loadList", loads);
            String type = versioned ? LOADS_MEDIA_TYPE + "; version=" + LOAD_SERVICE_VERSION : "application/json";
            return new StandInServer.Response(200, type, body.toString().getBytes(StandardCharsets.UTF_8));
        });

        server.route("GET", "/truck", r -> {
            JsonObject driver = driver(server, r);
            if (driver == null) {
                return StandInServer.Response.status(401);
            }
            return driver.has("truck") ? StandInServer.Response.json(driver.get("truck")) : StandInServer.Response.status(404);
        });

        server.route("GET", "/payroll", r -> {
            JsonObject driver = driver(server, r);
            if (driver == null) {
                return StandInServer.Response.status(401);
            }
            JsonObject body = new JsonObject();
            body.add("paychecks", array(driver, "paychecks"));
            return StandInServer.Response.json(body);
        });

        server.route("GET", "/todos", r -> {
            JsonObject driver = driver(server, r);
            if (driver == null) {
                return StandInServer.Response.status(401);
            }
            JsonObject body = new JsonObject();
            body.add("todos", array(driver, "todos"));
            return StandInServer.Response.json(body);
        });

        server.route("POST", "/weather", r -> {
            if (driver(server, r) == null) {
                return StandInServer.Response.status(401);
            }
            JsonArray weather = new JsonArray();
            String now = format(new Date());
            for (JsonElement request : r.json().getAsJsonArray()) {
                JsonObject found = findWeather(array(server.seed("loads"), "weather"), request.getAsJsonObject());
                JsonObject answer = found == null ? new JsonObject() : found.deepCopy();
                answer.remove("zip");
                answer.remove("lat");
                answer.remove("lng");
                if (found != null) {
                    answer.addProperty("updatedAt", now);
                }
                weather.add(answer);
            }
            JsonObject body = new JsonObject();
            body.add("weather", weather);
            return StandInServer.Response.json(body);
        });

        server.route("GET", SCRIPT_PATH, r -> {
            try (InputStream in = LoadsRoutes.class.getResourceAsStream("/route_analysis.js")) {
                // The script carries the seed's banned areas.
                JsonElement areas = server.seed("navigation").get("bannedAreas");
                String script = new String(StandInServer.readAll(in), StandardCharsets.UTF_8)
                        .replace("/*BANNED_AREAS*/[]", areas == null ? "[]" : areas.toString());
                return new StandInServer.Response(200, "application/javascript", script.getBytes(StandardCharsets.UTF_8));
            }
        });

        server.route("GET", "/driver_status", r -> {
            JsonObject driver = driver(server, r);
            if (driver == null) {
                return StandInServer.Response.status(401);
            }
            JsonObject status = driverStatus(server.seed("loads"), driver,
                    !"false".equals(r.query.get("hours_of_service")), System.currentTimeMillis());
            // Seeded HOS page paths point at this server; the one with credentials carries the token.
            for (String key : new String[] {"hours_of_service_url", "hours_of_service_no_credentials_url"}) {
                if (status.has(key) && status.get(key).getAsString().startsWith("/")) {
                    status.addProperty(key, baseUrl(r) + status.get(key).getAsString()
                            + (key.contains("no_credentials") ? "" : "?token=" + AuthRoutes.token(r)));
                }
            }
            return StandInServer.Response.json(status);
        });

        // Stand-in for the HOS provider's web app that HOSActivity shows: the time left on each of
        // the driver's clocks, reported to the app through its bridge; hosLogout() signs out.
        server.route("GET", "/hos", r -> {
            JsonObject account = AuthRoutes.account(server, r.query.get("token"));
            JsonObject drivers = server.seed("loads").getAsJsonObject("drivers");
            StringBuilder html = new StringBuilder("<html><body><h3>Hours of service</h3>");
            if (account == null || !drivers.has(account.get("username").getAsString())) {
                html.append("<p>Signed out.</p>");
            } else {
                long now = System.currentTimeMillis();
                JsonArray clocks = driverStatus(server.seed("loads"), drivers.getAsJsonObject(
                        account.get("username").getAsString()), true, now).getAsJsonArray("hoursOfService");
                for (JsonElement c : clocks) {
                    JsonObject clock = c.getAsJsonObject();
                    long left = Math.max(0L, java.time.Instant.parse(clock.get("value").getAsString()).toEpochMilli() - now) / 60000L;
                    html.append("<p>").append(clock.get("label").getAsString()).append(": ")
                            .append(left / 60).append("h ").append(left % 60).append("m</p>");
                }
                html.append("<p id=\"spinner\" style=\"display:none\">Signing out...</p><script>")
                        .append("if (window.TordevioHOS) TordevioHOS.clocks(").append(new com.google.gson.JsonPrimitive(clocks.toString()))
                        .append(");function hosLogout() { location.href = '/hos'; }</script>");
            }
            html.append("</body></html>");
            return new StandInServer.Response(200, "text/html", html.toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    /**
     * The driver status at the request time. A clock's countdown ends "minutes_left" minutes after
     * the request, or, while the driver is driving, that long after the stand-in started.
     */
    static JsonObject driverStatus(JsonObject loads, JsonObject driver, boolean withHours, long now) {
        JsonObject settings = loads.getAsJsonObject("driver_status");
        boolean driving = driver.has("driving") && driver.get("driving").getAsBoolean();
        int interval = settings.get("recheck_interval_ms").getAsInt();
        JsonObject status = new JsonObject();
        status.addProperty("driving", driving);
        status.addProperty("recheck_interval_ms", interval);
        status.addProperty("refresh_at", iso(now + interval));
        status.addProperty("expires", iso(now + settings.get("expires_after_ms").getAsLong()));
        for (Map.Entry<String, JsonElement> e : settings.entrySet()) {
            if (e.getKey().startsWith("hours_of_service") || e.getKey().equals("violation_prompt_text")
                    || e.getKey().equals("app_config")) {
                status.add(e.getKey(), e.getValue());
            }
        }
        if (withHours) {
            JsonArray items = new JsonArray();
            for (JsonElement c : array(driver, "clocks")) {
                JsonObject clock = c.getAsJsonObject().deepCopy();
                long left = clock.remove("minutes_left").getAsLong() * 60000L;
                clock.addProperty("valueType", "countdown");
                clock.addProperty("value", iso((driving ? STARTED_AT : now) + left));
                items.add(clock);
            }
            status.add("hoursOfService", items);
        }
        return status;
    }

    /**
     * The seeded weather for a requested stop: the entry with the same zip, or else the nearest one
     * by coordinates; null when nothing matches.
     */
    static JsonObject findWeather(JsonArray weather, JsonObject request) {
        String zip = request.has("zip") && !request.get("zip").isJsonNull() ? request.get("zip").getAsString() : null;
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement w : weather) {
            JsonObject entry = w.getAsJsonObject();
            if (zip != null && zip.equals(entry.get("zip").getAsString())) {
                return entry;
            }
            if (request.has("lat") && request.has("lng")) {
                double dLat = entry.get("lat").getAsDouble() - request.get("lat").getAsDouble();
                double dLng = entry.get("lng").getAsDouble() - request.get("lng").getAsDouble();
                double d = dLat * dLat + dLng * dLng;
                // Within about a degree counts as the same area.
                if (d < best && d < 1.0) {
                    best = d;
                    nearest = entry;
                }
            }
        }
        return nearest;
    }

    /**
     * The seeded data of the driver whose (unexpired) token the request carries, or null.
     */
    static JsonObject driver(StandInServer server, StandInServer.Request r) {
        JsonObject account = AuthRoutes.account(server, AuthRoutes.token(r));
        JsonObject drivers = server.seed("loads").getAsJsonObject("drivers");
        if (account == null || !drivers.has(account.get("username").getAsString())) {
            return null;
        }
        return drivers.getAsJsonObject(account.get("username").getAsString());
    }

    private static JsonArray array(JsonObject object, String name) {
        return object.has(name) ? object.getAsJsonArray(name) : new JsonArray();
    }

    private static String baseUrl(StandInServer.Request r) {
        return "http://" + r.header("Host");
    }

    static String format(Date date) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** An ISO-8601 UTC instant, as the hours-of-service clocks and the status times are sent. */
    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }
}
