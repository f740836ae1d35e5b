// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a point on the sphere; plain fields, so Gson writes it as it is.
package com.here.android.mpa.common;

public class GeoCoordinate {

    private double latitude;
    private double longitude;

    public GeoCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoCoordinate(GeoCoordinate other) {
        this(other.latitude, other.longitude);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isValid() {
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }

    /** Great-circle distance in meters. */
    public double distanceTo(GeoCoordinate other) {
        double la1 = Math.toRadians(latitude);
        double la2 = Math.toRadians(other.latitude);
        double dLat = la2 - la1;
        double dLng = Math.toRadians(other.longitude - longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(la1) * Math.cos(la2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * Engine.EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
