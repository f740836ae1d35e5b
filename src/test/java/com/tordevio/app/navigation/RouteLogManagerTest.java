package com.tordevio.app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.google.gson.JsonObject;
import com.tordevio.app.routing.RouteAnalysisResult;
import com.tordevio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/**
 * Route logs sent to the stand-in server, and kept for a resend while it can't be reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NavigationTestApplication.class)
public class RouteLogManagerTest {
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        // The logs go out on AsyncTask's serial executor, which a task left from an earlier test
        // can hold; this test's tasks get their own threads.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        mServer = new StandInServer();
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        com.tordevio.app.AppStart.resetEventBus();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        assertTrue(com.tordevio.app.AppStart.settleUntil(condition, 10000));
    }

    private JsonObject logs() {
        return mServer.seed("navigation").getAsJsonObject("routeLogs");
    }

    @Test
    public void aFreeRouteLogIsSentAndAnUnsentOneIsResentLater() throws Exception {
        RouteLogManager manager = new RouteLogManager(RuntimeEnvironment.getApplication());

        // A route to a search result has no load.
        RouteAnalysisResult free = new RouteAnalysisResult();
        free.routeId = "r-free";
        free.serializedRoute = "{\"id\":\"r-free\",\"points\":[]}";
        manager.sendLogSync(free);
        await(() -> logs().has("r-free"));
        JsonObject log = logs().getAsJsonObject("r-free");
        assertFalse(log.has("loadId"));
        assertEquals("r-free", log.getAsJsonObject("route").get("id").getAsString());

        // No connection (the server setting points at a closed loopback port): the log waits in
        // the cache until the next resend.
        String baseUrl = System.getProperty("tordevio.server.url");
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("tordevio.server.url", "http://127.0.0.1:" + closedPort);
        RouteAnalysisResult offline = new RouteAnalysisResult();
        offline.routeId = "r-offline";
        manager.sendLogSync(offline);
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "route_analysis/r-offline.json.gz");
        await(file::exists);

        System.setProperty("tordevio.server.url", baseUrl);
        manager.checkForAndResendFiles();
        // Waits for every cached log (r-free too, if the stop cut off its answer) so that no upload is
        // left blocking AsyncTask's serial executor for the next test.
        await(() -> logs().has("r-offline") && file.getParentFile().list().length == 0);
    }
}
