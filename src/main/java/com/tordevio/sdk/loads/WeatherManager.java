/*
 * Sends one batch weather lookup for a list of stops and reports the result on the event bus.
 * execute builds a JSON array with a zip code per stop, plus coordinates where known, and POSTs it
 * with the session token. Volley then calls one of two listeners. Each outcome becomes a
 * WeatherDataReceivedEvent: the reply's list, an empty list when the reply has none, or null on a
 * request error.
 */
package com.tordevio.sdk.loads;

import android.app.Application;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.loads.event.WeatherDataReceivedEvent;
import com.tordevio.sdk.util.GsonRequest;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.UserAgent;
import com.tordevio.sdk.util.inject.InjectingApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.joda.time.DateTime;

public class WeatherManager {

    /*
     * Date format used by Gson for the weather API.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSZ";

    private static final String LOG_TAG = WeatherManager.class.getName();

    /**
     * These are copied from the config once in the constructor, so execute never sees a later
     * change to the config's base URL.
     */
    private String clientKey;
    private String baseUrl;
    private String version;
    
    @Inject protected IConfig mConfig;
    @Inject protected SessionManager mSessionManager;
    @Inject protected RequestQueue mRequestQueue;
    @Inject protected EventBus mEventBus;

    protected Application mApplication;

    /**
     * The application must be an InjectingApplication or the cast throws; injection comes first
     * because the next lines read mConfig.
     */
    public WeatherManager(Application context) {
        mApplication = context;
        ((InjectingApplication) context).getObjectGraph().inject(this);
        clientKey = mConfig.getClientKey();
        baseUrl = mConfig.getBaseUrl();
    }

    /**
     * The reply is parsed into this type; its weather list stays null when the reply has no such
     * field.
     */
    private class WeatherContainer {
        public List<WeatherData> weather;
    }
    
    /**
     * Returns canned data by index. Index 0 gives an empty WeatherData, and 1, 2 and 4 give filled
     * samples stamped with the current time. Index 3, or any other index, gives null.
     */
    private WeatherData getWeather(int index) {
        WeatherData weather = null;
     
        switch (index) {
        case 0:
            weather = new WeatherData();
            break;
        case 1:
            weather = new WeatherData();
            weather.description = "Mostly sunny";
            weather.temperature = (float) 75;
            weather.temperatureUnits = "F";
            weather.detailsUrl = "http://openweathermap.org/city/2988507";
            weather.updatedAt = new Date();
            break;
        case 2:
            weather = new WeatherData();
            weather.description = "Thunderous lightning";
            weather.temperature = (float) 47;
            weather.temperatureUnits = "F";
            weather.detailsUrl = "http://openweathermap.org/city/2988507";
            weather.updatedAt = new Date();
            break; 
        case 3:
            break;
        case 4:
            weather = new WeatherData();
            weather.description = "Snow Furries";
            weather.temperature = (float) 25;
            weather.temperatureUnits = "F";
            weather.detailsUrl = "http://openweathermap.org/city/2988507";
            weather.updatedAt = new Date();
            break;
        }

        return weather;
    }
    
    public void execute(List<Stop> stops, String date) {

        SessionManager sessionManager = mSessionManager;
        // With no authentication the method returns before any request, so no event is posted for
        // that call.
        if (sessionManager.getAuthentication() == null)
            return;

        final String t = sessionManager.getAuthentication().getToken();

        Map<String, String> headers = UserAgent.createHeaders(mConfig);
        headers.put("Authorization", "Token token=" + t);
        // The Accept header names a version only when version is non-null.
        if (version != null) {
            headers.put("Accept", "application/json; version=" + version);
        } else {
            headers.put("Accept", "application/json");
        }

        String url = baseUrl + "/weather";
        Gson gson;

        // The request body is written with this Gson, which uses DATE_FORMAT, and the same
        // instance is handed to GsonRequest.
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat(DATE_FORMAT);
        gson = builder.create();

        JsonArray weatherRequests = new JsonArray();

        for (Stop stop : stops) {
            double lat = 0;
            double lng = 0;
            if (stop.getLocation() != null) {
                // Coordinates arrive as strings; a non-numeric string makes parseDouble throw out
                // of execute.
                lat = Double.parseDouble(stop.getLocation().getLatitude());
                lng = Double.parseDouble(stop.getLocation().getLongitude());
            }
            String postalCode = stop.getPostalCode();
            JsonObject d = new JsonObject();

            d.addProperty("zip", postalCode);
            // A coordinate equal to 0 is left out, so a stop without a location sends only its
            // zip. For example, lat "41.5" and lng "-87.2" give
            // {"zip":"60601","lat":41.5,"lng":-87.2}.
            if (lat != 0) d.addProperty("lat", lat);
            if (lng != 0) d.addProperty("lng", lng);
            weatherRequests.add(d);
        }
        
        final String body = gson.toJson(weatherRequests);

        Log.d(LOG_TAG, "Weather Url: " + url);
        Log.d(LOG_TAG, "Weather body: " + body);

        GsonRequest<WeatherContainer> request = new GsonRequest<WeatherContainer>(gson, Request.Method.POST, url,
                                                                              WeatherContainer.class, headers, body,
                                                                              new Response.Listener<WeatherContainer>() {
            @Override
            public void onResponse(WeatherContainer result) {
                Log.d(LOG_TAG, "Got response from Weather service. ");
                if (result.weather != null) {
                    Log.d(LOG_TAG, "Weather items found: " + result.weather.size());
                    for (WeatherData weatherData : result.weather) {
                        // Items without an expiry get one four hours after the reply is handled,
                        // so a reply handled at 10:00 expires at 14:00.
                        if (weatherData.expiresAt == null) {
                            weatherData.expiresAt = new DateTime().plusHours(4).toDate();
                        }
                    }

                    mEventBus.post(new WeatherDataReceivedEvent(result.weather));
                } else {
                    Log.i(LOG_TAG, "No weather found.");
                    // An empty list rather than null, so subscribers can tell "no weather" from a
                    // failed request.
                    mEventBus.post(new WeatherDataReceivedEvent(new ArrayList<WeatherData>()));
                }

            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(LOG_TAG, "Error response from Weather service: ", error);
                error.printStackTrace();
                // Null marks the failure case for subscribers.
                mEventBus.post(new WeatherDataReceivedEvent(null));
            }
        });

        mRequestQueue.add(request);
    }

}
