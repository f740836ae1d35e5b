/*
 * Fetches points of interest from a remote POI service over Volley and reports results on the
 * injected EventBus as PoiListReceivedEvent. The constructor injects its fields through the
 * application's object graph, then reads settings from the injected config. execute sends a GET
 * with the coordinates and radius in the query string, while corridorSearch POSTs a corridor shape
 * built from routes. Both send the session token in the headers and parse the JSON reply into the
 * private PoisContainer; an absent list becomes an empty one.
 */
package com.tordevio.app.search;

import android.app.Application;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevio.app.search.event.PoiListReceivedEvent;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.util.GsonRequest;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.UserAgent;
import com.tordevio.sdk.util.inject.InjectingApplication;
import com.here.android.mpa.routing.Route;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class PoiManager {
    private static final String LOG_TAG = PoiManager.class.getName();

    @Inject protected EventBus mEventBus;
    @Inject protected RequestQueue mRequestQueue;
    @Inject protected SessionManager mSessionManager;
    @Inject protected IConfig mConfig;

    protected Application mApplication;
    private String clientKey;
    private String baseUrl;
    private String version;

    public PoiManager(Application application) {
        this.mApplication = application;
        ((InjectingApplication) mApplication).getObjectGraph().inject(this);
        // mConfig is only set by the injection just above, so these reads must follow it; an
        // Application that is not an InjectingApplication makes that cast throw
        // ClassCastException.
        clientKey = mConfig.getClientKey();
        baseUrl = mConfig.getBaseUrl();
        version = mConfig.getLoadServiceVersion();
    }


    public void execute(double latitude, double longitude, float searchRadius) {
        // The token comes from the current session and is sent as "Token token=<token>" on every
        // request.
        String token = mSessionManager.getAuthentication().getToken();
        Map<String, String> headers = UserAgent.createHeaders(mConfig);
        headers.put("Authorization", "Token token=" + token);
        headers.put("Accept", "application/json");

        StringBuilder url = new StringBuilder(baseUrl + "/pois");
        // For lat 52.5, lng 13.4 and radius 5.0 this gives
        // "<baseUrl>/pois?lat=52.5&lng=13.4&radius=5.0", using Java's default number-to-text
        // formatting.
        url.append("?lat=").append(latitude)
                .append("&lng=").append(longitude)
                .append("&radius=").append(searchRadius);

        GsonRequest<PoisContainer> request =
                new GsonRequest<>(url.toString(),
                        PoisContainer.class,
                        headers,
                        new Response.Listener<PoisContainer>() {
                            @Override
                            public void onResponse(PoisContainer poisContainer) {
                                List<Poi> pois = poisContainer.pois;
                                // A reply without a "pois" key leaves the list null, so an empty
                                // list is posted instead and subscribers get a non-null list on
                                // success.
                                if (pois != null) {
                                    Log.d(LOG_TAG, "Pois found: " + pois.size());
                                    mEventBus.post(new PoiListReceivedEvent(pois));
                                } else
                                    mEventBus.post(new PoiListReceivedEvent(new ArrayList<Poi>()));
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures here are only logged and no event is posted, so subscribers
                        // hear nothing back for a failed execute.
                        Log.d(LOG_TAG, "Error response from POI service: ", error);
                        error.printStackTrace();
                    }
                });

        mRequestQueue.add(request);
    }

    public void corridorSearch(List<Route> routes, List<String> routeIds, SearchOptions searchOptions, String loadId) {

        long start = System.currentTimeMillis();
        // The shape is built on the calling thread before queuing, and is final so the getBody
        // override below can capture it.
        final String shape = CorridorWriter.INSTANCE.toJson(routes, routeIds, searchOptions, loadId);
        long end = System.currentTimeMillis();
        // Integer division by 1000 reports whole seconds, so 1500 ms logs 1 and anything under a
        // second logs 0.
        Log.d(LOG_TAG, "Time to polyline: " + ((end - start) / 1000));

        String token = mSessionManager.getAuthentication().getToken();
        Map<String, String> headers = UserAgent.createHeaders(mConfig);
        headers.put("Authorization", "Token token=" + token);
        headers.put("Accept", "application/json");

        // Same endpoint as execute but with no query string; the POST method and body carry the
        // search instead.
        StringBuilder url = new StringBuilder(baseUrl + "/pois");

        GsonRequest<PoisContainer> request =
                new GsonRequest<PoisContainer>(Request.Method.POST,
                        url.toString(),
                        PoisContainer.class,
                        headers,
                        new Response.Listener<PoisContainer>() {
                            @Override
                            public void onResponse(PoisContainer poisContainer) {
                                List<Poi> pois = poisContainer.pois;
                                if (pois != null) {
                                    Log.d(LOG_TAG, "Pois found: " + pois.size());
                                    mEventBus.post(new PoiListReceivedEvent(pois));
                                } else
                                    mEventBus.post(new PoiListReceivedEvent(new ArrayList<Poi>()));
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(LOG_TAG, "Error response from POI service: ", error);
                        error.printStackTrace();
                        // Unlike execute, a failure posts an event with a null list, letting
                        // subscribers tell a failure apart from an empty result.
                        mEventBus.post(new PoiListReceivedEvent(null));
                    }
                }
                ) {
                    // The corridor shape is sent as the POST body
                    @Override
                    public byte[] getBody() {
                        // getBytes uses the platform default charset to encode the shape text.
                        return shape.getBytes();
                    }
                };
        // A 20000 ms timeout with 0 retries means a slow corridor search fails once rather than
        // sending the POST again.
        request.setRetryPolicy(new DefaultRetryPolicy(
                20000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        mRequestQueue.add(request);

    }

    /**
     * Gson fills this from the reply, so the field name pois must match the JSON key.
     */
    private class PoisContainer {
        public List<Poi> pois;

        public PoisContainer() {}
    }
}
