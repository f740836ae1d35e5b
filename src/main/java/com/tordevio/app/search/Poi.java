package com.tordevio.app.search;

/**
 * A point of interest from the server's POI search (the "pois" list), shown as a marker on the
 * trip planner. Two POIs are the same when their ids are.
 */
public class Poi {
    private Long id;
    private String name;
    private String description;
    private double lat;
    private double lng;
    private String icon_url;
    private String address;
    private String city;
    private String state;
    private String zip;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getIcon_url() {
        return icon_url;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Poi)) {
            return false;
        }
        Long other = ((Poi) o).id;
        return id == null ? other == null : id.equals(other);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
