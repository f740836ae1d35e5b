package com.tordevio.sdk.auth;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tordevio.sdk.auth.event.DriveAxleAuthSucceededEvent;
import com.tordevio.sdk.auth.event.DriveAxleVerifySucceededEvent;
import com.tordevio.sdk.auth.event.LoginFailedEvent;
import com.tordevio.sdk.auth.event.LoginSucceededEvent;
import com.tordevio.sdk.auth.event.VerifyFailedEvent;
import com.tordevio.sdk.auth.event.VerifySucceededEvent;
import com.tordevio.sdk.util.GsonRequest;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.UserAgent;
import com.tordevio.sdk.util.inject.InjectingApplication;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.Map;

import javax.inject.Inject;

/**
 * Signs the driver in, verifies the stored identity (sending device hints and changed settings),
 * and opens and verifies the DriveAxle document session. Every call answers through the bus:
 * Login/Verify/DriveAxle success and failure events.
 */
public class AuthManager {
    private static final String LOG_TAG = AuthManager.class.getName();

    public static final String AUTH_LAST_SYNCED = "AUTH_LAST_SYNCED";
    static final String LOGIN_PATH = "/authentication";
    static final String VERIFY_PATH = "/authentication/verify";
    static final String DRIVE_AXLE_AUTH_PATH = "/drive_axle/authentication";
    static final String DRIVE_AXLE_VERIFY_PATH = "/drive_axle/verify";

    @Inject protected RequestQueue mRequestQueue;
    @Inject protected EventBus mEventBus;
    @Inject protected IConfig mConfig;

    protected Application mApplication;
    protected final Gson mGson = new Gson();

    public AuthManager(Application application) {
        mApplication = application;
        ((InjectingApplication) application).getObjectGraph().inject(this);
    }

    /**
     * Signs in with user name and password. Posts LoginSucceededEvent with the identity, or
     * LoginFailedEvent (bad login when the server refuses the credentials).
     */
    public void login(String username, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        send(mConfig.getBaseUrl() + LOGIN_PATH, null, body, Authentication.class,
                new Response.Listener<Authentication>() {
                    @Override
                    public void onResponse(Authentication auth) {
                        setLastSynced(mApplication, mConfig, new Date());
                        mEventBus.post(new LoginSucceededEvent(auth));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(LOG_TAG, "Login failed: " + error);
                        boolean bad = isRefused(error);
                        mEventBus.post(new LoginFailedEvent(bad
                                ? "The user name or password is not correct."
                                : "Unable to reach the server. Please try again.", bad));
                    }
                });
    }

    public void verify(Authentication auth, Map<String, String> hints) {
        verify(auth, hints, null);
    }

    /**
     * Sends the identity's token with the device hints (e.g. the push registration id) and the
     * changed settings (field code to value). Posts VerifySucceededEvent with the fresh identity,
     * which keeps the DriveAxle session of the old one, or VerifyFailedEvent (bad login when the
     * server refuses the token). Without an identity nothing is sent.
     */
    public void verify(final Authentication auth, Map<String, String> hints, JsonObject settings) {
        if (auth == null) {
            Log.d(LOG_TAG, "No identity to verify.");
            return;
        }
        JsonObject body = new JsonObject();
        body.add("hints", mGson.toJsonTree(hints));
        if (settings != null) {
            body.add("settings", settings);
        }
        send(mConfig.getBaseUrl() + VERIFY_PATH, auth.getToken(), body, Authentication.class,
                new Response.Listener<Authentication>() {
                    @Override
                    public void onResponse(Authentication fresh) {
                        if (fresh.getDriveAxleAuthentication() == null) {
                            fresh.setDriveAxleAuthentication(auth.getDriveAxleAuthentication());
                        }
                        setLastSynced(mApplication, mConfig, new Date());
                        mEventBus.post(new VerifySucceededEvent(fresh));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(LOG_TAG, "Verify failed: " + error);
                        mEventBus.post(new VerifyFailedEvent(isRefused(error)));
                    }
                });
    }

