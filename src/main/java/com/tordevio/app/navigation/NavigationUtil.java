/*
 * Static helpers with no shared state, used around guidance. They turn search results into Stops
 * with string coordinates and turn Stops back into GeoCoordinates, and they write waypoints and
 * routes as text or JSON. They also format distances, durations and speeds in US units, translate
 * route violations through RouteEvaluator, pick road names and icons for maneuvers, draw a
 * road-number shield bitmap, and shift a longitude by a distance in meters.
 */
package com.tordevio.app.navigation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.routing.Maneuver;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.search.Location;
import com.here.android.mpa.search.PlaceLink;
import com.tordevio.app.R;
import com.tordevio.app.routing.RouteEvaluator;
import com.tordevio.sdk.loads.Coordinate;
import com.tordevio.sdk.loads.Stop;

import java.util.Locale;

/**
 * Conversions and display text for navigation: stops from search results, coordinates, distances
 * (US units, as guidance speaks them), durations and maneuvers.
 */
public class NavigationUtil {

    /**
     * Meters in one statute mile, used for distances and speeds.
     */
    private static final double METERS_PER_MILE = 1609.344;
    private static final double FEET_PER_METER = 3.28084;
    /**
     * Approximate meters per degree of latitude, and of longitude at the equator; offsetLongitude
     * scales it by the cosine of the latitude.
     */
    private static final double METERS_PER_DEGREE = 111320;

    private NavigationUtil() {
    }

    public static Stop createStopFromLocation(Location location) {
        Stop stop = new Stop();
        // Only the position is taken from a Location; the name and address stay unset.
        stop.setLocation(toCoordinate(location.getCoordinate()));
        return stop;
    }

    public static Stop createStopFromPlaceLink(PlaceLink placeLink) {
        Stop stop = new Stop();
        stop.setName(placeLink.getTitle());
        if (placeLink.getVicinity() != null) {
            // The vicinity is HTML, so parsing it removes tags and entities, and line breaks
            // become spaces to keep the address on one line.
            stop.setAddress(Html.fromHtml(placeLink.getVicinity()).toString().replace('\n', ' ').trim());
        }
        stop.setLocation(toCoordinate(placeLink.getPosition()));
        return stop;
    }

    private static Coordinate toCoordinate(GeoCoordinate coordinate) {
        // Coordinates are stored as decimal strings, which getGeoCoordinate parses back with
        // Double.parseDouble.
        return new Coordinate(String.valueOf(coordinate.getLatitude()), String.valueOf(coordinate.getLongitude()));
    }

    /**
     * The stop's location, or null when it has none.
     */
    public static GeoCoordinate getGeoCoordinate(Stop stop) {
        // A null stop, or one for which hasLatLng is false, returns null before any parsing
        // happens.
        if (stop == null || !stop.hasLatLng()) {
            return null;
        }
        return new GeoCoordinate(Double.parseDouble(stop.getLocation().getLatitude()),
                Double.parseDouble(stop.getLocation().getLongitude()));
    }

    /**
     * The stop's name; the long form adds its city and state. Empty when the stop has neither.
     */
    public static String createTitle(Stop stop, boolean shortForm) {
        StringBuilder title = new StringBuilder();
        if (stop.getName() != null) {
            title.append(stop.getName());
        }
        // City and state are added only when both are non-null, after " - " when a name comes
        // first; a stop with neither gives an empty string.
        if (!shortForm && stop.getCity() != null && stop.getState() != null) {
            if (title.length() > 0) {
                title.append(" - ");
            }
            title.append(stop.getCityState());
        }
        return title.toString();
    }

    public static String dumpCoordinate(GeoCoordinate coordinate) {
        return coordinate == null ? "null" : coordinate.getLatitude() + "," + coordinate.getLongitude();
    }

    public static String dumpWaypoints(RoutePlan routePlan) {
        StringBuilder sb = new StringBuilder("waypoints:");
        for (int i = 0; i < routePlan.getWaypointCount(); i++) {
            sb.append(" [").append(dumpCoordinate(routePlan.getWaypoint(i).getOriginalPosition())).append("]");
        }
        return sb.toString();
    }

    /**
     * The route as JSON: its length, travel times, geometry and maneuvers.
     */
    public static String dumpRoute(Route route) {
        JsonObject json = new JsonObject();
        json.addProperty("length", route.getLength());
        // Both travel times cover the whole route, the first without traffic and the second with
        // it.
        json.addProperty("duration", route.getTtaExcludingTraffic(Route.WHOLE_ROUTE).getDuration());
        json.addProperty("durationWithTraffic", route.getTtaIncludingTraffic(Route.WHOLE_ROUTE).getDuration());
        JsonArray points = new JsonArray();
        for (GeoCoordinate coordinate : route.getRouteGeometry()) {
            JsonArray point = new JsonArray();
            point.add(coordinate.getLatitude());
            point.add(coordinate.getLongitude());
            points.add(point);
        }
        json.add("geometry", points);
        JsonArray maneuvers = new JsonArray();
        // A null maneuver list still gives an empty "maneuvers" array instead of leaving the key
        // out.
        if (route.getManeuvers() != null) {
            for (Maneuver maneuver : route.getManeuvers()) {
                JsonObject m = new JsonObject();
                m.addProperty("position", dumpCoordinate(maneuver.getCoordinate()));
                // String.valueOf turns a null action or icon into "null" instead of throwing.
                m.addProperty("action", String.valueOf(maneuver.getAction()));
                m.addProperty("icon", String.valueOf(maneuver.getIcon()));
                m.addProperty("road", maneuver.getRoadName());
                m.addProperty("nextRoad", maneuver.getNextRoadName());
                maneuvers.add(m);
            }
        }
        json.add("maneuvers", maneuvers);
        return json.toString();
    }

