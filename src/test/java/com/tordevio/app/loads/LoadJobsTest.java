package com.tordevio.app.loads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.text.Spanned;
import android.text.style.URLSpan;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.tordevio.app.AppStart;
import com.tordevio.app.Config;
import com.tordevio.app.R;
import com.tordevio.app.dashboard.DashboardActivity;
import com.tordevio.app.dashboard.DashboardJobsTest;
import com.tordevio.app.dashboard.LoadItemFragment;
import com.tordevio.app.loads.event.UpdateLoadsEvent;
import com.tordevio.app.messaging.MessagingJobsTest;
import com.tordevio.app.messaging.NewConversationActivity;
import com.tordevio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * The load screens, reached from the dashboard as the seeded driver, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadJobsTest {

    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new StandInServer();
        mServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        com.tordevio.app.AppStart.resetEventBus();
    }

    private JsonObject seededLoad(int index) {
        return mServer.seed("loads").getAsJsonObject("drivers").getAsJsonObject("driver")
                .getAsJsonArray("loads").get(index).getAsJsonObject();
    }

    /** Taps the list row that shows the text. */
    static void clickRow(ListView list, String text) {
        // Only the rows on screen are searched. A row's child index plus getFirstVisiblePosition
        // gives its adapter position, so child 2 with row 5 first on screen clicks position 7.
        // When no row shows the text, the error prints the whole list.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (DashboardJobsTest.shown(row).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row " + text + " in\n" + DashboardJobsTest.shown(list));
    }

    static void pullToRefresh(View root) throws Exception {
        SwipeRefreshLayout swipe = find(root, SwipeRefreshLayout.class);
        // The listener is read from SwipeRefreshLayout's private mListener by reflection because
        // no swipe happens. setRefreshing(true) sets the spinner state, and onRefresh then runs
        // the same listener a swipe would reach.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /**
     * Depth-first and root first, it answers the first view that is an instance of the type, or
     * null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void clickAll(View view, int id) {
        // Clicks every view with the id whose own visibility is VISIBLE and keeps walking into
        // children, so all matches are clicked, not only the first. A view hidden only through a
        // parent is still clicked.
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickAll(((ViewGroup) view).getChildAt(i), id);
            }
        }
    }

    static String screen(Activity activity) {
        return DashboardJobsTest.shown(activity.getWindow().getDecorView());
    }

    /**
     * Each string is checked on its own, so the order between them is not checked.
     */
    static void assertShows(String text, String... expected) {
        for (String e : expected) {
            assertTrue(e + " in:\n" + text, text.contains(e));
        }
    }

    @Test
    public void loadListActiveAndHistoryPullToRefreshAndSyncError() throws Exception {
        // With tripPlannerEnabled false, the load opens in LoadDetailActivity; the trip planner
        // tests leave the flag as seeded and get LoadWorkActivity.
        seededLoad(0).addProperty("tripPlannerEnabled", false);
        DashboardActivity dashboard = DashboardJobsTest.signIn();
        DashboardJobsTest.card(dashboard, LoadItemFragment.class).findViewById(R.id.layout_dashboard_footer_action).performClick();
        LoadListActivity loads = (LoadListActivity) DashboardJobsTest.open(dashboard);
        ListView list = (ListView) loads.findViewById(android.R.id.list);
        String text = DashboardJobsTest.shown(list);
        // Load history is a row of this list, and the customer of old load 990 must not appear
        // among the active loads.
        assertShows(text, "1001", "Acme Foods", "Load history");
        assertTrue(text, !text.contains("Blue Ridge Paper"));

        // Cleared first so that only the refresh's own requests are searched for GET /loads.
        mServer.requests.clear();
        pullToRefresh(list.getRootView());
        AppStart.settle(1000);
        assertTrue(mServer.requests.toString(), mServer.requests.contains("GET /loads"));

        // On a phone a load opens in its own screen; the list underneath takes its stop and weather changes.
        DashboardJobsTest.Failures failures = new DashboardJobsTest.Failures();
        EventBus.getDefault().register(failures);
        clickRow(list, "Acme Foods");
        Activity detail = DashboardJobsTest.open(loads);
        ((CompoundButton) detail.findViewById(R.id.weather_button)).setChecked(true);
        clickAll(detail.getWindow().getDecorView(), R.id.icon_expand_details);
        AppStart.settle(1500);
        EventBus.getDefault().unregister(failures);
        // No subscriber may have thrown while the detail's weather was turned on and its stops
        // were expanded.
        assertEquals("", failures.seen.toString());

        // The loads can't be read: the list keeps its loads under the error header.
        mServer.seed("loads").getAsJsonObject("drivers").getAsJsonObject("driver").addProperty("loads", "broken");
        // loads is now a string rather than an array, so the next refresh gets data it cannot
        // read.
        pullToRefresh(list.getRootView());
        AppStart.settle(1500);
        assertShows(screen(loads), "Loads could not be updated. Last updated: ", "1001");

        clickRow(list, "Load history");
        Activity history = DashboardJobsTest.open(loads);
        // The history row opens a second screen titled Load history, whose list holds old load
        // 990.
        assertEquals("Load history", history.getTitle().toString());
        assertShows(DashboardJobsTest.shown(history.findViewById(android.R.id.list)), "990", "Blue Ridge Paper");
    }

    @Test
    public void loadDetailStopsWeatherMapAndArriveAction() throws Exception {
        seededLoad(0).addProperty("tripPlannerEnabled", false);
        // The notes name another load, an e-mail address and a phone number, which are the three
        // links checked below.
        seededLoad(0).addProperty("specialNotes", "Bring the load 990 paperwork; write to dispatch@example.com or call 555-201-3344.");
        DashboardActivity dashboard = DashboardJobsTest.signIn();
        DashboardJobsTest.card(dashboard, LoadItemFragment.class).findViewById(R.id.layout_load).performClick();
        LoadDetailActivity detail = (LoadDetailActivity) DashboardJobsTest.open(dashboard);
        assertShows(screen(detail), "Order #1001", "Acme Foods", "PO #", "PO-7731", "Attachments (1)",
                "Acme Warehouse", "Cross Dock", "Fresh Market DC", "Arrive", "Depart");
        View stickers = detail.findViewById(R.id.sticker_container);
        // At least one sticker view must have been added to the container.
        assertTrue(DashboardJobsTest.shown(stickers) + "", ((ViewGroup) stickers).getChildCount() > 0);

        // The notes link the other load, the e-mail address and the phone number; the load link opens that load.
        TextView notes = (TextView) detail.findViewById(R.id.special_notes);
        Map<String, URLSpan> links = new HashMap<>();
        for (URLSpan span : ((Spanned) notes.getText()).getSpans(0, notes.length(), URLSpan.class)) {
            // Keys each link by its scheme: replaceAll cuts everything after the first colon, so a
            // tel URL becomes the key tel:. A second link with the same scheme would replace the
            // first.
            links.put(span.getURL().replaceAll(":.*", ":"), span);
        }
        // The app link is built from the client key in Config and the load number from the notes.
        assertEquals("tordevio://" + new Config().getClientKey() + "/loads/990", links.get("tordevio:").getURL());
        assertEquals("mailto:dispatch@example.com", links.get("mailto:").getURL());
        assertEquals("tel:555-201-3344", links.get("tel:").getURL());
        links.get("tordevio:").onClick(notes);
        // The started intent is implicit, so the handler resolved by the package manager is set on
        // it as an explicit class before AppStart.follow opens it.
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        ActivityInfo handler = detail.getPackageManager().resolveActivity(link, 0).activityInfo;
        link.setClassName(handler.packageName, handler.name);
        assertShows(screen(AppStart.follow(detail)), "Order #990", "Blue Ridge Paper");

        // A stop's weather.
        ((CompoundButton) detail.findViewById(R.id.weather_button)).setChecked(true);
        AppStart.settle(1500);
        clickAll(detail.getWindow().getDecorView(), R.id.icon_expand_details); // each stop's details
        AppStart.settle(300);
        assertShows(screen(detail), "BOL-5501", "Dana Shipping", "Light snow", "Cloudy", "Partly sunny");

        // A stop's map.
        detail.findViewById(R.id.button_stop_map).performClick();
        // peek leaves the map intent queued for the open call that follows.
        Intent map = shadowOf(detail).peekNextStartedActivity();
        assertEquals(StopMapActivity.class.getName(), map.getComponent().getClassName());
        Activity mapScreen = DashboardJobsTest.open(detail);
        assertTrue(mapScreen instanceof StopMapActivity);

        // Arrive at the first stop: the form it names opens for a result; once sent, the load refreshes.
        DashboardJobsTest.findText(detail.getWindow().getDecorView(), "Arrive").performClick();
        // Arrive starts NewConversationActivity for a result, with request code 7001, the ARRIVE
        // form code first and the load's order number.
        ShadowActivity.IntentForResult arrive = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(NewConversationActivity.class.getName(), arrive.intent.getComponent().getClassName());
        assertEquals(7001, arrive.requestCode);
        assertEquals("ARRIVE", arrive.intent.getStringArrayExtra(NewConversationActivity.ARG_FORM_CODES)[0]);
        assertEquals("1001", arrive.intent.getStringExtra(NewConversationActivity.ARG_LOAD_ORDER_NUMBER));
        mServer.requests.clear();
        // Result code 1 equals Activity.RESULT_FIRST_USER. idleFor then advances the main looper's
        // clock by 20 seconds, running tasks posted with delays up to that time, before the GET
        // /loads check.
        shadowOf(detail).receiveResult(arrive.intent, 1, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        AppStart.settle(1000);
        assertTrue(mServer.requests.toString(), mServer.requests.contains("GET /loads"));
        // After the refresh the first stop still shows, with its Arrive action.
        assertShows(screen(detail), "Acme Warehouse", "Arrive");
    }

    @Test
    public void workflowActionFormFromTheLoadCardShowsPendingThenRefreshesLoads() throws Exception {
        DashboardJobsTest.signIn();
        // A second dashboard is built after signIn and used for the rest of the test; the one
        // signIn answered is not used.
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        AppStart.settle(2000);
        DashboardActivity dashboard = controller.get();
        View stopActions = DashboardJobsTest.card(dashboard, LoadItemFragment.class).findViewById(R.id.stop_action_layout);
        DashboardJobsTest.findText(stopActions, "Arrive").performClick();
        // The dashboard is stopped before the form is sent and restarted afterward, so the card is
        // checked as on a return from the form screen.
        controller.pause().stop();
        MessagingJobsTest.sendFormForResult(dashboard, "Arrival", "51234");
        AppStart.settle(1000);
        // Cleared after the form is sent, so only requests made after the return count.
        mServer.requests.clear();
        controller.restart().resume().postResume();
        AppStart.settle(1500);
        // Right after the return, the stop action shows its progress view; the GET /loads request
        // is expected only after the 20-second idle.
        assertEquals(View.VISIBLE, stopActions.findViewById(R.id.action_progress).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        AppStart.settle(1000);
        assertTrue(mServer.requests.toString(), mServer.requests.contains("GET /loads"));
    }

    @Test
    public void loadLinkOpensThatLoadAndKeepsItOnRefresh() throws Exception {
        DashboardActivity dashboard = DashboardJobsTest.signIn();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tordevio://" + new Config().getClientKey() + "/loads/990"));
        // Android resolves the link to the activity whose filter takes it.
        ActivityInfo handler = dashboard.getPackageManager().resolveActivity(link, 0).activityInfo;
        link.setClassName(handler.packageName, handler.name);
        // Started from the dashboard and followed, the link must open LoadDetailActivity for load
        // 990, showing its customer and stop.
        dashboard.startActivity(link);
        Activity opened = AppStart.follow(dashboard);
        assertTrue(opened.getClass().getName(), opened instanceof LoadDetailActivity);
        assertShows(screen(opened), "Order #990", "Blue Ridge Paper", "Blue Ridge Mill");

        // After a loads update event, the same screen must still show load 990's customer.
        EventBus.getDefault().post(new UpdateLoadsEvent());
        AppStart.settle(1500);
        assertShows(screen(opened), "Blue Ridge Paper");
    }

    @Test
    public void tripPlannerRoutesThroughStopsWithHoursOfServiceAndPoiLayers() throws Exception {
        DashboardActivity dashboard = DashboardJobsTest.signIn();
        DashboardJobsTest.card(dashboard, LoadItemFragment.class).findViewById(R.id.layout_load).performClick();
        Activity work = DashboardJobsTest.open(dashboard);
        assertTrue(work.getClass().getName(), work instanceof LoadWorkActivity);
        AppStart.settle(2000);
        String text = screen(work);
        // One route a leg (Chicago - Gary - Indianapolis), analysed and logged; the HOS line starts now at the first stop.
        assertShows(text, "166.6 mi", "Now", "Acme Warehouse", "Fresh Market DC");
        // DOTALL lets .* cross lines, so this only needs some line that ends in a colon, a space
        // and a time such as 10h 5m.
        assertTrue(text, text.matches("(?s).*: \\d+h \\d+m\\n.*"));
        // Counted with startsWith, so any route id after /routes/ counts, and the count must be
        // exactly two.
        assertEquals(mServer.requests.toString(), 2, mServer.requests.stream().filter(r -> r.startsWith("PUT /routes/")).count());

        // The POI layers the load offers.
        shadowOf(work).clickMenuItem(R.id.menu_search);
        AppStart.settle(300);
        // The search menu opens a framework DialogFragment, so it is looked up by tag in
        // getFragmentManager rather than in the support manager.
        android.app.DialogFragment search = (android.app.DialogFragment)
                work.getFragmentManager().findFragmentByTag("fragment_settings");
        View dialog = search.getView();
        assertShows(DashboardJobsTest.shown(dialog), "fuel", "parking");
        ((CompoundButton) DashboardJobsTest.findText(dialog, "fuel")).setChecked(true);
        mServer.requests.clear();
        dialog.findViewById(R.id.search_done).performClick();
        AppStart.settle(1000);
        // Confirming with fuel checked must post to /pois, and a null latest toast means no toast
        // was shown.
        assertTrue(mServer.requests.toString(), mServer.requests.contains("POST /pois"));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), ShadowToast.getLatestToast() == null);
    }

    @Test
    public void tripPlannerDifficultManeuverIsAvoidedThenIgnored() throws Exception {
        DashboardActivity dashboard = DashboardJobsTest.signIn();
        DashboardJobsTest.card(dashboard, LoadItemFragment.class).findViewById(R.id.layout_load).performClick();
        Activity work = DashboardJobsTest.open(dashboard);
        AppStart.settle(2000);
        clickAll(work.getWindow().getDecorView(), R.id.icon_expand_details);
        AppStart.settle(300);
        // The first stop is left by the junction behind it: the route turns back there.
        assertShows(screen(work), "1 difficult maneuver(s) on this route", "Sharp turn", "166.6 mi");

        // Avoided: saved, and the route is planned again around it.
        find(work.getWindow().getDecorView(), ManeuverView.class).performClick();
        AppStart.settle(300);
        mServer.requests.clear();
        work.findViewById(R.id.info_button_1).performClick();
        AppStart.settle(2000);
        assertEquals(mServer.requests.toString(), 2, mServer.requests.stream().filter(r -> r.startsWith("PUT /routes/")).count());
        String text = screen(work);
        assertShows(text, "Avoided: Sharp turn", "166.3 mi");

        // Ignored: the route may take it again.
        find(work.getWindow().getDecorView(), ManeuverView.class).performClick();
        AppStart.settle(300);
        // info_button_2 ignores the maneuver, and the distance returns to 166.6 mi.
        work.findViewById(R.id.info_button_2).performClick();
        AppStart.settle(2000);
        assertShows(screen(work), "Ignored: Sharp turn", "166.6 mi");
    }
}
