/*
 * Drives the loads managers against a StandInServer, with the session signed in by setting an
 * Authentication directly on the module's session manager. Each test starts a sync or weather
 * request and waits in await for the matching event to appear in the synchronized mEvents list. It
 * then reads the stored data back through the manager's loader with loadInBackground and compares
 * it with the server's seed. await and idle run the main looper and sleep between checks. setUp
 * signs in before registering the Recorder, and a test may sign in again or change the seed before
 * syncing.
 */
package com.tordevio.sdk.loads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.loads.dao.LineItem;
import com.tordevio.sdk.loads.dao.Todo;
import com.tordevio.sdk.loads.dao.Truck;
import com.tordevio.sdk.loads.event.PayrollChangedEvent;
import com.tordevio.sdk.loads.event.SynchronizeEndedEvent;
import com.tordevio.sdk.loads.event.SynchronizeFailedEvent;
import com.tordevio.sdk.loads.event.TodosChangedEvent;
import com.tordevio.sdk.loads.event.TruckChangedEvent;
import com.tordevio.sdk.loads.event.WeatherDataReceivedEvent;
import com.tordevio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The loads managers against the stand-in server, signed in as its seeded driver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoadsTestApplication.class)
public class LoadsSyncTest {
    private StandInServer mServer;
    private LoadsTestApplication mApp;
    /**
     * Synchronized because handlers may add events from another thread while await iterates.
     * Iteration still holds the list's lock explicitly, as a synchronized list requires.
     */
    private final List<Object> mEvents = Collections.synchronizedList(new ArrayList<Object>());

    /** Records what the managers post. */
    public class Recorder {
        /**
         * An inner, non-static class, so that its handlers add to this test's mEvents. The bus
         * selects the handler by event type.
         */
        public void onEvent(SynchronizeEndedEvent e) { mEvents.add(e); }
        public void onEvent(SynchronizeFailedEvent e) { mEvents.add(e); }
        public void onEvent(TruckChangedEvent e) { mEvents.add(e); }
        public void onEvent(PayrollChangedEvent e) { mEvents.add(e); }
        public void onEvent(TodosChangedEvent e) { mEvents.add(e); }
        public void onEvent(WeatherDataReceivedEvent e) { mEvents.add(e); }
    }

    @Before
    public void setUp() throws Exception {
        mServer = new StandInServer();
        mServer.start();
        mApp = (LoadsTestApplication) RuntimeEnvironment.getApplication();
        // The token is set before any manager is built. The rejected-sync test replaces it with
        // one the server does not know.
        signIn("standin-token-driver");
        mApp.mModule.eventBus.register(new Recorder());
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        com.tordevio.app.AppStart.resetEventBus();
    }

    @Test
    public void loadSyncStoresTheDriversLoadsAndTheirScript() {
        LoadManager manager = new LoadManager(mApp);
        manager.synchronize();
        await(SynchronizeEndedEvent.class);

        // Read from local storage after the sync, so the count reflects what the sync stored, not
        // the server reply itself.
        List<Load> loads = manager.createLoader(mApp).loadInBackground().getLoads();
        assertEquals(2, loads.size());
        Load load = manager.getCurrentLoad();
        assertEquals("L-1001", load.getId());
        assertEquals(3, load.getStopCount());
        assertEquals("Cross Dock", load.getStop(2).getName());
        assertEquals(Long.valueOf(1), load.getCurrentStop().getStopNumber());
        assertTrue(load.isLastStop(load.getStop(3L)));

        String url = load.getRouteAnalysisJavascriptUrl();
        // The script arrives separately from the load sync, so getRouteAnalysisJS stays null until
        // it is fetched. Polling gives up after 200 idle rounds, about four seconds, and the
        // contains check then fails.
        for (int i = 0; i < 200 && manager.getRouteAnalysisJS(url) == null; i++) {
            idle();
        }
        assertTrue(manager.getRouteAnalysisJS(url).contains("function analyzeRoute"));
    }

    @Test
    public void loadSyncRejectedByTheServerPostsFailed() {
        // This overwrites the token that setUp stored, so the server refuses the sync and the
        // manager must stay unloaded.
        signIn("unknown-token");
        LoadManager manager = new LoadManager(mApp);
        manager.synchronize();
        await(SynchronizeFailedEvent.class);
        assertFalse(manager.isLoaded());
    }

