/*
 * Runs location searches for navigation through the HERE search SDK and Volley, and keeps a set of
 * past search terms in shared preferences. geocode and search send SDK requests whose listeners
 * report to the caller's callback and, on success, store the term. The term travels through the
 * mSearchTerm field, which must be set before saveSearchTerm runs and is cleared by it. geocode
 * turns plain "lat,lng" input into a Stop without a request. The corridor search is two chained
 * HTTP calls: corridorSearchShort POSTs the route geometry to get a search link, and its response
 * handler passes that link to corridorSearch, which fetches the results and maps them to PoiAlert
 * objects.
 */
package com.tordevio.app.navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevio.app.Application;
import com.tordevio.app.Config;
import com.tordevio.app.Prefs;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.loads.Coordinate;
import com.tordevio.sdk.loads.Stop;
import com.tordevio.sdk.util.GsonRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.search.DiscoveryLink;
import com.here.android.mpa.search.DiscoveryResult;
import com.here.android.mpa.search.DiscoveryResultPage;
import com.here.android.mpa.search.ErrorCode;
import com.here.android.mpa.search.GeocodeRequest2;
import com.here.android.mpa.search.GeocodeResult;
import com.here.android.mpa.search.PlaceLink;
import com.here.android.mpa.search.ResultListener;
import com.here.android.mpa.search.SearchRequest;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Used for doing a "text" based search (POI, address) to return
 * a set of results. These do not add favorites nor navigate.
 *
 */
public class SearchManager {

    private static final String LOG_TAG = SearchManager.class.getName();

    private static final String CORRIDOR_SEARCH_URL = "https://places.cit.api.here.com/places/v1/browse/by-corridor/short";
    /**
     * Used instead of the full URL when the server system property is set, appended to that server
     * value.
     */
    private static final String CORRIDOR_SEARCH_PATH = "/places/v1/browse/by-corridor/short";

    /**
     * Preference key under which saveSearchTerm writes and getSavedSearches reads the set of
     * terms.
     */
    private static final String SAVED_SEARCHES_KEY = "SAVED_SEARCHES_KEY";

    /**
     * Sent as the w= value after the route points in the corridor request body.
     */
    private static final int DISTANCE_FROM_ROUTE = 1000; // meters

    private static final String HERE_APP_ID_KEY = "com.here.android.maps.appid";
    private static final String HERE_APP_CODE_KEY = "com.here.android.maps.apptoken";

    /**
     * Opened in the constructor on the private "eleos" file; holds the saved search set.
     */
    private SharedPreferences mPreferences;

    @Inject
    protected EventBus mEventBus;

    @Inject
    protected RequestQueue mRequestQueue;

    private Application mApplication;

    /**
     * Term waiting to be stored: set by geocode or the search listener, read by saveSearchTerm,
     * and reset to null afterwards or on failure.
     */
    private String mSearchTerm;

    public enum SearchError {
        NO_RESULTS_FOUND, ERROR
    }

    public enum GeocodeError {
        NO_RESULTS_FOUND, ERROR
    }

    /**
     * A simple interface for returned search results.
     */
    public interface SearchCallback {
        void onResults(List<PlaceLink> places);

        void onSearchError(SearchError error);
    }

    /**
     * A simple interface for returned geocode results.
     */
    public interface GeocodeCallback {
        void onGeocodeSuccess(Stop stop);

        void onGeocodeError(GeocodeError error);
    }

    /**
     * A simple interface for returned POI corridor (gas, rest areas, etc.) search results.
     */
    public interface PoiCallback {
        void onPoiResults(List<PoiAlert> results);
    }

    /**
     * Gson target for the results object of the corridor response; only items is read.
     */
    private class Results {
        List<Item> items;
    }

    /**
     * One corridor result; position holds latitude then longitude, read as position[0] and
     * position[1] in corridorSearch.
     */
    private class Item {
        public String title;
        public String vicinity;
        public Float[] position;
        public Long distance;
    }

    private class Search {
    }

    /**
     * Top-level Gson target for the GET in corridorSearch; if it or its nested results or item
     * list is null, the handler logs that nothing was found.
     */
    private class SearchResults {
        public Search search;
        public Results results;
    }

    /**
     * Gson target for the POST reply in corridorSearchShort; only href is used, as the URL for the
     * follow-up corridorSearch.
     */
    private class SearchContainer {
        public String type;
        public String href;
        public String newCorridorWidth;
    }

    /**
     * Injection must run before any request, because mRequestQueue is only filled from the object
     * graph.
     */
    public SearchManager(Application application) {
        mApplication = application;
        mApplication.getObjectGraph().inject(this);
        mPreferences = mApplication.getSharedPreferences("eleos", Context.MODE_PRIVATE);
    }

