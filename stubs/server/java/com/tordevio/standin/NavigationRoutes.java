/*
 * Stand-in server: the navigation area's paths (see StandInServer). POIs come from the "pois" list of
 * the "navigation" seed section; route logs are kept in its "routeLogs" object, by route id. Its
 * "bannedAreas" go out in the route-analysis script (LoadsRoutes).
 *   PUT  /routes/<id>   a gzipped JSON route log (RouteLogManager); 422 when it isn't JSON
 *   POST /pois          {"layers", "radius" (miles), "corridor": [{"lat", "lng"}, ...], ...} (CorridorWriter)
 *                       -> {"pois": [...]}: the POIs of those layers within radius of the corridor
 *   GET  /pois?lat&lng&radius   -> {"pois": [...]}: the POIs within radius (miles) of the point
 *   GET  /icons/<layer>.png     a POI layer's marker icon: a filled circle in the layer's colour
 * and, for the HERE places corridor search (SearchManager, when the server setting points it here),
 * places from the seed's "places" list:
 *   POST /places/v1/browse/by-corridor/short  {"route": "[lat,lng|lat,lng|...];w=meters"}
 *                       -> {"type": "corridor", "href": URL of the corridor, with the request's query}
 *   GET  /places/v1/browse/by-corridor/<n>?cat&name
 *                       -> {"results": {"items": [{"title", "vicinity", "position": [lat, lng],
 *                           "distance": meters from the route's start}]}}: the places within the
 *                          width of the route, of the category, or with the name in their title
 * The pois paths and PUT need a signed-in driver's token. A POI's icon path is answered as a URL on
 * this server.
 */
package com.tordevio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

class NavigationRoutes {
    private static final double METERS_PER_MILE = 1609.344;
    private static final double EARTH_RADIUS = 6371000;

    static void install(final StandInServer server) {
        server.route("PUT", "/routes/([^/]+)", r -> {
            if (AuthRoutes.account(server, AuthRoutes.token(r)) == null) {
                return StandInServer.Response.status(401);
            }
            byte[] body = r.body;
            if ("gzip".equalsIgnoreCase(r.header("Content-Encoding"))) {
                body = StandInServer.readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            JsonElement log;
            try {
                log = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                return StandInServer.Response.status(422);
            }
            if (!log.isJsonObject()) {
                return StandInServer.Response.status(422);
            }
            JsonObject navigation = server.seed("navigation");
            if (!navigation.has("routeLogs")) {
                navigation.add("routeLogs", new JsonObject());
            }
            navigation.getAsJsonObject("routeLogs").add(r.match.group(1), log);
            return StandInServer.Response.json(new JsonObject());
        });

        server.route("POST", "/pois", r -> {
            if (AuthRoutes.account(server, AuthRoutes.token(r)) == null) {
                return StandInServer.Response.status(401);
            }
            JsonObject request = r.json().getAsJsonObject();
            List<String> layers = new ArrayList<>();
            for (JsonElement layer : request.getAsJsonArray("layers")) {
                layers.add(layer.getAsString());
            }
            List<double[]> corridor = new ArrayList<>();
            for (JsonElement e : request.getAsJsonArray("corridor")) {
                JsonObject p = e.getAsJsonObject();
                corridor.add(new double[]{p.get("lat").getAsDouble(), p.get("lng").getAsDouble()});
            }
            double radius = request.get("radius").getAsDouble() * METERS_PER_MILE;
            JsonArray found = new JsonArray();
            for (JsonElement e : server.seed("navigation").getAsJsonArray("pois")) {
                JsonObject poi = e.getAsJsonObject();
                if (layers.contains(poi.get("layer").getAsString())
                        && distanceToLine(point(poi), corridor) <= radius) {
                    found.add(poi);
                }
            }
            return pois(r, found);
        });

        server.route("GET", "/pois", r -> {
            if (AuthRoutes.account(server, AuthRoutes.token(r)) == null) {
                return StandInServer.Response.status(401);
            }
            List<double[]> at = new ArrayList<>();
            at.add(new double[]{Double.parseDouble(r.query.get("lat")), Double.parseDouble(r.query.get("lng"))});
            double radius = Double.parseDouble(r.query.get("radius")) * METERS_PER_MILE;
            JsonArray found = new JsonArray();
            for (JsonElement e : server.seed("navigation").getAsJsonArray("pois")) {
                if (distanceToLine(point(e.getAsJsonObject()), at) <= radius) {
                    found.add(e);
                }
            }
            return pois(r, found);
        });

        final List<Object[]> corridors = new ArrayList<>();
        server.route("POST", "/places/v1/browse/by-corridor/short", r -> {
            String route = r.json().getAsJsonObject().get("route").getAsString();
            int end = route.indexOf("];w=");
            List<double[]> line = new ArrayList<>();
            for (String point : route.substring(1, end).split("\\|")) {
                String[] latLng = point.split(",");
                line.add(new double[]{Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])});
            }
            corridors.add(new Object[]{line, Double.parseDouble(route.substring(end + 4))});
            JsonObject answer = new JsonObject();
            answer.addProperty("type", "corridor");
            answer.addProperty("href", "http://" + r.header("Host") + "/places/v1/browse/by-corridor/"
                    + corridors.size() + "?" + r.exchange.getRequestURI().getRawQuery());
            return StandInServer.Response.json(answer);
        });

