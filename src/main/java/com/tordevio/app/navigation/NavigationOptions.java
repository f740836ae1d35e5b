/*
 * Holds the driver's navigation settings and converts them for the map SDK. extractRouteOptions
 * maps the truck and the avoid flags onto the router's RouteOptions, getMapScheme picks a scheme
 * name, hasRestrictions tests whether any limit is set, and needsNewRoute compares two settings
 * objects. The copy constructor deep-copies the truck and route options with a JSON round trip
 * through Gson, and needsNewRoute compares those same two parts by their JSON text. Parcel support
 * writes and reads the fields in one fixed order.
 */
package com.tordevio.app.navigation;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.routing.RouteOptions;
import com.tordevio.sdk.util.Truck;

import java.util.EnumSet;

/**
 * The driver's navigation settings: the truck and the roads to avoid (both from the stop or the
 * load, and editable in the route options dialog), and how the map looks.
 */
public class NavigationOptions implements Parcelable {

    private static final String LOG_TAG = NavigationOptions.class.getName();
    /**
     * One Gson instance serves the copies, the comparisons and toString.
     */
    private static final Gson GSON = new Gson();

    public enum MapMode {
        AUTO, DAY, NIGHT;

        /**
         * The mode with the given name; an unknown name gives AUTO.
         */
        public static MapMode create(String name) {
            // valueOf throws on a null or unknown name, and catching any exception maps both to
            // AUTO: create("DUSK") and create(null) each give AUTO.
            try {
                return valueOf(name);
            } catch (Exception e) {
                return AUTO;
            }
        }
    }

    public Truck truck = new Truck();
    public com.tordevio.sdk.loads.RouteOptions routeOptions = new com.tordevio.sdk.loads.RouteOptions();
    public boolean showTraffic = true;
    public boolean showTruckRestrictions = true;
    public boolean showHybrid = false;
    public boolean useSimulation = false;
    public MapMode mapMode = MapMode.AUTO;

    public NavigationOptions() {
    }

    /**
     * A copy whose truck and route options are copies too, so that editing them leaves the
     * original as it was and needsNewRoute() sees the change.
     */
    public NavigationOptions(NavigationOptions other) {
        // The JSON round trip gives independent truck and route options objects, so editing the
        // copy leaves other's objects as they were. The remaining fields are primitives or an enum
        // and copy by value.
        truck = GSON.fromJson(GSON.toJson(other.truck), Truck.class);
        routeOptions = GSON.fromJson(GSON.toJson(other.routeOptions), com.tordevio.sdk.loads.RouteOptions.class);
        showTraffic = other.showTraffic;
        showTruckRestrictions = other.showTruckRestrictions;
        showHybrid = other.showHybrid;
        useSimulation = other.useSimulation;
        mapMode = other.mapMode;
    }

    private NavigationOptions(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; adding a field means
        // changing both places.
        truck = in.readParcelable(Truck.class.getClassLoader());
        routeOptions = in.readParcelable(com.tordevio.sdk.loads.RouteOptions.class.getClassLoader());
        showTraffic = in.readInt() != 0;
        showTruckRestrictions = in.readInt() != 0;
        showHybrid = in.readInt() != 0;
        useSimulation = in.readInt() != 0;
        // create is used instead of valueOf, so an unexpected string falls back to AUTO instead of
        // throwing.
        mapMode = MapMode.create(in.readString());
    }

