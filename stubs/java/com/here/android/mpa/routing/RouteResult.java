// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// one computed route and the request options it breaks.
package com.here.android.mpa.routing;

import java.util.EnumSet;

public class RouteResult {

    public enum ViolatedOption { BLOCKED_AREA }

    private final Route mRoute;
    private final EnumSet<ViolatedOption> mViolatedOptions;

    RouteResult(Route route, EnumSet<ViolatedOption> violatedOptions) {
        mRoute = route;
        mViolatedOptions = violatedOptions;
    }

    public Route getRoute() {
        return mRoute;
    }

    public EnumSet<ViolatedOption> getViolatedOptions() {
        return EnumSet.copyOf(mViolatedOptions);
    }
}
