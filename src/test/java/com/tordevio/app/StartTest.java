/*
 * Runs the app's start-up under Robolectric against a StandInServer that is started before each
 * test and stopped after it. One test validates the application's object graph. The other launches
 * the dashboard with no identity and lands on the login screen, where a sign-in without a password
 * fails. It then signs in and compares the dashboard's card headers and drawer labels with the
 * first seeded account's identity, read from the same server's seed.
 */
package com.tordevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tordevio.app.action.DrawerItem;
import com.tordevio.app.action.DrawerListFragment;
import com.tordevio.app.dashboard.DashboardActivity;
import com.tordevio.app.dashboard.DashboardJobsTest;
import com.tordevio.sdk.util.inject.InjectingApplication;
import com.tordevio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: the real Application graph, the launcher with no stored identity, signing in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StandInServer mServer;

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

    /** Every class in the modules' injects links, the keys of @Named fields included. */
    @Test
    public void graphLinksEveryInjectedClass() {
        // validate throws IllegalStateException when it finds a problem, and only the message
        // about unused provider methods is accepted here. A message of any other kind fails the
        // assert, and an exception of another type fails the test.
        try {
            ((InjectingApplication) RuntimeEnvironment.getApplication()).getObjectGraph().validate();
        } catch (IllegalStateException e) {
            // Linking passed; what is left is the lint of provide methods that no field asks for.
            assertTrue(e.getMessage(), e.getMessage().startsWith("You have these unused @Provider methods"));
        }
    }

    @Test
    public void launcherShowsLoginThenDashboardOfTheIdentity() throws Exception {
        // With no identity stored, the dashboard built here leads to the login screen, which is
        // the activity AppStart.follow answers and the next line checks.
        Activity screen = AppStart.follow(Robolectric.buildActivity(DashboardActivity.class).setup().get());
        assertEquals(LoginActivity.class, screen.getClass());
        EditText user = (EditText) screen.findViewById(R.id.login_username);
        EditText password = (EditText) screen.findViewById(R.id.login_password);

        user.setText("driver");
        screen.findViewById(R.id.login_sign_in).performClick();
        // Only the user name is set, so this click must leave the required-field error on the
        // password field and keep the login screen in front.
        AppStart.settle(300);
        assertEquals(screen.getString(R.string.login_error_field_required), String.valueOf(password.getError()));
        assertEquals(LoginActivity.class, AppStart.follow(screen).getClass());

        password.setText("truck2026");
        screen.findViewById(R.id.login_sign_in).performClick();
        AppStart.settle(2000);
        DashboardActivity dashboard = (DashboardActivity) AppStart.follow(screen);

        // The expected headers and menu labels come from the first seeded account's identity, so a
        // change to the seed changes what the test demands.
        JsonObject identity = mServer.seed("auth").getAsJsonArray("accounts").get(0).getAsJsonObject()
                .getAsJsonObject("identity");
        String shown = DashboardJobsTest.shown(dashboard.getWindow().getDecorView());
        for (JsonElement card : identity.getAsJsonArray("dashboard")) {
            String header = card.getAsJsonObject().get("header").getAsString();
            assertTrue(header + " in:\n" + shown, shown.contains(header));
        }
        List<String> menu = new ArrayList<String>();
        for (JsonElement item : identity.getAsJsonArray("menu")) {
            menu.add(item.getAsJsonObject().get("label").getAsString());
        }
        ListAdapter drawer = ((DrawerListFragment) dashboard.getSupportFragmentManager()
                .findFragmentById(R.id.drawer_menu_container)).getListAdapter();
        List<String> labels = new ArrayList<String>();
        // Reads every item of the drawer's adapter, not only the rows on screen, and casts each to
        // DrawerItem for its label.
        for (int i = 0; i < drawer.getCount(); i++) {
            labels.add(((DrawerItem) drawer.getItem(i)).getLabel());
        }
        // List equality checks count and order, so the drawer must hold exactly the seeded menu
        // labels in seed order.
        assertEquals(menu, labels);
    }
}
