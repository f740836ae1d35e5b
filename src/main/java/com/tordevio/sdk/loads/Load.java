/*
 * Models one load with its stops, shipper, consignee, actions and display fields, and answers
 * questions about the stop list: ordering by stop number, lookup by number, the current stop, the
 * first and last stop, and whether weather is shown. Boolean and Integer fields may be null, and
 * their getters turn null into false or 0. Every stop-list helper treats a null list as empty.
 * Parceling goes through the JSON form made by LoadManager.createGson, so reading and writing must
 * keep using that same Gson setup.
 */
package com.tordevio.sdk.loads;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordevio.sdk.util.Action;
import com.tordevio.sdk.util.Truck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A load as the loads service sends it (JSON keys are the field names) and as LoadManager stores
 * it. It goes through a Parcel as its stored JSON, so every field survives the trip.
 */
public class Load implements Parcelable {
    protected String id;
    protected String orderNumber;
    protected String displayIdentifier;
    protected String displayIdentifierTitle;
    protected String customerName;
    protected String loadStatus;
    protected String loadStatusLabel;
    protected String loadStatusTitle;
    protected String pickupTitle;
    protected String specialNotes;
    protected String stopListLabel;
    protected Boolean current;
    protected Boolean active;
    protected Integer sort;
    protected Date dispatch;
    protected Stop shipper;
    protected Stop consignee;
    protected List<Stop> stops;
    protected Action[] actions;
    protected List<Identifier> fields;
    protected List<String> stickers;
    protected List<Attachment> attachments;
    protected Boolean tripPlannerEnabled;
    protected Boolean preventNavigation;
    protected String routeAnalysisJavascriptUrl;
    protected Truck truck;
    protected RouteOptions routeOptions;
    protected List<String> searchLayers;
    /**
     * Set by setActionTriggered and cleared, along with each stop's own value, by
     * clearWorkflowActions.
     */
    protected Date actionTriggered;

    public Load() {
    }