        server.route("GET", "/places/v1/browse/by-corridor/([0-9]+)", r -> {
            Object[] corridor = corridors.get(Integer.parseInt(r.match.group(1)) - 1);
            List<double[]> line = (List<double[]>) corridor[0];
            String category = r.query.get("cat");
            String name = r.query.get("name");
            JsonArray items = new JsonArray();
            for (JsonElement e : server.seed("navigation").getAsJsonArray("places")) {
                JsonObject place = e.getAsJsonObject();
                double[] p = point(place);
                if ((category == null || category.equals(place.get("category").getAsString()))
                        && (name == null || place.get("title").getAsString().toLowerCase().contains(name.toLowerCase()))
                        && distanceToLine(p, line) <= (Double) corridor[1]) {
                    JsonObject item = new JsonObject();
                    item.add("title", place.get("title"));
                    item.add("vicinity", place.get("vicinity"));
                    JsonArray position = new JsonArray();
                    position.add(p[0]);
                    position.add(p[1]);
                    item.add("position", position);
                    item.addProperty("distance", Math.round(distanceToLine(p, line.subList(0, 1))));
                    items.add(item);
                }
            }
            JsonObject results = new JsonObject();
            results.add("items", items);
            JsonObject answer = new JsonObject();
            answer.add("results", results);
            return StandInServer.Response.json(answer);
        });

        server.route("GET", "/icons/([a-z]+)\\.png", r -> {
            BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor("fuel".equals(r.match.group(1)) ? new Color(230, 81, 0) : new Color(21, 101, 192));
            g.fillOval(2, 2, 28, 28);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return new StandInServer.Response(200, "image/png", png.toByteArray());
        });
    }

    private static StandInServer.Response pois(StandInServer.Request r, JsonArray found) {
        JsonArray pois = new JsonArray();
        for (JsonElement e : found) {
            JsonObject poi = e.getAsJsonObject().deepCopy();
            poi.addProperty("icon_url", "http://" + r.header("Host") + poi.get("icon_url").getAsString());
            pois.add(poi);
        }
        JsonObject answer = new JsonObject();
        answer.add("pois", pois);
        return StandInServer.Response.json(answer);
    }

    private static double[] point(JsonObject poi) {
        return new double[]{poi.get("lat").getAsDouble(), poi.get("lng").getAsDouble()};
    }

    /** Meters from p to the nearest point of the line through the points (a single point: to it). */
    static double distanceToLine(double[] p, List<double[]> line) {
        double best = Double.MAX_VALUE;
        for (int i = 0; i < line.size(); i++) {
            double[] a = line.get(i);
            double[] b = i + 1 < line.size() ? line.get(i + 1) : a;
            // Local flat projection around p, in meters.
            double k = Math.cos(Math.toRadians(p[0]));
            double ax = Math.toRadians(a[1] - p[1]) * k * EARTH_RADIUS, ay = Math.toRadians(a[0] - p[0]) * EARTH_RADIUS;
            double bx = Math.toRadians(b[1] - p[1]) * k * EARTH_RADIUS, by = Math.toRadians(b[0] - p[0]) * EARTH_RADIUS;
            double dx = bx - ax, dy = by - ay;
            double len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
            best = Math.min(best, Math.hypot(ax + t * dx, ay + t * dy));
        }
        return best;
    }
}