    /**
     * Truck routing options for the router. Sizes and weights go to the router as given.
     */
    public RouteOptions extractRouteOptions() {
        RouteOptions options = new RouteOptions();
        options.setTransportMode(RouteOptions.TransportMode.TRUCK);
        // A null avoid flag counts as unset, so that road type stays allowed.
        options.setTollRoadsAllowed(!isSet(routeOptions.avoidTollRoads));
        options.setDirtRoadsAllowed(!isSet(routeOptions.avoidDirtRoads));
        options.setTunnelsAllowed(!isSet(routeOptions.avoidTunnels));
        // Each dimension and weight is passed only when present; a null leaves the router's own
        // setting.
        if (truck.height != null) {
            options.setTruckHeight(truck.height);
        }
        if (truck.length != null) {
            options.setTruckLength(truck.length);
        }
        if (truck.width != null) {
            options.setTruckWidth(truck.width);
        }
        if (truck.limitedWeight != null) {
            options.setTruckLimitedWeight(truck.limitedWeight);
        }
        if (truck.weightPerAxle != null) {
            options.setTruckWeightPerAxle(truck.weightPerAxle);
        }
        if (truck.trailerCount != null) {
            options.setTruckTrailersCount(truck.trailerCount);
        }
        // Only these two type strings are mapped; any other value, null included, leaves the truck
        // type unset.
        if ("tractor_truck".equals(truck.type)) {
            options.setTruckType(RouteOptions.TruckType.TRACTOR_TRUCK);
        } else if ("straight_truck".equals(truck.type)) {
            options.setTruckType(RouteOptions.TruckType.STRAIGHT);
        }
        if (truck.tunnelCategory != null && truck.tunnelCategory.length() > 0) {
            try {
                // The category string must match a constant name exactly; an unknown one is logged
                // and skipped instead of failing the whole conversion.
                options.setTruckTunnelCategory(RouteOptions.TunnelCategory.valueOf(truck.tunnelCategory));
            } catch (IllegalArgumentException e) {
                Log.w(LOG_TAG, "Unknown tunnel category: " + truck.tunnelCategory);
            }
        }
        EnumSet<RouteOptions.HazardousGoodType> goods = EnumSet.noneOf(RouteOptions.HazardousGoodType.class);
        if (truck.hazardousTypes != null) {
            for (String type : truck.hazardousTypes) {
                try {
                    // Names are upper-cased before lookup, so a lower-case name still matches its
                    // constant; unknown names are logged and skipped, and the set is passed even
                    // when empty.
                    goods.add(RouteOptions.HazardousGoodType.valueOf(type.toUpperCase()));
                } catch (IllegalArgumentException e) {
                    Log.w(LOG_TAG, "Unknown hazardous type: " + type);
                }
            }
        }
        options.setTruckShippedHazardousGoods(goods);
        return options;
    }

    /**
     * Treats a null Boolean as false instead of unboxing it.
     */
    private static boolean isSet(Boolean flag) {
        return flag != null && flag;
    }

    /**
     * The map scheme for the mode, which must be DAY or NIGHT: the guidance schemes while
     * navigating, satellite ones when showHybrid is set.
     */
    public String getMapScheme(boolean navigating, MapMode mode) {
        // Any mode other than NIGHT gives a day scheme, so AUTO passed here reads as day.
        boolean day = mode != MapMode.NIGHT;
        if (showHybrid) {
            if (navigating) {
                return day ? Map.Scheme.CARNAV_HYBRID_DAY : Map.Scheme.CARNAV_HYBRID_NIGHT;
            }
            return day ? Map.Scheme.HYBRID_TRUCK_DAY : Map.Scheme.HYBRID_TRUCK_NIGHT;
        }
        if (navigating) {
            return day ? Map.Scheme.CARNAV_TRUCK_DAY : Map.Scheme.CARNAV_TRUCK_NIGHT;
        }
        return day ? Map.Scheme.TRUCK_DAY : Map.Scheme.TRUCK_NIGHT;
    }

    /**
     * True when the route is limited by the truck or by roads to avoid.
     */
    public boolean hasRestrictions() {
        // A trailer count of 0, an empty hazardous list or an empty tunnel category does not
        // count, while a present dimension or weight counts whatever its value.
        return truck.height != null || truck.length != null || truck.width != null
                || truck.limitedWeight != null || truck.weightPerAxle != null
                || (truck.trailerCount != null && truck.trailerCount > 0)
                || (truck.hazardousTypes != null && truck.hazardousTypes.length > 0)
                || (truck.tunnelCategory != null && truck.tunnelCategory.length() > 0)
                || isSet(routeOptions.avoidTollRoads) || isSet(routeOptions.avoidDirtRoads) || isSet(routeOptions.avoidTunnels);
    }

    /**
     * True when the other options route differently: another truck or other roads to avoid.
     */
    public boolean needsNewRoute(NavigationOptions other) {
        // Compares the JSON text, so equal field values match without an equals method. Display
        // settings are not compared, so changing showTraffic alone never asks for a new route.
        return !GSON.toJson(truck).equals(GSON.toJson(other.truck))
                || !GSON.toJson(routeOptions).equals(GSON.toJson(other.routeOptions));
    }

    @Override
    public String toString() {
        // Gson skips static fields by default, so only the instance fields, truck and route
        // options included, appear.
        return GSON.toJson(this);
    }

    public static final Parcelable.Creator<NavigationOptions> CREATOR = new Parcelable.Creator<NavigationOptions>() {
        public NavigationOptions createFromParcel(Parcel source) {
            return new NavigationOptions(source);
        }

        public NavigationOptions[] newArray(int size) {
            return new NavigationOptions[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: booleans go as 1 or 0 and the map mode by
        // name.
        dest.writeParcelable(truck, flags);
        dest.writeParcelable(routeOptions, flags);
        dest.writeInt(showTraffic ? 1 : 0);
        dest.writeInt(showTruckRestrictions ? 1 : 0);
        dest.writeInt(showHybrid ? 1 : 0);
        dest.writeInt(useSimulation ? 1 : 0);
        dest.writeString(mapMode.name());
    }
}
