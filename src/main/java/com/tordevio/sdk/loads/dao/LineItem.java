/*
 * A greenDAO entity for one row of LINE_ITEM, filled either from the database through LineItemDao
 * or from JSON through Gson. The nine stored fields have getters and setters and go through the
 * full constructor. The four JSON-only fields have getters only, so only Gson sets them, and they
 * stay null on rows read from the database.
 */
package com.tordevio.sdk.loads.dao;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

/**
 * Entity mapped to table "LINE_ITEM": a labelled value, used for pay items and for
 * hours-of-service clocks. details arrives as JSON and is stored as stringDetails; the clock
 * flags (important, limitsDrivingRange, violationAlertText) are read from JSON only.
 */
public class LineItem {

    /**
     * Null until the row is inserted; LineItemDao.updateKeyAfterInsert then copies the row id in.
     */
    private Long id;
    private String key;
    private String label;
    private String labelType;
    private String labelStyle;
    private String value;
    private String valueType;
    private String stringDetails;
    private Integer sortOrder;

    // Not stored
    private JsonElement details;
    private Boolean important;
    private Boolean limitsDrivingRange;
    private String violationAlertText;

    public LineItem() {
    }

    /**
     * Builds an entity holding only its key, with every other field null.
     */
    public LineItem(Long id) {
        this.id = id;
    }

    /**
     * Parameter order matches the column order that LineItemDao.readEntity reads, 0 to 8; changing
     * one means changing the other.
     */
    public LineItem(Long id, String key, String label, String labelType, String labelStyle, String value,
                    String valueType, String stringDetails, Integer sortOrder) {
        this.id = id;
        this.key = key;
        this.label = label;
        this.labelType = labelType;
        this.labelStyle = labelStyle;
        this.value = value;
        this.valueType = valueType;
        this.stringDetails = stringDetails;
        this.sortOrder = sortOrder;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabelType() {
        return labelType;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }

    public String getLabelStyle() {
        return labelStyle;
    }

    public void setLabelStyle(String labelStyle) {
        this.labelStyle = labelStyle;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getStringDetails() {
        return stringDetails;
    }

    public void setStringDetails(String stringDetails) {
        this.stringDetails = stringDetails;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * The stored copy is stringDetails; no method of this class converts between the two.
     */
    public JsonElement getDetails() {
        return details;
    }

    public Boolean getImportant() {
        return important;
    }

    public Boolean getLimitsDrivingRange() {
        return limitsDrivingRange;
    }

    public String getViolationAlertText() {
        return violationAlertText;
    }

    /** JSON keys are the field names. */
    public static Gson createGson() {
        // A plain Gson: no date format or naming policy is set, and keys with no matching field
        // are skipped.
        return new GsonBuilder().create();
    }

}
