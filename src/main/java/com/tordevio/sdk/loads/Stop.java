/*
 * Holds one stop of a load (address, contacts, cargo flags and counts, time window, routing
 * preferences and on-screen state such as expanded or weather shown) and carries it between
 * Android components as a Parcelable. A stop is filled through the public no-argument constructor
 * plus setters, or rebuilt from a Parcel through CREATOR. writeToParcel flattens the fields in a
 * fixed sequence, and the private Parcel constructor reads that same sequence back. Several flags
 * are nullable Boolean objects, so their boolean getters turn null into false.
 */
package com.tordevio.sdk.loads;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordevio.sdk.util.Action;
import com.tordevio.sdk.util.Truck;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

public class Stop implements Parcelable {
    protected Long stopNumber;
    protected String name;
    protected String address;
    protected String city;
    protected String state;
    protected String postalCode;
    protected String country;
    protected Coordinate location;
    protected Contact accountManager;
    protected Contact contact;
    protected Boolean driverLoadUnload;
    protected Boolean highValue;
    protected Boolean limitCommunication;
    protected Boolean locksRequired;
    protected Boolean sealRequired;
    protected String billOfLadingNumber;
    protected String specialNotes;
    protected String stopType;
    protected String stopTypeLabel;
    protected String commodityTemperatureRange;
    protected String temperatureSetPoint;
    protected String product;
    protected String runMode;
    protected String purchaseOrder;
    protected Long weight;
    protected Long pieces;
    protected Long pallets;
    protected TimeWindow timeWindow;
    protected List<Identifier> identifiers;
    protected JsonObject custom;
    protected Action[] actions;
    /**
     * These four flags start false on a stop built with the no-argument constructor. The Parcel
     * constructor replaces them with whatever was written, which can be null, so their getters
     * test for null before unboxing.
     */
    protected Boolean expanded = false;
    protected Boolean showWeather = false;
    protected WeatherData weatherData;
    protected Boolean showCurrentLocation = false;
    protected Boolean preventNavigation = false;
    protected String routes;
    protected String feedbackToken;
    protected Truck truck;
    protected RouteOptions routeOptions;
    protected Date actionTriggered;
    protected Boolean current;
    protected Boolean avoidDifficultManeuversInRerouting;
    protected Boolean avoidDifficultManeuversInInitialRouting;

