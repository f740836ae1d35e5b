// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a traffic event shown on the map. The stand-in has no traffic data, so none is ever created.
package com.here.android.mpa.mapping;

public class TrafficEventObject extends MapProxyObject {

    private final TrafficEvent mEvent;

    TrafficEventObject(TrafficEvent event) {
        mEvent = event;
    }

    @Override
    public Type getType() {
        return Type.TRAFFIC_EVENT;
    }

    public TrafficEvent getTrafficEvent() {
        return mEvent;
    }
}
