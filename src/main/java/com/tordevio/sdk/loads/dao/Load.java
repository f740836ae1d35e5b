/*
 * Holds one stored load row: a numeric key, the load number, a last-updated time, the load
 * serialized as JSON, an active flag and a sort position. Plain getters and setters carry the
 * columns, and getLoad turns the stored JSON text back into the model load through the Gson it is
 * given.
 */
package com.tordevio.sdk.loads.dao;

import com.google.gson.Gson;

/**
 * Entity mapped to table "LOAD": one row per load, holding the load's JSON.
 */
public class Load {

    /**
     * Row key; null until the row has been inserted and given one.
     */
    private Long id;
    /** The load id (not the order number). */
    private String loadNumber;
    private java.util.Date lastUpdated;
    /**
     * The whole load as JSON text; the other fields are kept beside it rather than read out of it.
     */
    private String json;
    private boolean active;
    private int sortOrder;

    public Load() {
    }

    public Load(Long id) {
        this.id = id;
    }

    /**
     * Fills every column at once, as when a row is rebuilt from the table.
     */
    public Load(Long id, String loadNumber, java.util.Date lastUpdated, String json, boolean active, int sortOrder) {
        this.id = id;
        this.loadNumber = loadNumber;
        this.lastUpdated = lastUpdated;
        this.json = json;
        this.active = active;
        this.sortOrder = sortOrder;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLoadNumber() {
        return loadNumber;
    }

    public void setLoadNumber(String loadNumber) {
        this.loadNumber = loadNumber;
    }

    public java.util.Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(java.util.Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /** The stored JSON as a model load; pass LoadManager.createGson(), which wrote it. */
    public com.tordevio.sdk.loads.Load getLoad(Gson gson) {
        // Reads the text with whatever type adapters the given Gson has, so it must match the Gson
        // that wrote it; Gson gives null when json is null.
        return gson.fromJson(json, com.tordevio.sdk.loads.Load.class);
    }

}
