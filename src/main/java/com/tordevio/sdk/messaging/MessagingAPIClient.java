/*
 * Sends form-style requests to the inbox service through a shared Volley queue. send builds the
 * URL from the configured base, adds the client headers, an Accept header and a token header when
 * it has an authentication, and queues the request. getJSON and postJSON wrap the caller's
 * listener so that the body is parsed into a JSONObject first, and a body that is not valid JSON
 * goes to the error listener instead. One shared date format, used under a lock, both reads and
 * writes the service's timestamps.
 */
package com.tordevio.sdk.messaging;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.util.FormRequest;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.UserAgent;
import com.tordevio.sdk.util.inject.InjectingApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST client of the legacy inbox. Paths are relative to the messaging base URL, or to the base
 * URL when the config has no messaging one; a leading "/" is allowed. Dates travel as ISO 8601
 * UTC with milliseconds.
 */
public class MessagingAPIClient {
    private static final String LOG_TAG = MessagingAPIClient.class.getName();

    /**
     * Set by the object-graph injection in the constructor; these are null until then.
     */
    @Inject protected IConfig mConfig;
    @Inject protected RequestQueue mRequestQueue;

    /**
     * May be null; requests are then sent with no Authorization header.
     */
    protected Authentication mAuthentication;
    /** Guarded by itself: SimpleDateFormat is not thread-safe. */
    protected final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    /**
     * The application context must be an InjectingApplication, or the cast throws; injection runs
     * first, so the fields are filled before anything else uses them.
     */
    public MessagingAPIClient(Context context, Authentication authentication) {
        ((InjectingApplication) context.getApplicationContext()).getObjectGraph().inject(this);
        mAuthentication = authentication;
        // The Z in the pattern is only a literal character, so without the UTC zone the text would
        // be read and written in the device's local time.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** The string value of a key; null when the key is missing or JSON null. */
    public String saneString(JSONObject json, String key) {
        // isNull is true for a missing key as well as for JSON null. For other values optString
        // gives the text form, so a number 42 comes back as "42".
        return json.isNull(key) ? null : json.optString(key, null);
    }

    /** The date value of a key; null when the key is missing or JSON null. */
    public Date parsePreciseDate(JSONObject json, String key) throws ParseException {
        String value = saneString(json, key);
        if (value == null) {
            return null;
        }
        synchronized (mDateFormat) {
            // Text without the .SSS milliseconds or the trailing Z does not match the pattern and
            // throws ParseException.
            return mDateFormat.parse(value);
        }
    }

    public String formatDate(Date date) {
        synchronized (mDateFormat) {
            return mDateFormat.format(date);
        }
    }

    public void getJSON(String path, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The parameters and headers are passed to FormRequest as they are; the reply body reaches
        // listener only after it parses as a JSON object.
        send(Request.Method.GET, path, params, jsonListener(listener, errorListener), errorListener);
    }

    public void postJSON(String path, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, path, params, jsonListener(listener, errorListener), errorListener);
    }

    /**
     * Gives the caller the raw body, with no JSON parsing.
     */
    public void put(String path, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        send(Request.Method.PUT, path, params, listener, errorListener);
    }

    protected void send(int method, String path, Map<String, String> params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The messaging base URL wins when set; otherwise the general base URL is used.
        String base = mConfig.getMessagingBaseUrl() != null ? mConfig.getMessagingBaseUrl() : mConfig.getBaseUrl();
        // The leading slash is removed so the joined URL has exactly one slash: "/inbox" and
        // "inbox" both give base + "/inbox".
        String url = base + "/" + (path.startsWith("/") ? path.substring(1) : path);

        Map<String, String> headers = UserAgent.createHeaders(mConfig);
        if (mAuthentication != null) {
            // The token is read when each request is built, so a token change shows in the next
            // request.
            headers.put("Authorization", "Token token=" + mAuthentication.getToken());
        }
        headers.put("Accept", "application/json");

        Log.v(LOG_TAG, "Request " + method + " " + url);
        // Only queues the request; one of the two listeners is called later, when Volley delivers
        // the result.
        mRequestQueue.add(new FormRequest(method, url, params, headers, listener, errorListener));
    }

    /**
     * Turns a string listener into a JSON one, so each request ends in exactly one of the two
     * callbacks.
     */
    protected Response.Listener<String> jsonListener(final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject json;
                try {
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    // The JSONException is kept as the cause of the VolleyError the caller
                    // receives.
                    errorListener.onErrorResponse(new VolleyError("Invalid JSON response.", e));
                    return;
                }
                // Called outside the try, so an exception thrown by the caller's own listener is
                // not reported as invalid JSON.
                listener.onResponse(json);
            }
        };
    }
}
