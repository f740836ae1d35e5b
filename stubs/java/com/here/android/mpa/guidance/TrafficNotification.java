// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// traffic on or near the route. The stand-in has no traffic data, so none is ever reported.
package com.here.android.mpa.guidance;

import java.util.ArrayList;
import java.util.List;

public class TrafficNotification {

    private final List<TrafficNotificationInfo> mInfo;

    TrafficNotification(List<TrafficNotificationInfo> info) {
        mInfo = info;
    }

    public List<TrafficNotificationInfo> getInfoList() {
        return new ArrayList<>(mInfo);
    }
}