    /**
     * Receives the SDK geocode reply for one request and turns the first location into a Stop for
     * the caller's callback.
     */
    private class GeocodeListener implements ResultListener<List<GeocodeResult>> {

        private GeocodeCallback mCallback;

        /**
         * Copied from the outer field when the listener is built, so geocode must set mSearchTerm
         * first. The copy keeps this request's term even if another call overwrites the shared
         * field before this one completes.
         */
        private String mTerm = mSearchTerm;

        public GeocodeListener(GeocodeCallback callback) {
            mCallback = callback;
        }

        @Override
        public void onCompleted(List<GeocodeResult> results, ErrorCode error) {
            // On an SDK failure, ERROR is reported and the pending term is dropped so it is not
            // saved.
            if (error != ErrorCode.NONE) {
                Log.d(LOG_TAG, "Geocode failure: " + error);
                if (mCallback != null) {
                    mCallback.onGeocodeError(GeocodeError.ERROR);
                }
                mSearchTerm = null;
            } else {
                Log.d(LOG_TAG, "Geocode results: " + results.size());
                // A successful call with an empty list is reported as NO_RESULTS_FOUND, not ERROR.
                if (results.size() == 0) {
                    if (mCallback != null) {
                        mCallback.onGeocodeError(GeocodeError.NO_RESULTS_FOUND);
                    }
                    mSearchTerm = null;
                } else {
                    GeocodeResult geocodeResult = null;
                    if (results.size() == 1) {
                        geocodeResult = results.get(0);
                        Log.d(LOG_TAG, "Found single result: " + geocodeResult.getLocation().
                                getCoordinate().getLatitude() + "," + geocodeResult.getLocation()
                                .getCoordinate().getLongitude());
                    } else {
                        // With several matches the first is used without asking the user; the
                        // count is only logged.
                        Log.d(LOG_TAG, "Multiple geocode results found: " + results.size());
                        geocodeResult = results.get(0);
                    }
                    // Puts this request's term back, since saveSearchTerm reads the shared field
                    // and then clears it.
                    mSearchTerm = mTerm;
                    saveSearchTerm();
                    if (mCallback != null) {
                        mCallback.onGeocodeSuccess(
                            NavigationUtil.createStopFromLocation(geocodeResult.getLocation()));
                    }
                }
            }
        }
    }

    /**
     * Adds mSearchTerm to the stored set and clears the field. The caller must set the field
     * first, which is why it runs only after a successful geocode or search.
     */
    private void saveSearchTerm() {
        // Copied into a new set because SharedPreferences does not allow changes to the set
        // returned by getStringSet.
        Set<String> searches =
            new HashSet<>(mPreferences.getStringSet(SAVED_SEARCHES_KEY, new HashSet<String>()));
        // Don't save duplicates.
        if (searches.contains(mSearchTerm)) {
            Log.d(LOG_TAG, "Search term already saved: " + mSearchTerm);
        } else {
            // The size is checked before adding, so the set can reach 26 entries: at 25 a new term
            // is added, making 26, and at 26 any new term is refused.
            if (searches.size() > 25) {
                Log.d(LOG_TAG, "Search limit exceeded, not saved: " + mSearchTerm);
            } else {
                searches.add(new String(mSearchTerm));
                Log.d(LOG_TAG, "Saving search term: " + mSearchTerm);
            }

        }
        Log.d(LOG_TAG, "Saved search count: " + searches.size());
        // The set is written back even when unchanged; commit writes synchronously on the calling
        // thread.
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putStringSet(SAVED_SEARCHES_KEY, searches);
        editor.commit();
        mSearchTerm = null;
    }

    /**
     * Initiate a forward geocode search. This is resolving a supposed address into
     * an actual physical address (resolving a full address from a partial one).
     * A "lat,long" string is turned into a stop directly without a request.
     *
     * @param geocodeString Search string to be used.
     * @param searchArea A GeoCoordinate with lat/long for the search area location.
     * @param callback
     */
    public void geocode(String geocodeString, GeoCoordinate searchArea, GeocodeCallback callback) {
        // First check simple lat-long format.
        Stop stop = checkLatLng(geocodeString);
        if (stop != null) {
            callback.onGeocodeSuccess(stop);
            return;
        }

        // Save the search term for now. If the geocode succeeds, this will get saved.
        // If not, it is cleared.
        mSearchTerm = geocodeString;
        // Created only after mSearchTerm is set, because the listener copies that field when it is
        // constructed.
        GeocodeListener listener = new GeocodeListener(callback);
        GeocodeRequest2 request = new GeocodeRequest2(geocodeString);
        // Limits matches to a radius of 500000 around searchArea.
        request.setSearchArea(searchArea, 500000);
        ErrorCode error = request.execute(listener);
        if (error != ErrorCode.NONE) {
            // The listener will not run, so the callback is notified here.
            Log.d(LOG_TAG, "Geocode failed.");
            mSearchTerm = null;
            if (callback != null) {
                callback.onGeocodeError(GeocodeError.ERROR);
            }
        }
    }

