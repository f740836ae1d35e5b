/*
 * Keeps an in-memory list of rescan requests, replaced whole by each successful synchronize, and
 * sends declines to the server. Each call goes through the Volley queue with the same auth
 * headers, and results come back as EventBus events posted from the listeners. Every method that
 * touches the list is synchronized on the instance, and getRescanRequests hands out a copy, so
 * callers can iterate while a response replaces the contents. reset and destroyEverything both
 * empty the list.
 */
package com.tordevio.sdk.scanning;

import android.app.Application;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.annotations.SerializedName;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.scanning.event.RescanRequestUpdateFailedEvent;
import com.tordevio.sdk.scanning.event.RescanRequestUpdateSucceededEvent;
import com.tordevio.sdk.scanning.event.SynchronizeEndedEvent;
import com.tordevio.sdk.scanning.event.SynchronizeFailedEvent;
import com.tordevio.sdk.scanning.event.SynchronizeStartedEvent;
import com.tordevio.sdk.util.FormRequest;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.UserAgent;
import com.tordevio.sdk.util.inject.InjectingApplication;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Keeps the driver's open rescan requests (in memory, as the server last listed them), and
 * declines them. A request is completed on the server by the upload of a document that names it
 * (upload_token[rescan_request_id]); the app then drops it locally with deleteLocalRequest.
 */
public class RescanManager {
    private static final String LOG_TAG = RescanManager.class.getName();

    /**
     * The list is fetched at this path under the base URL, and a decline is sent to this path plus
     * "/" and the encoded id.
     */
    private static final String SERVICE_PATH = "/rescan_requests";
    /**
     * Timeout in milliseconds for each attempt.
     */
    private static final int SERVICE_TIMEOUT = 15000;

    @Inject protected RequestQueue mRequestQueue;
    @Inject protected EventBus mEventBus;
    @Inject protected IConfig mConfig;
    @Inject protected SessionManager mSessionManager;

    protected Application mApplication;
    /**
     * The list object never changes. Its contents change only through the synchronized methods.
     */
    protected final List<RescanRequest> mRequests = new ArrayList<RescanRequest>();

    public RescanManager(Application context) {
        mApplication = context;
        ((InjectingApplication) context).getObjectGraph().inject(this);
    }

    /**
     * Fetches the open rescan requests; posts SynchronizeStartedEvent, then SynchronizeEndedEvent
     * once they are kept, or SynchronizeFailedEvent.
     */
    public void synchronize() {
        FormRequest req = new FormRequest(Request.Method.GET, mConfig.getDriveAxleBaseUrl() + SERVICE_PATH,
                new HashMap<String, String>(), createHeaders(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // When the JSON has no rescan_requests field, Gson leaves the list null,
                        // and setRescanRequests then empties the kept list.
                        ListResponse list = RescanRequest.GSON.fromJson(response, ListResponse.class);
                        setRescanRequests(list.rescanRequests);
                        mEventBus.post(new SynchronizeEndedEvent());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(LOG_TAG, "Error from rescan service: " + error);
                        mEventBus.post(new SynchronizeFailedEvent());
                    }
                });
        // Allows one retry after the first 15-second attempt of this GET.
        req.setRetryPolicy(new DefaultRetryPolicy(SERVICE_TIMEOUT, 1, 1.0f));
        // Started is posted before the request is queued, so subscribers get it before any Ended
        // or Failed event for this call.
        mEventBus.post(new SynchronizeStartedEvent());
        mRequestQueue.add(req);
    }

    /**
     * Declines a request for the given reason; posts RescanRequestUpdateSucceededEvent (the request
     * is then dropped locally) or RescanRequestUpdateFailedEvent.
     */
    public void declineRescan(final RescanRequest request, String declineReasonId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("status", "declined");
        params.put("decline_reason_id", declineReasonId);
        // The id is encoded into the URL path, so characters such as "/" do not change the path.
        FormRequest req = new FormRequest(Request.Method.PUT,
                mConfig.getDriveAxleBaseUrl() + SERVICE_PATH + "/" + Uri.encode(request.getId()),
                params, createHeaders(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The request is dropped locally only after the server accepted the
                        // decline. On failure it stays in the list.
                        deleteLocalRequest(request.getId());
                        mEventBus.post(new RescanRequestUpdateSucceededEvent());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(LOG_TAG, "Error declining rescan request: " + error);
                        mEventBus.post(new RescanRequestUpdateFailedEvent());
                    }
                });
        // Zero retries: a timeout or error goes straight to the failure event, and the PUT is sent
        // once per call.
        req.setRetryPolicy(new DefaultRetryPolicy(SERVICE_TIMEOUT, 0, 1.0f));
        mRequestQueue.add(req);
    }

    public synchronized void setRescanRequests(List<RescanRequest> requests) {
        // Clearing before adding means null leaves an empty list rather than the old one.
        mRequests.clear();
        if (requests != null) {
            mRequests.addAll(requests);
        }
    }

    /**
     * A copy of the kept requests.
     */
    public synchronized List<RescanRequest> getRescanRequests() {
        return new ArrayList<RescanRequest>(mRequests);
    }

    /**
     * The kept request with this id, or null.
     */
    public synchronized RescanRequest getRequest(String id) {
        for (RescanRequest request : mRequests) {
            // Requests with a null id are skipped, and a null id argument never matches.
            if (request.getId() != null && request.getId().equals(id)) {
                return request;
            }
        }
        return null;
    }

    public synchronized void deleteLocalRequest(String id) {
        // This reuses getRequest on the same monitor and removes the first match only. An unknown
        // id changes nothing.
        RescanRequest request = getRequest(id);
        if (request != null) {
            mRequests.remove(request);
        }
    }

    /**
     * Counts kept requests whose load id equals loadId: with two of three requests on load "A",
     * "A" gives 2, and a null loadId gives 0.
     */
    public synchronized long rescanRequestsForLoad(String loadId) {
        long count = 0;
        for (RescanRequest request : mRequests) {
            if (loadId != null && loadId.equals(request.getLoadId())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Forgets the kept requests (a new session).
     */
    public void reset() {
        setRescanRequests(null);
    }

    /**
     * Has the same effect as reset.
     */
    public void destroyEverything() {
        setRescanRequests(null);
    }

    protected Map<String, String> createHeaders() {
        Map<String, String> headers = UserAgent.createHeaders(mConfig);
        // The document service's own token once the DriveAxle session is held, else the platform's.
        Authentication auth = mSessionManager.getAuthentication();
        // Needs a current authentication from the SessionManager, since auth is dereferenced
        // directly.
        headers.put("Authorization", "Token token=" + (auth.isDriveAxleAuthenticated()
                ? auth.getDriveAxleAuthentication().getToken() : auth.getToken()));
        headers.put("Accept", "application/json");
        return headers;
    }

    /**
     * Maps the response's top-level object, whose rescan_requests array becomes the list.
     */
    protected static class ListResponse {
        @SerializedName("rescan_requests")
        protected List<RescanRequest> rescanRequests;
    }
}