    /**
     * Opens a DriveAxle session with the platform token and posts DriveAxleAuthSucceededEvent with
     * the identity that now holds it. A failure is only logged; the identity stays without one.
     */
    public void authenticateDriveAxle(final Authentication auth) {
        send(mConfig.getDriveAxleBaseUrl() + DRIVE_AXLE_AUTH_PATH, auth.getToken(), new JsonObject(),
                DriveAxleAuthentication.class, new Response.Listener<DriveAxleAuthentication>() {
                    @Override
                    public void onResponse(DriveAxleAuthentication driveAxle) {
                        auth.setDriveAxleAuthentication(driveAxle);
                        mEventBus.post(new DriveAxleAuthSucceededEvent(auth));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(LOG_TAG, "DriveAxle authentication failed: " + error);
                    }
                });
    }

    public void verifyDriveAxle(Authentication auth) {
        verifyDriveAxle(auth, null);
    }

    /**
     * Verifies the DriveAxle session, sending the push token when there is one, and posts
     * DriveAxleVerifySucceededEvent with the refreshed session. When the service refuses the
     * session token, a new session is opened instead.
     */
    public void verifyDriveAxle(final Authentication auth, String pushToken) {
        if (!auth.isDriveAxleAuthenticated()) {
            authenticateDriveAxle(auth);
            return;
        }
        JsonObject body = new JsonObject();
        if (pushToken != null) {
            body.addProperty("push_token", pushToken);
        }
        send(mConfig.getDriveAxleBaseUrl() + DRIVE_AXLE_VERIFY_PATH, auth.getDriveAxleAuthentication().getToken(),
                body, DriveAxleAuthentication.class, new Response.Listener<DriveAxleAuthentication>() {
                    @Override
                    public void onResponse(DriveAxleAuthentication driveAxle) {
                        auth.setDriveAxleAuthentication(driveAxle);
                        mEventBus.post(new DriveAxleVerifySucceededEvent(auth));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(LOG_TAG, "DriveAxle verify failed: " + error);
                        if (isRefused(error)) {
                            auth.setDriveAxleAuthentication(null);
                            authenticateDriveAxle(auth);
                        }
                    }
                });
    }

    /**
     * On logout: drops requests still in flight and the last-synced time.
     */
    public void destroyEverything() {
        mRequestQueue.cancelAll(this);
        SharedPreferences prefs = mApplication.getSharedPreferences(mConfig.getClientKey(), Context.MODE_PRIVATE);
        prefs.edit().remove(AUTH_LAST_SYNCED).commit();
    }

    /**
     * When sign in or verify last succeeded, or null if never.
     */
    public static Date getLastSynced(Context context, IConfig config) {
        SharedPreferences prefs = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
        long time = prefs.getLong(AUTH_LAST_SYNCED, 0);
        return time == 0 ? null : new Date(time);
    }

    protected static void setLastSynced(Context context, IConfig config, Date date) {
        SharedPreferences prefs = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
        prefs.edit().putLong(AUTH_LAST_SYNCED, date.getTime()).commit();
    }

    /**
     * True when the server answered 401 or 403, i.e. it refused the credentials or token.
     */
    protected static boolean isRefused(VolleyError error) {
        return error.networkResponse != null
                && (error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403);
    }

    private <T> void send(String url, String token, JsonObject body, Class<T> clazz,
                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
        Map<String, String> headers = UserAgent.createHeaders(mConfig);
        headers.put("Accept", "application/json");
        if (token != null) {
            headers.put("Authorization", "Token token=" + token);
        }
        GsonRequest<T> request = new GsonRequest<T>(mGson, Request.Method.POST, url, clazz, headers,
                body.toString(), listener, errorListener);
        request.setTag(this);
        mRequestQueue.add(request);
    }
}
