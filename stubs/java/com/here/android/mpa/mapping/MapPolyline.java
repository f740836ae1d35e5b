// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a line on the map (drawn by nobody: colour and width are not kept).
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoPolyline;

public class MapPolyline extends MapObject {

    private final GeoPolyline mPolyline;

    public MapPolyline(GeoPolyline polyline) {
        mPolyline = polyline;
    }

    @Override
    public Type getType() {
        return Type.POLYLINE;
    }

    public void setLineColor(int color) {
    }

    public void setLineWidth(int width) {
    }
}
