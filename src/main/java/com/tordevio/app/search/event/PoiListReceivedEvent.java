package com.tordevio.app.search.event;

import com.tordevio.app.search.Poi;

import java.util.List;

/**
 * The answer of a POI search: the POIs found, or null when the search failed.
 */
public class PoiListReceivedEvent {
    private final List<Poi> mPoiList;

    public PoiListReceivedEvent(List<Poi> poiList) {
        mPoiList = poiList;
    }

    public List<Poi> getPoiList() {
        return mPoiList;
    }
}