    public String getId() {
        return id;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getDisplayIdentifier() {
        return displayIdentifier;
    }

    public String getDisplayIdentifierTitle() {
        return displayIdentifierTitle;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getLoadStatus() {
        return loadStatus;
    }

    public String getLoadStatusLabel() {
        return loadStatusLabel;
    }

    public String getLoadStatusTitle() {
        return loadStatusTitle;
    }

    public String getPickupTitle() {
        return pickupTitle;
    }

    public String getSpecialNotes() {
        return specialNotes;
    }

    public String getStopListLabel() {
        return stopListLabel;
    }

    /** A missing flag counts as false. */
    public boolean getCurrent() {
        return current != null && current;
    }

    public boolean getActive() {
        return active != null && active;
    }

    /**
     * A null sort reads as 0, so it cannot be told apart from an explicit 0.
     */
    public int getSort() {
        return sort == null ? 0 : sort;
    }

    public Date getDispatch() {
        return dispatch;
    }

    public Stop getShipper() {
        return shipper;
    }

    public Stop getConsignee() {
        return consignee;
    }

    public List<Stop> getStops() {
        return stops;
    }

    public int getStopCount() {
        return stops == null ? 0 : stops.size();
    }

    /**
     * A new list of the stops ordered by stop number; empty when there are none.
     */
    public List<Stop> getSortedStopList() {
        // Works on a copy, so sorting never reorders the load's own stops list.
        ArrayList<Stop> sorted = new ArrayList<Stop>();
        if (stops != null) {
            sorted.addAll(stops);
        }
        Collections.sort(sorted, new Comparator<Stop>() {
            @Override
            public int compare(Stop lhs, Stop rhs) {
                // A missing stop number counts as 0, so such a stop sorts with stop 0, ahead of
                // stop 1; Collections.sort is stable, so stops with equal numbers keep their list
                // order. Example: numbers 3, null, 1 sort to null, 1, 3.
                long l = lhs.getStopNumber() == null ? 0 : lhs.getStopNumber();
                long r = rhs.getStopNumber() == null ? 0 : rhs.getStopNumber();
                // Compares explicitly rather than subtracting, so large stop numbers cannot
                // overflow the result.
                return l < r ? -1 : (l == r ? 0 : 1);
            }
        });
        return sorted;
    }

    /**
     * The stop with this stop number (not a list index), or null.
     */
    public Stop getStop(Long stopNumber) {
        if (stops != null && stopNumber != null) {
            for (Stop stop : stops) {
                // Matching is by equals on the boxed number, so getStop(2L) finds the stop
                // numbered 2 wherever it sits in the list.
                if (stopNumber.equals(stop.getStopNumber())) {
                    return stop;
                }
            }
        }
        return null;
    }

    public Stop getStop(int stopNumber) {
        // Boxes the int as a Long so it goes through the same equals match; getStop(3) gives the
        // same result as getStop(3L).
        return getStop(Long.valueOf(stopNumber));
    }

    /**
     * The first stop flagged current, or null.
     */
    public Stop getCurrentStop() {
        if (stops != null) {
            for (Stop stop : stops) {
                // A null flag counts as false; if several stops are flagged, the first in list
                // order wins, not the lowest stop number.
                if (stop.getCurrent() != null && stop.getCurrent()) {
                    return stop;
                }
            }
        }
        return null;
    }

    public boolean isFirstStop(Stop stop) {
        // Each call sorts a fresh copy. Stops are compared by stop number, not by identity, so a
        // different object with the same number also matches; a null stop or an empty list gives
        // false.
        List<Stop> sorted = getSortedStopList();
        return stop != null && !sorted.isEmpty()
                && sorted.get(0).getStopNumber().equals(stop.getStopNumber());
    }

    public boolean isLastStop(Stop stop) {
        List<Stop> sorted = getSortedStopList();
        // Works like isFirstStop but against the highest stop number; with one stop, that stop is
        // both first and last.
        return stop != null && !sorted.isEmpty()
                && sorted.get(sorted.size() - 1).getStopNumber().equals(stop.getStopNumber());
    }

    public Action[] getActions() {
        return actions;
    }

    public List<Identifier> getFields() {
        return fields;
    }

    public List<String> getStickers() {
        return stickers;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public boolean isTripPlannerEnabled() {
        return tripPlannerEnabled != null && tripPlannerEnabled;
    }

    public boolean isPreventNavigation() {
        return preventNavigation != null && preventNavigation;
    }

    /**
     * The load shows weather while any of its stops does.
     */
    public boolean isWeatherShown() {
        if (stops != null) {
            for (Stop stop : stops) {
                // Returns at the first stop that shows weather; no stops gives false.
                if (stop.isShowWeather()) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getRouteAnalysisJavascriptUrl() {
        return routeAnalysisJavascriptUrl;
    }

    public Truck getTruck() {
        return truck;
    }

    public RouteOptions getRouteOptions() {
        return routeOptions;
    }

    public List<String> getSearchLayers() {
        return searchLayers;
    }

    public Date getActionTriggered() {
        return actionTriggered;
    }

    public void setActionTriggered(Date date) {
        actionTriggered = date;
    }

    /**
     * Ends every pending workflow action, on the load and on each of its stops.
     */
    public void clearWorkflowActions() {
        // Clears the load's own flag first; shipper and consignee are cleared on their own because
        // they are held in fields separate from the stops list.
        actionTriggered = null;
        if (shipper != null) {
            shipper.setActionTriggered(null);
        }
        if (consignee != null) {
            consignee.setActionTriggered(null);
        }
        if (stops != null) {
            for (Stop stop : stops) {
                stop.setActionTriggered(null);
            }
        }
    }

    public static final Parcelable.Creator<Load> CREATOR = new Creator<Load>() {
        public Load createFromParcel(Parcel source) {
            // Reads the single JSON string that writeToParcel wrote and rebuilds the whole load,
            // stops included, with Gson.
            return LoadManager.createGson().fromJson(source.readString(), Load.class);
        }

        public Load[] newArray(int size) {
            return new Load[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // One string holds the whole load; the flags argument is not used.
        dest.writeString(LoadManager.createGson().toJson(this));
    }
}
