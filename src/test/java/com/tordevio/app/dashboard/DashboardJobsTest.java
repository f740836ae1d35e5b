package com.tordevio.app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tordevio.app.AppStart;
import com.tordevio.app.Application;
import com.tordevio.app.R;
import com.tordevio.app.geotab.HOSActivity;
import com.tordevio.app.geotab.HOSService;
import com.tordevio.app.inmotion.InMotionDetector;
import com.tordevio.app.inmotion.InMotionEvent;
import com.tordevio.app.inmotion.InMotionLockDialog;
import com.tordevio.app.inmotion.InMotionState;
import com.tordevio.app.messaging.MessagingJobsTest;
import com.tordevio.app.payroll.PaycheckDetailActivity;
import com.tordevio.app.payroll.PaycheckListActivity;
import com.tordevio.app.todo.TodoListActivity;
import com.tordevio.app.loads.event.UpdateLoadsEvent;
import com.tordevio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

/**
 * The dashboard and what it opens (todos, payroll, hours of service, the in-motion lock), signed in
 * as the seeded driver against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, so seed edits made in one test are not seen by the next.
        mServer = new StandInServer();
        mServer.start();
        // As a device user who allowed location when asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        com.tordevio.app.AppStart.resetEventBus();
    }

    /** Signs in as driver/truck2026 on the login screen the dashboard opens; answers the dashboard. */
    public static DashboardActivity signIn() throws InterruptedException {
        // The first dashboard, with no identity yet, opens the login screen and goes to the background.
        ActivityController<DashboardActivity> first = Robolectric.buildActivity(DashboardActivity.class).setup();
        // The login screen is the activity AppStart.follow answers for this first dashboard, which
        // is then paused and stopped before the fields are filled.
        Activity screen = AppStart.follow(first.get());
        first.pause().stop();
        ((EditText) screen.findViewById(R.id.login_username)).setText("driver");
        ((EditText) screen.findViewById(R.id.login_password)).setText("truck2026");
        screen.findViewById(R.id.login_sign_in).performClick();
        AppStart.settle(2000);
        DashboardActivity dashboard = (DashboardActivity) AppStart.follow(screen);
        first.destroy(); // the login's new task clears it
        // The detector is taken from the HOS card, found by its tag on the new dashboard, and kept
        // in sDetector for detector(); every signIn replaces it.
        sDetector = ((HOSFragment) dashboard.getSupportFragmentManager().findFragmentByTag("TAG_HOS_ITEM")).mInMotionDetector;
        return dashboard;
    }

    /** What AppStart.print shows of the view. */
    public static String shown(View view) {
        // The output of AppStart.print is taken by swapping System.out for an in-memory stream.
        // The finally restores the old stream even if print throws, and anything else printed
        // during that window is captured too.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out));
        try {
            AppStart.print(view, "");
        } finally {
            System.setOut(old);
        }
        // toString() is called without a charset, so the bytes are decoded with the platform
        // default, the same one the PrintStream wrote with.
        return out.toString();
    }

    /**
     * It is public and static, so it keeps the detector from the latest signIn across tests in the
     * same JVM until the next signIn overwrites it.
     */
    public static InMotionDetector sDetector;

    static InMotionDetector detector() {
        return sDetector;
    }

    /**
     * Answers the view of the first fragment in the support fragment manager that is an instance
     * of the type, subclasses included. Only the manager's own fragments are searched, not child
     * fragments, and an AssertionError naming the type is thrown when none matches.
     */
    public static View card(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no card " + type.getSimpleName());
    }

    public static Activity open(Activity from) throws InterruptedException {
        // peekNextStartedActivity leaves the intent queued, so this only asserts that something
        // was started; AppStart.follow then goes on from the same screen.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        return AppStart.follow(from);
    }

    @Test
    public void dashboardCardsShowSeededDataAndRatingPromptAfterTheUses() throws Exception {
        DashboardActivity dashboard = signIn();
        String text = shown(dashboard.getWindow().getDecorView());
        for (String seeded : new String[] {"Current Load", "1001", "Acme Foods", "Acme Warehouse", // load + stop
                "ETA 4 pm.", "Truck 42, Freightliner Cascadia, trailer TR-318", "Scan your medical card",
                "Winter driving", "Week ending 12/12", "$1,523.40", "Hours of Service", "Drive",
                "Chains are required on I-80 above 6,000 ft.", "Driver of the month"}) {
            assertTrue(seeded + " in:\n" + text, text.contains(seeded));
        }
        // getLatestAlertDialog answers the newest dialog shown in the test, so null here means no
        // rating prompt has appeared before the extra launches below.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The seeded prompt asks after three uses: this is the third.
        Robolectric.buildActivity(DashboardActivity.class).setup();
        AppStart.settle(300);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Robolectric.buildActivity(DashboardActivity.class).setup();
        AppStart.settle(300);
        // The title is read only after the second extra launch, because the check after the first
        // launch still found no dialog.
        assertEquals("Enjoying the app?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * Collects subscriber failures from the default EventBus: this greenrobot version calls
     * methods named onEvent, and it posts a SubscriberExceptionEvent when a subscriber throws.
     * Each failure appends the causing event's simple class name and the throwable with no
     * separator, so an empty string means nothing threw while this was registered.
     */
    public static class Failures {
        public final StringBuilder seen = new StringBuilder();

        public void onEvent(SubscriberExceptionEvent event) {
            seen.append(event.causingEvent.getClass().getSimpleName()).append(": ").append(event.throwable);
        }
    }

    @Test
    public void pushRefreshWithoutLoadsCardSyncsLoads() throws Exception {
        JsonArray cards = mServer.seed("auth").getAsJsonArray("accounts").get(0).getAsJsonObject()
                .getAsJsonObject("identity").getAsJsonArray("dashboard");
        cards.remove(0); // the loads card
        signIn();
        Failures failures = new Failures();
        EventBus.getDefault().register(failures);
        // Cleared after signIn so that only requests caused by the posted event are searched for
        // GET /loads.
        mServer.requests.clear();
        EventBus.getDefault().post(new UpdateLoadsEvent());
        AppStart.settle(1500);
        EventBus.getDefault().unregister(failures);
        assertTrue(mServer.requests.toString(), mServer.requests.contains("GET /loads"));
        // An empty record means no subscriber threw while handling the event, even though the
        // dashboard has no loads card.
        assertEquals("", failures.seen.toString());
    }

    @Test
    public void todosListAndCompleteScanWatchAndSend() throws Exception {
        JsonObject send = new JsonObject();
        send.addProperty("handle", "todo-4");
        send.addProperty("type", "transaction-editor");
        send.addProperty("name", "Send your fuel receipt");
        send.addProperty("dueDate", "2027-01-20T17:00:00.0000+0000");
        send.add("properties", com.google.gson.JsonParser.parseString("{\"form-code\": \"DELAY\"}"));
        mServer.seed("loads").getAsJsonObject("drivers").getAsJsonObject("driver").getAsJsonArray("todos").set(2, send);
        DashboardActivity dashboard = signIn();
        card(dashboard, TodoItemFragment.class).findViewById(R.id.layout_dashboard_footer_action).performClick();
        TodoListActivity todos = (TodoListActivity) open(dashboard);
        RecyclerView list = (RecyclerView) todos.findViewById(R.id.todo_list);
        String text = shown(list);
        for (String seeded : new String[] {"Scan your medical card", "Scan", "Winter driving safety", "Watch",
                "Send your fuel receipt", "Send"}) {
            assertTrue(seeded + " in:\n" + text, text.contains(seeded));
        }
        // Each row's button opens its task; the task's result completes the todo (a scan's: ScanningJobsTest).
        findText(list, "Watch").performClick();
        // getNextStartedActivityForResult takes the intent that the Watch button started, and its
        // class name must end in VideoActivity.
        Intent started = shadowOf(todos).getNextStartedActivityForResult().intent;
        assertTrue(started.getComponent().getClassName(), started.getComponent().getClassName().endsWith("VideoActivity"));
        shadowOf(todos).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("COMPLETION_EXTRA", "COMPLETE")
                .putExtra("VIDEO_ID", 5L).putExtra(TodoListActivity.ARG_TODO_HANDLE, started.getStringExtra(TodoListActivity.ARG_TODO_HANDLE)));
        AppStart.settle(500);
        // The form todo: its form, sent through the picker, hands the todo's handle back.
        findText(list, "Send").performClick();
        MessagingJobsTest.sendFormForResult(todos, "Delay report", "30");
        AppStart.settle(500);
        text = shown(list);
        // The trailing newline makes only a line that ends in the button word count, not a task
        // name containing it; both buttons must be gone and Pending shown.
        assertTrue(text, !text.contains("Watch\n") && !text.contains("Send\n") && text.contains("Pending"));
        // Back on the dashboard, the app's sync uploads the completion.
        Robolectric.buildActivity(DashboardActivity.class).setup();
        JsonObject driver = mServer.seed("messaging").getAsJsonObject("drivers").getAsJsonObject("driver");
        assertTrue(AppStart.settleUntil(() -> String.valueOf(driver.get("todo_completions")).contains("todo-4"), 15000));
    }

    /**
     * A depth-first search, root first. It answers the first TextView whose whole text equals the
     * given text, or null when none does. Buttons and check boxes count as TextView subclasses,
     * and contentEquals compares characters, so styled text matches too.
     */
    public static View findText(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void payrollListAndDetail() throws Exception {
        DashboardActivity dashboard = signIn();
        card(dashboard, PayrollFragment.class).findViewById(R.id.layout_dashboard_footer_action).performClick();
        PaycheckListActivity paychecks = (PaycheckListActivity) open(dashboard);
        ListView list = (ListView) paychecks.findViewById(R.id.paycheck_list);
        String text = shown(list);
        assertTrue(text, text.contains("Week ending 12/12") && text.contains("Week ending 12/05"));
        // Clicks the second row, position 1, whose detail must show the 12/05 week. getChildAt(1)
        // is the second row on screen, which is position 1 only while the list is scrolled to the
        // top.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Activity detail = open(paychecks);
        assertTrue(detail instanceof PaycheckDetailActivity);
        text = shown(detail.getWindow().getDecorView());
        assertTrue(text, text.contains("Week ending 12/05") && text.contains("2105"));
    }

    @Test
    public void inMotionLocksWhileDrivingSpeaksAlertsAndUnlocksWhenStopped() throws Exception {
        // The driver status is asked again every half second rather than every minute.
        mServer.seed("loads").getAsJsonObject("driver_status").addProperty("recheck_interval_ms", 500);
        // Waits first until no lock is shown, so a later lock can only come from the driving
        // change made below.
        DashboardActivity dashboard = signIn();
        assertTrue(waitFor(() -> !locked(dashboard)));

        JsonObject driver = mServer.seed("loads").getAsJsonObject("drivers").getAsJsonObject("driver");
        // Both the lock and the spoken drive-time alert checked below follow from these two edits
        // to the seeded driver: driving set true and the first clock left with 10 minutes.
        driver.addProperty("driving", true);
        driver.getAsJsonArray("clocks").get(0).getAsJsonObject().addProperty("minutes_left", 10);
        // Polled every half second; other tests' pollers may post on the shared bus in between.
        assertTrue("locked while driving", waitFor(() -> locked(dashboard) && EventBus.getDefault()
                .getStickyEvent(InMotionEvent.class).getState() == InMotionState.LOCKED));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // as the speech engine does once bound
        // The spoken text joins the alert title and message after the colon with no space between
        // them.
        assertEquals("Hours of service alert:Drive time is almost used up", shadowOf(tts).getLastSpokenText());

        // The HOS card's button starts the overlay service.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the services started so far
        }
        // getNextStartedService removes what it answers, so the empty loop above has emptied the
        // queue of earlier services before this click.
        card(dashboard, HOSFragment.class).findViewById(R.id.button_hos_overlay).performClick();
        // After that drain, the next queued service is the one this click started, and it must be
        // HOSService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HOSService.class.getName(), service.getComponent().getClassName());
        // Its footer opens the HOS provider's screen.
        card(dashboard, HOSFragment.class).findViewById(R.id.layout_dashboard_footer_action).performClick();
        assertTrue(open(dashboard) instanceof HOSActivity);

        driver.addProperty("driving", false);
        // Polled through waitFor, so the unlock must come within its 50 settles of 100.
        assertTrue("unlocked when stopped", waitFor(() -> !locked(dashboard)));
    }

    @Test
    public void localClocksFromTheHOSScreenReachTheHOSCard() throws Exception {
        mServer.seed("loads").getAsJsonObject("driver_status").addProperty("recheck_interval_ms", 500);
        // exclude-hos is set on the identity, and the HOS card's Drive text is then awaited after
        // the page's clocks call below.
        mServer.seed("auth").getAsJsonArray("accounts").get(0).getAsJsonObject().getAsJsonObject("identity")
                .addProperty("exclude-hos", true);
        DashboardActivity dashboard = signIn();
        View hosCard = card(dashboard, HOSFragment.class);
        hosCard.findViewById(R.id.layout_dashboard_footer_action).performClick();
        HOSActivity hos = (HOSActivity) open(dashboard);
        WebView web = (WebView) hos.findViewById(R.id.hos_web_view);
        // The page is read only once the WebView has a loaded URL, and the test then fetches that
        // page itself.
        assertTrue(waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));
        // The page, as the HOS web app runs it, reports the clocks through the screen's bridge.
        String page;
        // Opens the loaded URL with java.net and reads all of it as UTF-8; try-with-resources
        // closes the stream.
        try (java.io.InputStream in = new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        // Finds the first JS_BRIDGE.clocks("...") call, and the group keeps the string literal
        // with its quotes. Without the DOTALL flag the call must sit on one line, and the lazy .*?
        // ends at the first closing quote followed by ");".
        java.util.regex.Matcher call = java.util.regex.Pattern.compile(HOSActivity.JS_BRIDGE + "\\.clocks\\((\".*?\")\\);").matcher(page);
        assertTrue(page, call.find());
        Object bridge = shadowOf(web).getJavascriptInterface(HOSActivity.JS_BRIDGE);
        // getMethod finds only a public method with one String parameter, looked up on the bridge
        // object's own class.
        java.lang.reflect.Method clocks = bridge.getClass().getMethod("clocks", String.class);
        clocks.setAccessible(true); // the page calls it as the WebView's JavaScript bridge
        // JsonParser reads the literal as a JSON string, and getAsString strips the quotes and
        // escapes, so "{\"a\":1}" is passed on as {"a":1}.
        clocks.invoke(bridge, com.google.gson.JsonParser.parseString(call.group(1)).getAsString());

        assertTrue(shown(hosCard), waitFor(() -> shown(hosCard).contains("Drive")));
        // After the clocks arrive, the HOS screen must still be open and the application must
        // report it as running.
        assertTrue(!hos.isFinishing() && ((Application) RuntimeEnvironment.getApplication()).isHOSActivityRunning());
    }

    static boolean locked(DashboardActivity dashboard) {
        // The lock counts as on while a fragment with the lock dialog's tag is in the dashboard's
        // support fragment manager.
        return dashboard.getSupportFragmentManager().findFragmentByTag(InMotionLockDialog.FRAGMENT_TAG) != null;
    }

    /**
     * Checks up to 50 times with a settle of 100 between checks, then checks once more and answers
     * that result. A condition that is true at the third check stops the loop at i = 2 after two
     * settles.
     */
    static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            AppStart.settle(100);
        }
        return condition.getAsBoolean();
    }
}
