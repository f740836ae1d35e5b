// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a group of map objects.
package com.here.android.mpa.mapping;

import java.util.ArrayList;
import java.util.List;

public class MapContainer extends MapObject {

    private final List<MapObject> mObjects = new ArrayList<>();

    @Override
    public Type getType() {
        return Type.CONTAINER;
    }

    public boolean addMapObject(MapObject object) {
        return object != null && !mObjects.contains(object) && mObjects.add(object);
    }

    public void removeAllMapObjects() {
        mObjects.clear();
    }

    public List<MapObject> getAllMapObjects() {
        return new ArrayList<>(mObjects);
    }

    public void setOverlayType(MapOverlayType type) {
    }
}