    /**
     * Meters as feet below a tenth of a mile, else as miles: 100 gives "328 ft", 2414 "1.5 mi".
     */
    public static String formatDistance(double meters) {
        double miles = meters / METERS_PER_MILE;
        // The cut-off is 0.1 mile, about 161 m: 100 m is 0.062 mi and rounds to 328 ft, while 2414
        // m is 1.49998 mi and %.1f rounds it to 1.5.
        if (miles < 0.1) {
            return String.format(Locale.US, "%d ft", Math.round(meters * FEET_PER_METER));
        }
        return String.format(Locale.US, "%.1f mi", miles);
    }

    /**
     * Seconds as hours and minutes: 3900 gives "1 h 5 min", 600 "10 min".
     */
    public static String formatDuration(long seconds) {
        // Rounds to whole minutes first: 3900 s is 65 min and gives "1 h 5 min", 89 s gives "1
        // min", and 3570 s rounds to 60 and prints "1 h 0 min".
        long minutes = Math.round(seconds / 60.0);
        if (minutes < 60) {
            return minutes + " min";
        }
        return (minutes / 60) + " h " + (minutes % 60) + " min";
    }

    /**
     * Meters per second as miles per hour.
     */
    public static String formatSpeed(float metersPerSecond) {
        // Multiplying by 3600 and dividing by meters per mile: 1 m/s is 2.237 and prints "2 mph",
        // while 26.8 m/s is 59.95 and prints "60 mph".
        return Math.round(metersPerSecond * 3600 / METERS_PER_MILE) + " mph";
    }

    public static String translateViolation(Context context, RouteResult.ViolatedOption option, boolean hasAvoids) {
        return RouteEvaluator.translateViolation(context, option, hasAvoids);
    }

    /**
     * The result's violated options in words, joined by ", "; empty without a result.
     */
    public static String generateViolatedOptions(Context context, RouteResult result, boolean hasAvoids) {
        StringBuilder sb = new StringBuilder();
        // A null result and a null violation list both give an empty string.
        if (result != null && result.getViolatedOptions() != null) {
            for (RouteResult.ViolatedOption option : result.getViolatedOptions()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(translateViolation(context, option, hasAvoids));
            }
        }
        return sb.toString();
    }

    /**
     * The drawable named maneuver_ plus the maneuver's icon in lower case, or 0 when there is
     * none.
     */
    public static int getManeuverIconResourceId(Context context, Maneuver maneuver) {
        if (maneuver.getIcon() == null) {
            return 0;
        }
        // Lower-casing in Locale.US keeps the resource name independent of the device language;
        // getIdentifier returns 0 when no drawable has that name.
        return context.getResources().getIdentifier("maneuver_" + maneuver.getIcon().name().toLowerCase(Locale.US),
                "drawable", context.getPackageName());
    }

    /**
     * The name of the road the maneuver turns onto, else its number, else empty.
     */
    public static String getNextRoadName(Maneuver maneuver) {
        // An empty name falls through to the number, and an empty number falls through to "".
        return firstValid(maneuver.getNextRoadName(), maneuver.getNextRoadNumber(), "");
    }

    /**
     * The name of the road driven before the maneuver, else its number.
     */
    public static String getCurrentRoadName(Resources resources, Maneuver maneuver) {
        // Falls back to the unnamed-road string when both the name and the number are missing or
        // empty.
        return firstValid(maneuver.getRoadName(), maneuver.getRoadNumber(), resources.getString(R.string.nav_unnamed_road));
    }

    /**
     * An empty string counts as missing, the same as null.
     */
    private static String firstValid(String first, String second, String fallback) {
        if (first != null && first.length() > 0) {
            return first;
        }
        if (second != null && second.length() > 0) {
            return second;
        }
        return fallback;
    }

    /**
     * Shows the number of the road the maneuver turns onto as a shield, or hides the view when it
     * has none.
     */
    public static void showRoadIcon(Maneuver maneuver, ImageView view, float density) {
        String number = maneuver.getNextRoadNumber();
        if (number == null || number.length() == 0) {
            view.setVisibility(View.GONE);
            return;
        }
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTextSize(16 * density);
        text.setFakeBoldText(true);
        int padding = (int) (6 * density);
        // The bitmap is the text plus padding on every side: at density 2 the padding is 12 px and
        // the text size 32 px, so a label 40 px wide gives a 64 x 56 bitmap.
        int width = (int) text.measureText(number) + 2 * padding;
        int height = (int) (text.getTextSize() + 2 * padding);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint shield = new Paint(Paint.ANTI_ALIAS_FLAG);
        shield.setColor(Color.rgb(0, 90, 40));
        // The corner radius equals the padding.
        canvas.drawRoundRect(0, 0, width, height, padding, padding, shield);
        // The baseline is raised by the text's descent, so the lowest glyph parts end where the
        // bottom padding begins.
        canvas.drawText(number, padding, height - padding - text.descent(), text);
        view.setImageBitmap(bitmap);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * The coordinate's longitude moved the given meters east (negative: west).
     */
    public static double offsetLongitude(GeoCoordinate coordinate, int meters) {
        // One degree of longitude spans 111320 times cos(latitude) meters: at latitude 60 that is
        // 55660 m, so 1000 m east adds about 0.018 degrees.
        return coordinate.getLongitude() + meters / (METERS_PER_DEGREE * Math.cos(Math.toRadians(coordinate.getLatitude())));
    }
}
