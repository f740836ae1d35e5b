// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a run of route pieces.
package com.here.android.mpa.routing;

import java.util.ArrayList;
import java.util.List;

public class RouteElements {

    private final List<RouteElement> mElements;

    RouteElements(List<RouteElement> elements) {
        mElements = elements;
    }

    public List<RouteElement> getElements() {
        return new ArrayList<>(mElements);
    }
}