    /**
     * Parses "lat,lng" text into a Stop. For example, "40.5,-75.25" splits into two parts and
     * becomes a Stop. "1,2,3" has three parts and returns null, as does any pair that Coordinate
     * rejects with an exception, so the caller then geocodes the text.
     */
    private Stop checkLatLng(String searchTerm) {
        if ((searchTerm != null) && searchTerm.contains(",")) {
            if (searchTerm.split(",").length == 2) {
                String[] latLng = searchTerm.split(",");
                Stop stop = new Stop();
                try {
                    stop.setLocation(new Coordinate(latLng[0], latLng[1]));
                    return stop;
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns the stored set as-is after logging its entries joined by "|"; the set is empty when
     * nothing was saved.
     */
    public Set<String> getSavedSearches() {
        Set<String> search = mPreferences.getStringSet(SAVED_SEARCHES_KEY, new HashSet<String>());
        StringBuilder searchBuilder = new StringBuilder();
        for (String searchTerm : search) {
            searchBuilder.append(searchTerm).append("|");
        }
        Log.d(LOG_TAG, "Found searches: " + searchBuilder.toString());
        return search;
    }

    /**
     * Initiate a standard "cat-less" discovery/search request. This is resolving
     * a term to a physical business or location, list of, with details to be returned.
     *
     * @param searchTerm
     * @param viewBounds
     * @param callback
     */
    public void search(final String searchTerm, GeoBoundingBox viewBounds, final SearchCallback callback) {
        // Only PLACE results are collected; DISCOVERY links are logged and dropped. An empty page
        // ends with onSearchError(NO_RESULTS_FOUND), any other completion that yields no places
        // with onSearchError(ERROR).
        ResultListener<DiscoveryResultPage> listener = new ResultListener<DiscoveryResultPage>() {
            @Override
            public void onCompleted(DiscoveryResultPage results, ErrorCode error) {
                // On an SDK error this list stays empty, and the code falls through to report
                // ERROR.
                List<PlaceLink> places = new ArrayList<>();
                if (error != ErrorCode.NONE) {
                    Log.d(LOG_TAG, "Discovery failure: " + error);
                } else {
                    // No results found.
                    if (results.getItems().size() == 0) {
                        if (callback != null) {
                            callback.onSearchError(SearchError.NO_RESULTS_FOUND);
                        }
                        return;
                    }
                    else {
                        Log.d(LOG_TAG, "Discovery results: " + results.getItems().size());
                        // Result types other than PLACE and DISCOVERY match no case and are
                        // skipped.
                        for (DiscoveryResult data : results.getItems()) {
                            switch (data.getResultType()) {
                                case PLACE:
                                    PlaceLink place = (PlaceLink) data;
                                    Log.d(LOG_TAG, "PlaceLink: " + place.getTitle() +
                                        ", " + place.getVicinity());
                                    places.add(place);
                                    break;
                                case DISCOVERY:
                                    DiscoveryLink discovery = (DiscoveryLink) data;
                                    Log.d(LOG_TAG, "DiscoveryLink: " + discovery.getTitle() +
                                        ", " + discovery.getVicinity());
                                    break;
                            }
                        }
                    }
                }
                // The term is saved only when at least one place was found.
                if (places.size() > 0) {
                    mSearchTerm = searchTerm;
                    saveSearchTerm();
                    if (callback != null) {
                        callback.onResults(places);
                    }
                } else {
                    if (callback != null) {
                        callback.onSearchError(SearchError.ERROR);
                    }
                }
            }
        };

        // Searches within the given viewport bounds; results arrive later in listener.
        new SearchRequest(searchTerm).setMapViewport(viewBounds).execute(listener);
    }

    /**
     * Initiate a "corridor" POI request along a supplied route.
     * First step is to get the Corridor object. Second step is to execute the search.
     */
    public void corridorSearchShort(final String searchTerm, Route route, final PoiCallback poiCallback) {
        Gson gson = new GsonBuilder().create();
        // The app id and code for the corridor request come from the stored identity.
        Authentication auth = Prefs.getIdentity(mApplication);
        // Without a stored identity and its HERE credentials the method returns silently and poiCallback
        // is never called.
        if (auth == null || auth.getHereCredentials() == null) {
            return;
        }

        StringBuilder builder = new StringBuilder();
        // The server setting that Config reads points the corridor search at the same server.
        String server = System.getProperty(Config.SERVER_URL_PROPERTY);
        builder.append(server != null ? server + CORRIDOR_SEARCH_PATH : CORRIDOR_SEARCH_URL);
        builder.append("?app_id=" + auth.getHereCredentials().appId);
        builder.append("&app_code=" + auth.getHereCredentials().appCode);
        // The POST asks for petrol stations; corridorSearch later changes this parameter in the
        // returned link.
        builder.append("&cat=petrol-station");
        builder.append("&pretty");

        StringBuilder routeBuilder = new StringBuilder();

        routeBuilder.append("[");
        // Builds "[lat,lng|lat,lng|...];w=1000". For example, points (1.0,2.0) and (3.0,4.0) give
        // "[1.0,2.0|3.0,4.0];w=1000".
        for (GeoCoordinate coord : route.getRouteGeometry()) {
            routeBuilder.append(coord.getLatitude()).append(",").append(coord.getLongitude()).append("|");
        }
        // Drops the "|" that the loop leaves after the last point.
        routeBuilder.setLength(routeBuilder.length() - 1);
        routeBuilder.append("];w=" + DISTANCE_FROM_ROUTE);

        // Build the json object with the route.
        JsonObject json = new JsonObject();
        // Serialized by Gson, this object is the POST body.
        json.addProperty("route", routeBuilder.toString());

        Map<String, String> params = new HashMap<String, String>();
        params.put("route", routeBuilder.toString());

        String url = builder.toString();

        Map<String, String> headers = new HashMap<String, String>();
        // Tells the server to read the body as JSON.
        headers.put("Content-type", "application/json");

        GsonRequest<SearchContainer> corridorRequest = new GsonRequest<>(gson,
            Request.Method.POST, url, SearchContainer.class, headers, gson.toJson(json), new Response.Listener<SearchContainer>() {
            @Override
            public void onResponse(SearchContainer container) {
                // Chains the second step: the href in this reply is the GET URL for the actual
                // search.
                corridorSearch(searchTerm, container.href, poiCallback);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged; poiCallback is not called.
                Log.d(LOG_TAG, "Corridor error: " + error + ", " + error.getStackTrace().toString());
            }
        });

        // Uses a 15-second timeout, a single retry and Volley's default backoff multiplier.
        corridorRequest.setRetryPolicy(new DefaultRetryPolicy(
            15000,
            1, // One retry.
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add request to queue.
        mRequestQueue.add(corridorRequest);
    }

    /**
     * Fetches POIs from a corridor link made by corridorSearchShort and turns each item into a
     * PoiAlert for poiCallback. The name argument is not used in the request.
     */
    public void corridorSearch(final String name, String corridor, final PoiCallback poiCallback) {
        Gson gson = new GsonBuilder().create();

        // Replaces the category filter in the link with a name filter, so the same corridor is
        // searched for weigh stations instead of petrol stations. A link without that text is used
        // unchanged.
        corridor = corridor.replace("cat=petrol-station", "name=weigh+station");

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-type", "application/json");

        GsonRequest<SearchResults> corridorRequest = new GsonRequest<>(gson,
            Request.Method.GET, corridor, SearchResults.class, headers, null,
            new Response.Listener<SearchResults>() {
                @Override
                public void onResponse(SearchResults response) {
                    // A missing results object or item list is only logged and poiCallback is not
                    // called. An empty item list still gives the callback an empty list.
                    if ((response == null) || (response.results == null) || (response.results.items == null)) {
                        Log.d(LOG_TAG, "No Corridor results found.");
                    } else {
                        Log.d(LOG_TAG, "Corridor response: " + response.results.items.size());
                        List<PoiAlert> pois = new ArrayList<>();
                        for (Item item : response.results.items) {
                            // The Float values are unboxed and widened to double for the
                            // coordinate.
                            GeoCoordinate coord =
                                new GeoCoordinate(item.position[0], item.position[1]);
                            PoiAlert poi =
                                new PoiAlert(coord, item.title, item.vicinity, item.distance);
                            pois.add(poi);
                        }
                        if (poiCallback != null) {
                            poiCallback.onPoiResults(pois);
                        }
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Only logged; poiCallback is not notified.
                    Log.d(LOG_TAG, "Corridor error: " + error + ", " + error.getStackTrace().toString());
                }
            });

        corridorRequest.setRetryPolicy(new DefaultRetryPolicy(
            15000,
            1, // One retry.
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Add request to queue.
        mRequestQueue.add(corridorRequest);
    }
}
