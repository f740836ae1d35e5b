// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// the layer a container is drawn in (the stand-in draws none).
package com.here.android.mpa.mapping;

public enum MapOverlayType { ROAD_OVERLAY }
