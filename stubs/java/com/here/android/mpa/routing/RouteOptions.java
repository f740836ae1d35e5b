// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// what a route request asks for. The stand-in's router has no road data: it uses the transport
// mode for the travel speed and keeps the truck and road settings as given.
package com.here.android.mpa.routing;

import java.util.Date;
import java.util.EnumSet;

public class RouteOptions {

    /**
     * Only car and truck modes exist in this stub, while the HERE SDK's TransportMode also offers
     * others, such as PEDESTRIAN.
     */
    public enum TransportMode { CAR, TRUCK }

    public enum SpeedProfile { DEFAULT, FAST }

    public enum TimeType { DEPARTURE, ARRIVAL }

    public enum TruckType { STRAIGHT, TRACTOR_TRUCK }

    public enum TunnelCategory { UNDEFINED, B, C, D, E }

    public enum HazardousGoodType {
        EXPLOSIVE, GAS, FLAMMABLE, COMBUSTIBLE, ORGANIC, POISON, RADIOACTIVE, CORROSIVE,
        POISONOUS_INHALATION, HARMFUL_TO_WATER, OTHER
    }

    private TransportMode transportMode = TransportMode.CAR;
    private SpeedProfile speedProfile = SpeedProfile.DEFAULT;
    private Date time;
    private TimeType timeType = TimeType.DEPARTURE;
    private int startDirection = -1;
    private boolean truckDifficultTurnsAllowed = true;
    private float truckHeight;
    private float truckLength;
    private float truckWidth;
    private float truckLimitedWeight;
    private float truckWeightPerAxle;
    private int truckTrailersCount;
    private TruckType truckType = TruckType.STRAIGHT;
    private EnumSet<HazardousGoodType> truckShippedHazardousGoods = EnumSet.noneOf(HazardousGoodType.class);
    private TunnelCategory truckTunnelCategory = TunnelCategory.UNDEFINED;
    private boolean tollRoadsAllowed = true;
    private boolean dirtRoadsAllowed = true;
    private boolean tunnelsAllowed = true;

    public void setTransportMode(TransportMode mode) {
        transportMode = mode;
    }

    public TransportMode getTransportMode() {
        return transportMode;
    }

    public void setSpeedProfile(SpeedProfile profile) {
        speedProfile = profile;
    }

    public void setTime(Date date, TimeType type) {
        time = date;
        timeType = type;
    }

    /** Degrees, 0 = north; -1 for any. */
    public void setStartDirection(int degrees) {
        startDirection = degrees;
    }

    public void setTruckDifficultTurnsAllowed(boolean allowed) {
        truckDifficultTurnsAllowed = allowed;
    }

    public boolean isTruckDifficultTurnsAllowed() {
        return truckDifficultTurnsAllowed;
    }

    /** Meters. */
    public void setTruckHeight(float meters) {
        truckHeight = meters;
    }

    /** Meters. */
    public void setTruckLength(float meters) {
        truckLength = meters;
    }

    /** Meters. */
    public void setTruckWidth(float meters) {
        truckWidth = meters;
    }

    /** Metric tons. */
    public void setTruckLimitedWeight(float tons) {
        truckLimitedWeight = tons;
    }

    /** Metric tons. */
    public void setTruckWeightPerAxle(float tons) {
        truckWeightPerAxle = tons;
    }

    public void setTruckTrailersCount(int count) {
        truckTrailersCount = count;
    }

    public void setTruckType(TruckType type) {
        truckType = type;
    }

    public void setTruckShippedHazardousGoods(EnumSet<HazardousGoodType> goods) {
        truckShippedHazardousGoods = goods;
    }

    public void setTruckTunnelCategory(TunnelCategory category) {
        truckTunnelCategory = category;
    }

    public void setTollRoadsAllowed(boolean allowed) {
        tollRoadsAllowed = allowed;
    }

    public void setDirtRoadsAllowed(boolean allowed) {
        dirtRoadsAllowed = allowed;
    }

    public void setTunnelsAllowed(boolean allowed) {
        tunnelsAllowed = allowed;
    }
}