    /**
     * Apart from the four flags defaulted to false, every field stays null until a setter assigns
     * it.
     */
    public Stop() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so adding, moving or dropping one read without the matching write shifts every later
     * value onto the wrong field. readValue keeps a null Boolean or Long distinct from false or 0.
     */
    private Stop(Parcel in) {
        stopNumber = in.readLong();
        name = in.readString();
        address = in.readString();
        city = in.readString();
        state = in.readString();
        postalCode = in.readString();
        country = in.readString();
        // Each nested Parcelable is read with its own class's loader so that its concrete type can
        // be resolved when it is rebuilt.
        location = in.readParcelable(Coordinate.class.getClassLoader());
        accountManager = in.readParcelable(Contact.class.getClassLoader());
        contact = in.readParcelable(Contact.class.getClassLoader());
        driverLoadUnload = (Boolean) in.readValue(Boolean.class.getClassLoader());
        highValue = (Boolean) in.readValue(Boolean.class.getClassLoader());
        limitCommunication = (Boolean) in.readValue(Boolean.class.getClassLoader());
        locksRequired = (Boolean) in.readValue(Boolean.class.getClassLoader());
        sealRequired = (Boolean) in.readValue(Boolean.class.getClassLoader());
        billOfLadingNumber = in.readString();
        specialNotes = in.readString();
        stopType = in.readString();
        stopTypeLabel = in.readString();
        commodityTemperatureRange = in.readString();
        temperatureSetPoint = in.readString();
        product = in.readString();
        runMode = in.readString();
        purchaseOrder = in.readString();
        weight = (Long) in.readValue(Long.class.getClassLoader());
        pieces = (Long) in.readValue(Long.class.getClassLoader());
        pallets = (Long) in.readValue(Long.class.getClassLoader());
        timeWindow = in.readParcelable(TimeWindow.class.getClassLoader());
        // identifiers is rebuilt as a new list through Identifier.CREATOR, and actions as an array
        // through Action.CREATOR, matching writeTypedList and writeTypedArray.
        identifiers = in.createTypedArrayList(Identifier.CREATOR);
        actions = in.createTypedArray(Action.CREATOR);
        expanded = (Boolean) in.readValue(Boolean.class.getClassLoader());
        showWeather = (Boolean) in.readValue(Boolean.class.getClassLoader());
        weatherData = in.readParcelable(WeatherData.class.getClassLoader());
        showCurrentLocation = (Boolean) in.readValue(Boolean.class.getClassLoader());
        preventNavigation = (Boolean) in.readValue(Boolean.class.getClassLoader());
        routes = in.readString();
        feedbackToken = in.readString();
        truck = in.readParcelable(Truck.class.getClassLoader());
        routeOptions = in.readParcelable(RouteOptions.class.getClassLoader());

        // A zero timestamp marks a missing date: writeToParcel writes 0 for a null
        // actionTriggered, and 0 maps back to null here, while a count such as 5000 becomes new
        // Date(5000).
        long dateTimestamp = in.readLong();
        actionTriggered = dateTimestamp == 0 ? null : new Date(dateTimestamp);

        current = (Boolean) in.readValue(Boolean.class.getClassLoader());
        avoidDifficultManeuversInRerouting = (Boolean) in.readValue(Boolean.class.getClassLoader());
        avoidDifficultManeuversInInitialRouting = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public void setStopNumber(Long number) {
        stopNumber = number;
    }

    public Long getStopNumber() {
        return stopNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Coordinate getLocation() {
        return location;
    }

    public void setLocation(Coordinate location) {
        this.location = location;
    }

    public Contact getAccountManager() {
        return accountManager;
    }

    public Contact getContact() {
        return contact;
    }

    public Boolean getDriverLoadUnload() {
        return driverLoadUnload;
    }

    public Boolean getHighValue() {
        return highValue;
    }

    public Boolean getLimitCommunication() {
        return limitCommunication;
    }

    public Boolean getLocksRequired() {
        return locksRequired;
    }

    public Boolean getSealRequired() {
        return sealRequired;
    }

    public String getBillOfLadingNumber() {
        return billOfLadingNumber;
    }

    public String getSpecialNotes() {
        return specialNotes;
    }

    public String getStopType() {
        return stopType;
    }

    public String getStopTypeLabel() {
        return stopTypeLabel;
    }

    public String getCommodityTemperatureRange() {
        return commodityTemperatureRange;
    }

    public String getTemperatureSetPoint() {
        return temperatureSetPoint;
    }

    public String getProduct() {
        return product;
    }

    public String getRunMode() {
        return runMode;
    }

    public String getPurchaseOrder() {
        return purchaseOrder;
    }

    public Long getWeight() {
        return weight;
    }

    public Long getPieces() {
        return pieces;
    }

    public Long getPallets() {
        return pallets;
    }

    public TimeWindow getTimeWindow() {
        return timeWindow;
    }

    /**
     * Joins the two getters with a comma and a space, so city "Austin" and state "TX" give
     * "Austin, TX". A null part is concatenated as the text "null".
     */
    public String getCityState() {
        return getCity() + ", " + getState();
    }

    public List<Identifier> getIdentifiers() {
        return identifiers;
    }

    public JsonObject getCustom() {
        return custom;
    }

    public Action[] getActions() {
        return actions;
    }

    /**
     * Unboxing a null Boolean would throw NullPointerException, so null reads as false.
     * setExpanded always stores a non-null value.
     */
    public boolean isExpanded() {
        if (expanded == null) return false;

        return expanded;
    }

    public void setExpanded(boolean expand) {
        this.expanded = expand;
    }

    /**
     * Same null-as-false rule as isExpanded. The value can be null only after unparceling.
     */
    public boolean isShowWeather() {
        if (showWeather == null) return false;

        return showWeather;
    }

    public void setShowWeather(boolean show) {
        this.showWeather = show;
    }

    public WeatherData getWeatherData() {
        return weatherData;
    }

    public void setWeatherData(WeatherData data) {
        weatherData = data;
    }

    /**
     * Maps null to false, like isExpanded. This class has no setter for this field, so outside
     * parceling it keeps its default unless code with access to the protected field changes it.
     */
    public boolean getShowCurrentLocation() {
        if (showCurrentLocation == null) return false;

        return showCurrentLocation;
    }

    /**
     * Null reads as false, so a stop unparceled with no value here allows navigation.
     */
    public boolean getPreventNavigation() {
        if (preventNavigation == null) return false;

        return preventNavigation;
    }

    public void setRoutes(String s) {
        routes = s;
    }

    public String getRoutes() {
        return routes;
    }

    public void setFeedbackToken(String token) {
        feedbackToken = token;
    }

    public String getFeedbackToken() {
        return feedbackToken;
    }

    public Truck getTruck() {
        return truck;
    }

    public RouteOptions getRouteOptions() {
        return routeOptions;
    }

    public void setActionTriggered(Date date) {
        actionTriggered = date;
    }

    public Date getActionTriggered() {
        return actionTriggered;
    }

    public Boolean getCurrent() {
        return current;
    }

    public Boolean getAvoidDifficultManeuversInRerouting() {
        return avoidDifficultManeuversInRerouting;
    }

    public Boolean getAvoidDifficultManeuversInInitialRouting() {
        return avoidDifficultManeuversInInitialRouting;
    }

    /**
     * Returns true only when location and both its latitude and longitude are non-null. A location
     * that has just one coordinate counts as having no position, so callers can rely on both
     * values once this passes.
     */
    public boolean hasLatLng() {
        if (getLocation() == null || getLocation().getLatitude() == null || getLocation().getLongitude() == null) {
            return false;
        }

        return true;
    }

    // Parcelable interface implementation
    public static Parcelable.Creator<Stop> CREATOR = new Creator<Stop>() {
        // Android calls this to rebuild a Stop, and it delegates to the private Parcel
        // constructor, which is the only way the class reads a Parcel.
        public Stop createFromParcel(Parcel source) {
            return new Stop(source);
        }

        // Returns an array of nulls of the requested size, which Android fills when Stops are read
        // as a typed array.
        public Stop[] newArray(int size) {
            return new Stop[size];
        }
    };

    /**
     * 0 means the flattened form holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them, so any change here needs the
     * matching change there. writeValue tags each Boolean or Long with its type, which lets null
     * survive the round trip. Nested Parcelables are written with flags 0.
     */
    public void writeToParcel(Parcel dest, int flags) {
        // stopNumber is unboxed into a primitive long, so it must be non-null before a Stop is
        // parceled.
        dest.writeLong(stopNumber);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(postalCode);
        dest.writeString(country);
        dest.writeParcelable(location, 0);
        dest.writeParcelable(accountManager, 0);
        dest.writeParcelable(contact, 0);
        dest.writeValue(driverLoadUnload);
        dest.writeValue(highValue);
        dest.writeValue(limitCommunication);
        dest.writeValue(locksRequired);
        dest.writeValue(sealRequired);
        dest.writeString(billOfLadingNumber);
        dest.writeString(specialNotes);
        dest.writeString(stopType);
        dest.writeString(stopTypeLabel);
        dest.writeString(commodityTemperatureRange);
        dest.writeString(temperatureSetPoint);
        dest.writeString(product);
        dest.writeString(runMode);
        dest.writeString(purchaseOrder);
        dest.writeValue(weight);
        dest.writeValue(pieces);
        dest.writeValue(pallets);
        dest.writeParcelable(timeWindow, 0);
        // Only the elements' contents are written, with no class names, so the reader must rebuild
        // them with the same CREATOR types, as the constructor does.
        dest.writeTypedList(identifiers);
        dest.writeTypedArray(actions, 0);
        dest.writeValue(expanded);
        dest.writeValue(showWeather);
        dest.writeParcelable(weatherData, 0);
        dest.writeValue(showCurrentLocation);
        dest.writeValue(preventNavigation);
        dest.writeString(routes);
        dest.writeString(feedbackToken);
        dest.writeParcelable(truck, 0);
        dest.writeParcelable(routeOptions, 0);
        // A missing date is written as 0, which the constructor turns back into null.
        dest.writeLong(actionTriggered == null ? 0 : actionTriggered.getTime());
        dest.writeValue(current);
        dest.writeValue(avoidDifficultManeuversInRerouting);
        dest.writeValue(avoidDifficultManeuversInInitialRouting);
    }
}
