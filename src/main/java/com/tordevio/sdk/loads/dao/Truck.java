/*
 * Holds the driver's truck: a key, a name, a summary and a location kept as JSON text. The
 * latitude and longitude getters read a coordinate from the location element if one is held,
 * otherwise from the stored text parsed again on each call, and give 0 when neither has it.
 */
package com.tordevio.sdk.loads.dao;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Entity mapped to table "TRUCK": the driver's truck. location arrives as a JSON object
 * {"latitude": .., "longitude": ..} and is stored as locationStr.
 */
public class Truck {

    private Long id;
    private String name;
    private String summary;
    /**
     * Location as stored JSON text, such as {"latitude": 41.5, "longitude": -87.6}.
     */
    private String locationStr;

    // Not stored
    private JsonElement location;

    public Truck() {
    }

    public Truck(Long id) {
        this.id = id;
    }

    public Truck(Long id, String name, String summary, String locationStr) {
        this.id = id;
        this.name = name;
        this.summary = summary;
        this.locationStr = locationStr;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getLocationStr() {
        return locationStr;
    }

    public void setLocationStr(String locationStr) {
        this.locationStr = locationStr;
    }

    /**
     * Returns the field that is not stored; these constructors never set it, so a Truck read from
     * the table gives null here and keeps its location only in locationStr.
     */
    public JsonElement getLocation() {
        return location;
    }

    /** 0 when the truck has no location. */
    public double getLatitude() {
        // Also 0 when the key is missing or JSON null.
        return coordinate("latitude");
    }

    public double getLongitude() {
        return coordinate("longitude");
    }

    /**
     * Given location {"latitude": 41.5}, coordinate("latitude") gives 41.5 and
     * coordinate("longitude") gives 0. A value that is not a number throws.
     */
    private double coordinate(String name) {
        JsonElement element = location;
        // The parsed text is not saved, so each call parses it again; malformed text throws from
        // parseString.
        if ((element == null || element.isJsonNull()) && locationStr != null) {
            element = JsonParser.parseString(locationStr);
        }
        if (element != null && element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has(name) && !object.get(name).isJsonNull()) {
                return object.get(name).getAsDouble();
            }
        }
        // A missing coordinate reads the same as a real coordinate of 0.
        return 0;
    }

}
