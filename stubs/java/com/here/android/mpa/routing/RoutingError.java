// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// why a route calculation failed.
package com.here.android.mpa.routing;

public enum RoutingError {
    NONE, INSUFFICIENT_MAP_DATA, GRAPH_DISCONNECTED, GRAPH_DISCONNECTED_CHECK_OPTIONS, NETWORK_COMMUNICATION,
    NO_CONNECTIVITY, INVALID_OPERATION, VIOLATES_OPTIONS, ROUTING_CANCELLED
}
