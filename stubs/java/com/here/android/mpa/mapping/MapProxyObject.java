// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// an object of the map's own data that a tap can select. The stand-in has no such data.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.ViewObject;

public abstract class MapProxyObject extends ViewObject {

    public enum Type { TRAFFIC_EVENT }

    public abstract Type getType();

    @Override
    public ViewObject.Type getBaseType() {
        return ViewObject.Type.PROXY_OBJECT;
    }
}