    @Test
    public void truckSyncStoresTheTruck() {
        TruckManager manager = new TruckManager(mApp);
        manager.synchronize();
        await(TruckChangedEvent.class);

        Truck truck = manager.createLoader(mApp, 0L).loadInBackground();
        assertEquals("Truck 42", truck.getName());
        // The latitude is compared with a tolerance of 1e-6.
        assertEquals(41.8781, truck.getLatitude(), 1e-6);
    }

    @Test
    public void payrollSyncStoresThePayItems() {
        PayrollManager manager = new PayrollManager(mApp);
        manager.synchronize();
        await(PayrollChangedEvent.class);

        List<LineItem> items = manager.createLoader(mApp, 0).loadInBackground();
        assertEquals(2, items.size());
        assertEquals("2026-12-12", items.get(0).getKey());
        // The details string of the first pay item must contain 2310.
        assertTrue(items.get(0).getStringDetails().contains("2310"));

        // The next sync lists a new pay item last: the stored items keep the server's order.
        JsonObject added = new JsonObject();
        added.addProperty("key", "2026-11-28");
        added.addProperty("label", "Week ending 11/28");
        // Appending to the JSON returned by seed changes what the server sends on the next sync,
        // which is where the third item comes from.
        mServer.seed("loads").getAsJsonObject("drivers").getAsJsonObject("driver").getAsJsonArray("paychecks").add(added);
        // await returns the first matching event in the list. Without this clear, the earlier
        // PayrollChangedEvent would satisfy it at once, and the items could be read before the
        // second sync stores them.
        mEvents.clear();
        manager.synchronize();
        await(PayrollChangedEvent.class);
        items = manager.createLoader(mApp, 0).loadInBackground();
        assertEquals("2026-12-12 2026-12-05 2026-11-28",
                items.get(0).getKey() + " " + items.get(1).getKey() + " " + items.get(2).getKey());
    }

    @Test
    public void todoSyncStoresTheTodos() {
        TodoManager manager = new TodoManager(mApp);
        manager.synchronize();
        await(TodosChangedEvent.class);

        List<Todo> todos = manager.createLoader(mApp).loadInBackground();
        assertEquals(3, todos.size());
        assertEquals(Todo.Type.WATCH_VIDEO, todos.get(1).getTodoType());
        assertEquals("video-winter", todos.get(1).getProperties().get("video-handle").getAsString());
        assertFalse(todos.get(2).isSupported());
        // After a sync, the last-synced text must be something other than Never.
        assertFalse("Never".equals(manager.getLastSynced()));
    }

    @Test
    public void weatherAnswersAStopsWeather() {
        Stop stop = new Stop();
        stop.setPostalCode("60601");
        // A single stop that has only a postal code, with null as the second argument.
        new WeatherManager(mApp).execute(Collections.singletonList(stop), null);
        WeatherDataReceivedEvent event = await(WeatherDataReceivedEvent.class);

        WeatherData weather = event.getWeather().get(0);
        assertEquals("Light snow", weather.description);
        // The advisory URL ends with the stop's postal code, 60601.
        assertEquals("https://weather.example/advisory/60601", weather.advisories[0].getUrl());
        assertNotNull(weather.updatedAt);
        assertNotNull(weather.expiresAt);
    }

    private void signIn(String token) {
        // The JSON is built by string concatenation, so a token containing a quote would break the
        // parse. Only the token and username are set.
        mApp.mModule.sessionManager.setAuthentication(new Gson().fromJson(
                "{\"token\": \"" + token + "\", \"username\": \"driver\"}", Authentication.class));
    }

    private <T> T await(Class<T> type) {
        // Up to 500 rounds with a 20 ms sleep each, about ten seconds, before the AssertionError
        // naming the missing type. Events of other types are skipped and left in the list.
        for (int i = 0; i < 500; i++) {
            // The lock is released before idle(), so handlers running during the pause can still
            // add to the list.
            synchronized (mEvents) {
                for (Object e : mEvents) {
                    if (type.isInstance(e)) {
                        return type.cast(e);
                    }
                }
            }
            idle();
        }
        throw new AssertionError("No " + type.getSimpleName() + " posted");
    }

    private void idle() {
        // Running the main looper delivers anything posted to it. The sleep gives background work
        // time to finish between checks.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt is rethrown as an unchecked exception, so await and the test methods
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
