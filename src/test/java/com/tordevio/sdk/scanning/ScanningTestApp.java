package com.tordevio.sdk.scanning;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.google.gson.Gson;
import com.tordevio.app.Config;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.util.inject.InjectingApplication;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scanning SDK's part of the app graph (the app layer's AppModule does the same): the app's
 * Config, Volley, an EventBus and a session signed in as the seeded driver. It is its own module
 * (ScanningTestApp$$ModuleAdapter).
 */
public class ScanningTestApp extends InjectingApplication {
    final EventBus mEventBus = new EventBus();
    final SessionManager mSessionManager = new SessionManager();
    RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        // Volley.newRequestQueue names Apache HttpClient (for API < 9), which the JVM cannot load here
        mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
        mRequestQueue.start();
        mSessionManager.setAuthentication(new Gson().fromJson(
                "{\"token\": \"standin-token-driver\", \"username\": \"driver\","
                        + " \"drive-axle\": {\"token\": \"da-standin-token-driver\"}}", Authentication.class));
        super.onCreate();
    }

    @Override
    protected List<Object> getModules() {
        List<Object> modules = new ArrayList<Object>();
        modules.add(this);
        return modules;
    }

    Config newConfig() {
        return new Config();
    }

    /** Waits for the latch while running what Volley and the workers post to the main thread. */
    static void await(CountDownLatch latch) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!latch.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
