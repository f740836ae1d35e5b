package com.tordevio.sdk.loads.dao;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Entity mapped to table "TODO": a task the dispatcher gave the driver. properties (what the task
 * opens: form code, video handle, document types, ...) arrives as a JSON object and is stored as
 * propertiesStr.
 */
public class Todo {

    /**
     * The task kinds the app can open; toString gives the JSON name, which fromString reads back.
     */
    public enum Type {
        SCAN_FLOW("scan-flow"),
        WATCH_VIDEO("watch-video"),
        TRANSACTION_EDITOR("transaction-editor");

        private final String mName;

        Type(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }

        /** Null for a name the app does not know. */
        public static Type fromString(String name) {
            for (Type type : values()) {
                if (type.mName.equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    private Long id;
    private String handle;
    private String type;
    private String name;
    private String description;
    private java.util.Date dueDate;
    private java.util.Date completedAt;
    private String propertiesStr;

    // Not stored
    private JsonElement properties;

    public Todo() {
    }

    public Todo(Long id) {
        this.id = id;
    }

    public Todo(Long id, String handle, String type, String name, String description, java.util.Date dueDate,
                java.util.Date completedAt, String propertiesStr) {
        this.id = id;
        this.handle = handle;
        this.type = type;
        this.name = name;
        this.description = description;
        this.dueDate = dueDate;
        this.completedAt = completedAt;
        this.propertiesStr = propertiesStr;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public java.util.Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(java.util.Date dueDate) {
        this.dueDate = dueDate;
    }

    public java.util.Date getCompletedAt() {
        return completedAt;
    }

    public void setCompletedAt(java.util.Date completedAt) {
        this.completedAt = completedAt;
    }

    public String getPropertiesStr() {
        return propertiesStr;
    }

    public void setPropertiesStr(String propertiesStr) {
        this.propertiesStr = propertiesStr;
    }

    public Type getTodoType() {
        return Type.fromString(type);
    }

    /** A todo of a kind the app cannot open is shown as unsupported. */
    public boolean isSupported() {
        return getTodoType() != null;
    }

    /** The parsed properties, or null. */
    public JsonObject getProperties() {
        JsonElement element = properties;
        if ((element == null || element.isJsonNull()) && propertiesStr != null) {
            element = JsonParser.parseString(propertiesStr);
        }
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /** The properties as received, before they are stored. */
    public JsonElement getReceivedProperties() {
        return properties;
    }

}
