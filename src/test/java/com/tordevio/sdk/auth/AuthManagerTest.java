/*
 * Runs AuthManager, taken from the application's object graph, against a StandInServer, while a
 * Recorder registered on the default EventBus keeps the last login or verify event. Each test
 * calls login or verify. awaitEvent then pumps the main looper until the Recorder's field is set,
 * and the test casts the result to the event type it expects, so an event of any other type fails
 * with a ClassCastException. The cases are the seeded sign-in, a wrong password and an unknown
 * token.
 */
package com.tordevio.sdk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.tordevio.sdk.auth.event.LoginFailedEvent;
import com.tordevio.sdk.auth.event.LoginSucceededEvent;
import com.tordevio.sdk.auth.event.VerifyFailedEvent;
import com.tordevio.sdk.util.DashboardItem;
import com.tordevio.sdk.util.inject.InjectingApplication;
import com.tordevio.standin.StandInServer;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign in and verify through the app's own graph (AuthManager, the bus) against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    private StandInServer mServer;
    private AuthManager mAuthManager;
    private EventBus mBus;
    /**
     * JUnit builds a new test instance per test, so each test starts with a fresh Recorder whose
     * event is null.
     */
    private final Recorder mSubscriber = new Recorder();

    /** Public, so that EventBus can call its handlers. */
    public static class Recorder {
        /**
         * Volatile so that a write from the delivering thread is seen by awaitEvent's polling.
         * Only the latest event is kept, and a later one overwrites an earlier one.
         */
        volatile Object event;
        /**
         * EventBus picks among these same-named handlers by parameter type, so each handler
         * records one event class.
         */
        public void onEvent(LoginSucceededEvent e) { event = e; }
        public void onEvent(LoginFailedEvent e) { event = e; }
        public void onEvent(VerifyFailedEvent e) { event = e; }
    }

    @Before
    public void setUp() throws Exception {
        mServer = new StandInServer();
        mServer.start();
        InjectingApplication app = (InjectingApplication) RuntimeEnvironment.getApplication();
        mAuthManager = app.getObjectGraph().get(AuthManager.class);
        // The Recorder sits on the default bus, so these tests pass only if AuthManager posts its
        // results there.
        mBus = EventBus.getDefault();
        mBus.register(mSubscriber);
    }

    @After
    public void tearDown() throws Exception {
        mBus.unregister(mSubscriber);
        mServer.stop();
        com.tordevio.app.AppStart.resetEventBus();
    }

    private Object awaitEvent() throws InterruptedException {
        // At most 500 rounds of idling and a 10 ms sleep, about five seconds, before the null
        // check below fails with its message.
        for (int i = 0; i < 500 && mSubscriber.event == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no event arrived", mSubscriber.event);
        return mSubscriber.event;
    }

    @Test
    public void signInPostsTheSeededIdentity() throws Exception {
        // These credentials must match the server's seeded driver. The assertions below then read
        // the token, theme, dashboard and menu from that seed.
        mAuthManager.login("driver", "truck2026");
        Authentication auth = ((LoginSucceededEvent) awaitEvent()).getAuthentication();
        assertEquals("standin-token-driver", auth.getToken());
        assertEquals("driver", auth.getUsername());
        assertEquals("#0A7E8C", auth.getTheme().getPrimaryColorHex());
        // The first dashboard item must be of type LOADS, and the menu must hold at least one
        // entry.
        assertEquals(DashboardItem.Type.LOADS, auth.getDashboard().get(0).getType());
        assertFalse(auth.getMenu().isEmpty());
    }

    @Test
    public void wrongPasswordPostsBadLoginFailure() throws Exception {
        mAuthManager.login("driver", "wrong");
        // The failure has to carry the bad-login flag, so a failure of any other kind does not
        // pass.
        assertTrue(((LoginFailedEvent) awaitEvent()).isBadLogin());
    }

    @Test
    public void verifyingAnUnknownTokenIsABadLogin() throws Exception {
        // Gson sets only the token, and every other Authentication field keeps its default.
        Authentication unknown = new Gson().fromJson("{\"token\":\"no-such-token\"}", Authentication.class);
        // Verification runs with an empty map of extra values.
        mAuthManager.verify(unknown, new HashMap<String, String>());
        assertTrue(((VerifyFailedEvent) awaitEvent()).isBadLogin());
    }
}
