// Stand-in for the HERE map SDK (com.here.android.mpa), which no registry serves. Written from the app's calls;
// a text search in the local list of places (see Places), nearest to the map viewport's centre
// first. The answer arrives on the main thread after execute() has returned.
package com.here.android.mpa.search;

import com.here.android.mpa.common.Engine;
import com.here.android.mpa.common.GeoBoundingBox;

import java.util.ArrayList;
import java.util.List;

public class SearchRequest {

    private final String mQuery;
    private GeoBoundingBox mViewport;

    public SearchRequest(String query) {
        mQuery = query;
    }

    public SearchRequest setMapViewport(GeoBoundingBox viewport) {
        mViewport = viewport;
        return this;
    }

    public ErrorCode execute(final ResultListener<DiscoveryResultPage> listener) {
        if (mQuery == null) {
            return ErrorCode.INVALID_PARAMETERS;
        }
        final List<DiscoveryResult> items = new ArrayList<>();
        for (Places.Place place : Places.find(mQuery, mViewport == null ? null : mViewport.getCenter())) {
            items.add(new PlaceLink(place.title, place.vicinity, place.position));
        }
        Engine.handler().post(() -> listener.onCompleted(new DiscoveryResultPage(items), ErrorCode.NONE));
        return ErrorCode.NONE;
    }
}
