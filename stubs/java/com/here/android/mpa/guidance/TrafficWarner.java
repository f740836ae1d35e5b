// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// tells where traffic is. With no traffic data, no notification is ahead of the vehicle or on a route.
package com.here.android.mpa.guidance;

import com.here.android.mpa.routing.Route;

public class TrafficWarner {

    public interface Listener {
        void onTraffic(TrafficNotification notification);
    }

    TrafficWarner() {
    }

    public boolean isAhead(TrafficNotification notification) {
        return false;
    }

    public boolean isOnRoute(Route route, TrafficNotification notification) {
        return false;
    }
}
