// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a computed route shown on the map.
package com.here.android.mpa.mapping;

import com.here.android.mpa.routing.Route;

public class MapRoute extends MapObject {

    private final Route mRoute;

    public MapRoute(Route route) {
        mRoute = route;
    }

    @Override
    public Type getType() {
        return Type.ROUTE;
    }

    public Route getRoute() {
        return mRoute;
    }
}
