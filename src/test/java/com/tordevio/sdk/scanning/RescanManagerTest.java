/*
 * Syncs the rescan requests seeded on a StandInServer through RescanManager and then declines one.
 * It checks the local state, and the server's seed shows the decline was stored. Each step waits
 * on a Listener latch that the matching event on the app's EventBus counts down.
 * ScanningTestApp.await pumps the main looper while it waits.
 */
package com.tordevio.sdk.scanning;

import com.google.gson.JsonObject;
import com.tordevio.sdk.scanning.event.RescanRequestUpdateSucceededEvent;
import com.tordevio.sdk.scanning.event.SynchronizeEndedEvent;
import com.tordevio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = ScanningTestApp.class)
public class RescanManagerTest {
    private StandInServer mServer;

    public static class Listener {
        /**
         * Each latch starts at one, so the first matching event releases the wait.
         */
        final CountDownLatch synced = new CountDownLatch(1);
        final CountDownLatch updated = new CountDownLatch(1);

        public void onEvent(SynchronizeEndedEvent event) {
            synced.countDown();
        }

        public void onEvent(RescanRequestUpdateSucceededEvent event) {
            updated.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = new StandInServer();
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        com.tordevio.app.AppStart.resetEventBus();
    }

    @Test
    public void syncsTheSeededRequestAndDeclinesIt() throws Exception {
        ScanningTestApp app = (ScanningTestApp) RuntimeEnvironment.getApplication();
        RescanManager manager = app.getObjectGraph().get(RescanManager.class);
        Listener listener = new Listener();
        // The listener goes on the app's mEventBus, the bus the graph provides, and not on the
        // default bus.
        app.mEventBus.register(listener);

        manager.synchronize();
        ScanningTestApp.await(listener.synced);
        RescanRequest request = manager.getRequest("7");
        assertEquals("1001", request.getLoadNumber());
        // The request's load number is 1001, while rescanRequestsForLoad is asked for L-1001 and
        // finds one request.
        assertEquals(1, manager.rescanRequestsForLoad("L-1001"));

        // The decline reason at index 1 is used; the seed below must then hold 2 as
        // decline_reason_id.
        manager.declineRescan(request, request.getAvailableDeclineReasons().get(1).getId());
        ScanningTestApp.await(listener.updated);
        // Once the update has succeeded, the declined request is gone from the manager.
        assertNull(manager.getRequest("7"));
        JsonObject stored = mServer.seed("scanning").getAsJsonObject("drivers").getAsJsonObject("driver")
                .getAsJsonArray("rescan_requests").get(0).getAsJsonObject();
        assertEquals("declined", stored.get("status").getAsString());
        assertEquals("2", stored.get("decline_reason_id").getAsString());
    }
}
