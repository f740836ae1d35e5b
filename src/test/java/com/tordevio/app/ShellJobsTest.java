/*
 * Runs the app's shell end to end under Robolectric, each test driving it as a user would against
 * a local server on loopback. setUp starts a fresh server and keeps its base URL and the
 * Application, and tearDown stops the server and resets AppStart's event bus. Tests open screens
 * through Robolectric activity controllers and use AppStart.follow to move on to the activity a
 * screen started. They also use settle and settleUntil to let background work finish. The server's
 * request log shows which calls the app made. Most tests call signIn first, because a launch with
 * no stored identity ends at LoginActivity.
 */
package com.tordevio.app;

import static com.tordevio.app.AppStart.follow;
import static com.tordevio.app.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import ch.qos.logback.classic.Level;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tordevio.app.action.DrawerItem;
import com.tordevio.app.action.DrawerListFragment;
import com.tordevio.app.dashboard.DashboardActivity;
import com.tordevio.app.dashboard.DashboardJobsTest;
import com.tordevio.app.dashboard.LoadItemFragment;
import com.tordevio.app.feedback.EleosFeedbackActivity;
import com.tordevio.app.documents.DocumentListActivity;
import com.tordevio.app.inmotion.InMotionDetectorReferenceImpl;
import com.tordevio.app.loads.LoadListActivity;
import com.tordevio.app.messaging.ConversationListActivity;
import com.tordevio.app.navigation.NavigationActivity;
import com.tordevio.app.news.NewsListActivity;
import com.tordevio.app.payroll.PaycheckListActivity;
import com.tordevio.app.push.MessagingService;
import com.tordevio.app.push.PushJobIntentService;
import com.tordevio.app.scanning.DocumentPropertiesActivity;
import com.tordevio.app.screens.ScreenActivity;
import com.tordevio.app.settings.SettingsActivity;
import com.tordevio.app.settings.SoftwareNoticesActivity;
import com.tordevio.app.todo.TodoListActivity;
import com.tordevio.app.videos.VideoLibraryActivity;
import com.tordevio.sdk.auth.AuthManager;
import com.tordevio.sdk.auth.Authentication;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.scanning.UploadService;
import com.tordevio.sdk.util.Action;
import com.tordevio.standin.StandInServer;

import net.hockeyapp.android.utils.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The shell's jobs as a user reaches them, with the app as AppStart starts it and the
 * server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * Server made anew for each test; its requests list holds entries such as "GET /loads", and
     * tests read a subList from a recorded size so that only calls made after that point count.
     */
    private StandInServer mServer;
    /**
     * Base URL returned by start(); page, download and video addresses are built on it.
     */
    private String mUrl;
    private Application mApp;

    /**
     * Runs before each test, so no server or URL is shared between tests.
     */
    @Before
    public void setUp() throws Exception {
        mServer = new StandInServer();
        mUrl = mServer.start();
        mApp = (Application) RuntimeEnvironment.getApplication();
    }

    /**
     * Stops the server first, then resets the event bus so that later tests start without the bus
     * this test used.
     */
    @After
    public void tearDown() throws Exception {
        mServer.stop();
        com.tordevio.app.AppStart.resetEventBus();
    }

    /**
     * Checks three sign-in attempts in order: a missing field, a rejected password and an accepted
     * one, and then checks that a later launch skips the login screen.
     */
    @Test
    public void signInKeepsIdentityAndRefusesBadInput() throws Exception {
        // With no identity stored, launching DashboardActivity sends the user to LoginActivity,
        // which follow returns.
        Activity screen = follow(Robolectric.buildActivity(DashboardActivity.class).setup().get());
        assertTrue(screen instanceof LoginActivity);
        EditText user = screen.findViewById(R.id.login_username);
        EditText password = screen.findViewById(R.id.login_password);
        TextView message = screen.findViewById(R.id.login_message);

        user.setText("driver");
        // With only the user name filled in, the form sets the field-required error on the
        // password and sends no POST /authentication, so validation runs before any network call.
        screen.findViewById(R.id.login_sign_in).performClick();
        // String.valueOf turns a missing error into "null", so the assertion fails cleanly rather
        // than throwing.
        assertEquals(mApp.getString(R.string.login_error_field_required), String.valueOf(password.getError()));
        assertFalse(mServer.requests.contains("POST /authentication"));

        password.setText("wrong");
        // The server rejects this password; its message becomes visible on the screen and no
        // identity is stored.
        screen.findViewById(R.id.login_sign_in).performClick();
        waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("The user name or password is not correct.", message.getText().toString());
        assertFalse(Prefs.hasIdentity(mApp));

        password.setText("truck2026");
        screen.findViewById(R.id.login_sign_in).performClick();
        // The identity must be both stored and marked authenticated before the flow moves on to
        // DashboardActivity.
        waitFor(() -> Prefs.hasIdentity(mApp) && Prefs.getIdentity(mApp).isDriveAxleAuthenticated());
        Activity dashboard = follow(screen);
        assertTrue(dashboard instanceof DashboardActivity);

        // A new start (new launcher activity) finds the stored identity and opens no login screen.
        Robolectric.buildActivity(DashboardActivity.class).setup();
        // Lets the second launch run, then drains every started intent and fails if any of them
        // targets LoginActivity; an intent with no component compares as null and passes.
        settle(300);
        Intent next;
        while ((next = shadowOf(mApp).getNextStartedActivity()) != null) {
            assertFalse(LoginActivity.class.getName().equals(next.getComponent() == null ? null
                    : next.getComponent().getClassName()));
        }
        // The token the server issued for "driver" is the one the Application now holds.
        assertEquals("standin-token-driver", mApp.getAuthentication().getToken());
    }

    /**
     * First checks that a valid session survives the verify call on resume, then checks that an
     * expired one ends at the login screen.
     */
    @Test
    public void verifyOnResumeRefreshesOrEndsExpiredSession() throws Exception {
        signIn("driver", "truck2026");
        // Request count before the launch, so that only the verify call this launch made is looked
        // for.
        int before = mServer.requests.size();
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor(() -> mServer.requests.subList(before, mServer.requests.size()).contains("POST /authentication/verify"));
        settle(500);
        assertTrue(Prefs.hasIdentity(mApp));
        // A kept session leaves the dashboard's loads card in place under its tag.
        assertNotNull(dashboard.getSupportFragmentManager().findFragmentByTag("TAG_LOADS_ITEM"));
        // Clears intents from the first launch so that the next follow only sees what the second
        // launch starts.
        shadowOf(mApp).clearNextStartedActivities();

        // relief's stored token has expired on the server.
        Prefs.putIdentity(mApp, new Gson().fromJson(
                "{\"token\":\"standin-token-relief-old\",\"username\":\"relief\"}", Authentication.class));
        // The stored token is written directly, with no sign-in; the launch verifies it, clears
        // the identity and shows the session-expired text on the login screen.
        Activity screen = follow(Robolectric.buildActivity(DashboardActivity.class).setup().get());
        assertTrue(screen instanceof LoginActivity);
        assertFalse(Prefs.hasIdentity(mApp));
        TextView message = screen.findViewById(R.id.login_message);
        assertEquals("Your session has expired. Please log in again.", message.getText().toString());
    }

    /**
     * Runs two rounds: round 0 logs out through the Settings menu and round 1 through the drawer.
     * Each round signs in again, syncs loads and stores a saved-settings preference, so that the
     * test can see logout remove every part of the session.
     */
    @Test
    public void logoutFromSettingsAndDrawerWipesSession() throws Exception {
        for (int round = 0; round < 2; round++) {
            signIn("driver", "truck2026");
            LoadManager loads = mApp.getObjectGraph().get(LoadManager.class);
            // Loads are synced first so that their removal on logout can be checked.
            loads.synchronize();
            waitFor(() -> hasLoads(loads));
            // commit writes the preference synchronously, so it is present before logout runs.
            PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("PREF_SAVED_SETTINGS", "{}").commit();
            shadowOf(mApp).clearNextStartedActivities();

            if (round == 0) {
                SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
                shadowOf(settings).clickMenuItem(R.id.action_logout);
            } else {
                DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
                settle(300);
                ListView list = drawer(dashboard).getListView();
                // Clicks the drawer's last row, which this test takes to be the logout entry.
                list.performItemClick(null, list.getCount() - 1, 0);
            }
            settle(300);
            Intent login = shadowOf(mApp).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            // Masks the flags with NEW_TASK|CLEAR_TASK and compares the result to the same pair,
            // so both flags must be set and any other flags are ignored; with only NEW_TASK set,
            // the masked value differs and the test fails.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            // Logout must clear the stored identity, the in-memory authentication, the synced
            // loads and the saved settings.
            assertFalse(Prefs.hasIdentity(mApp));
            assertNull(mApp.getAuthentication());
            assertFalse(hasLoads(loads));
            assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).contains("PREF_SAVED_SETTINGS"));
        }
    }

    /**
     * Clicks every drawer row except logout and checks that each row starts its mapped activity,
     * and that the activity then opens without finishing.
     */
    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        signIn("driver", "truck2026");
        // The document screens bind the upload service, as Android would hand its binder over.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, UploadService.class),
                Robolectric.setupService(UploadService.class).onBind(new Intent()));
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        settle(500);
        shadowOf(mApp).clearNextStartedActivities();
        ListView list = drawer(dashboard).getListView();
        // The drawer type for each row mapped to the activity the row must start; a row whose type
        // is missing here fails the null check below.
        Map<Action.Type, Class<? extends Activity>> expected = new EnumMap<>(Action.Type.class);
        expected.put(Action.Type.HOME, DashboardActivity.class);
        expected.put(Action.Type.MESSAGES, ConversationListActivity.class);
        expected.put(Action.Type.LOAD_LIST, LoadListActivity.class);
        expected.put(Action.Type.DOCUMENTS_LIST, DocumentListActivity.class);
        expected.put(Action.Type.SCAN_FLOW, DocumentPropertiesActivity.class);
        expected.put(Action.Type.TODO, TodoListActivity.class);
        expected.put(Action.Type.PAYROLL, PaycheckListActivity.class);
        expected.put(Action.Type.NEWS, NewsListActivity.class);
        expected.put(Action.Type.VIDEO_LIBRARY, VideoLibraryActivity.class);
        expected.put(Action.Type.NAVIGATION, NavigationActivity.class);
        expected.put(Action.Type.SCREEN, ScreenActivity.class);
        expected.put(Action.Type.SETTINGS, SettingsActivity.class);
        Set<Action.Type> walked = EnumSet.noneOf(Action.Type.class);
        for (int i = 0; i < list.getCount(); i++) {
            DrawerItem item = (DrawerItem) list.getItemAtPosition(i);
            // Null rows are skipped. LOGOUT is skipped too, because it would end the session
            // partway through the walk.
            if (item == null || item.getType() == Action.Type.LOGOUT) {
                continue;
            }
            list.performItemClick(null, i, 0);
            // Takes the intent the click started from the dashboard's own queue, which was cleared
            // just before the loop.
            Intent intent = shadowOf(dashboard).getNextStartedActivity();
            Class<? extends Activity> type = expected.get(item.getType());
            // The type's name is the failure message, so a failure names the drawer entry that had
            // no mapping or started nothing.
            assertNotNull(item.getType().toString(), type);
            assertNotNull(item.getType().toString(), intent);
            assertEquals(type.getName(), intent.getComponent().getClassName());
            if (item.getType() == Action.Type.NEWS) {
                assertEquals("company", intent.getStringExtra(NewsListActivity.ARG_NEWS_FEED_SLUG));
            }
            // The activity is built from the clicked intent so that extras such as the news feed
            // slug reach it.
            Activity opened = Robolectric.buildActivity(type, intent).setup().get();
            settle(200);
            assertFalse(type.getSimpleName(), opened.isFinishing());
            walked.add(item.getType());
        }
        // Every mapped type must have appeared in the drawer at least once.
        assertEquals(expected.keySet(), walked);
    }

    /**
     * Finds the settings form's spinners and link texts, then checks that the unit choice is saved
     * and that both links open where they should.
     */
    @Test
    public void settingsShowAndSaveValuesAndOpenLinks() throws Exception {
        signIn("driver", "truck2026");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle(300);
        ViewGroup form = settings.findViewById(R.id.settings_container);
        List<View> views = new ArrayList<>();
        // Flattens the form's view tree, root first, so that spinners and link texts can be picked
        // out at any depth.
        collect(form, views);
        List<Spinner> spinners = new ArrayList<>();
        List<TextView> links = new ArrayList<>();
        for (View v : views) {
            if (v instanceof Spinner) {
                // A view counts as a link when its text is Spanned and holds at least one URLSpan
                // over its full length.
                spinners.add((Spinner) v);
            } else if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned
                    && ((Spanned) ((TextView) v).getText()).getSpans(0, ((TextView) v).length(), URLSpan.class).length > 0) {
                links.add((TextView) v);
            }
        }
        assertEquals(2, spinners.size());
        assertEquals(2, links.size());

        // Picking the other temperature unit saves it.
        String[] units = mApp.getResources().getStringArray(R.array.pref_temp_unit_values);
        // The second spinner is taken as the temperature unit.
        Spinner unit = spinners.get(1);
        // Picks the position not currently selected: selected 0 gives 1 and selected 1 gives 0, so
        // the saved value always changes.
        int other = unit.getSelectedItemPosition() == 0 ? 1 : 0;
        unit.setSelection(other);
        settle(300);
        // The stored preference must equal the values-array entry at the chosen position.
        assertEquals(units[other], PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString(mApp.getString(R.string.pref_key_temp_unit), null));

        // Privacy policy, then software notices.
        shadowOf(mApp).clearNextStartedActivities();
        // Runs the first link's span click directly, which starts an ACTION_VIEW intent for the
        // privacy page.
        span(links.get(0)).onClick(links.get(0));
        Intent privacy = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.example.com/privacy", privacy.getDataString());
        span(links.get(1)).onClick(links.get(1));
        Intent notices = shadowOf(mApp).getNextStartedActivity();
        assertEquals("tordevio-software", notices.getData().getScheme());
        // Limits resolution to the app's own package, so that the custom scheme must resolve to
        // SoftwareNoticesActivity.
        notices.setPackage(mApp.getPackageName());
        assertEquals(SoftwareNoticesActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(notices, 0).activityInfo.name);
        Activity shown = Robolectric.buildActivity(SoftwareNoticesActivity.class, notices).setup().get();
        assertFalse(shown.isFinishing());
    }

    @Test
    public void comingToForegroundSyncsEverything() throws Exception {
        signIn("driver", "truck2026");
        int before = mServer.requests.size();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The request log is the failure message, so a timeout shows which calls did arrive.
        assertTrue(String.valueOf(mServer.requests),
                waitUntil(() -> containsAll(mServer.requests.subList(before, mServer.requests.size()))));
        // Takes the activity down through its lifecycle so that it does not keep running after the
        // test.
        controller.pause().stop().destroy();
    }

    /**
     * Returns false at the first of the five paths that has no exact "GET <path>" entry; a path
     * with a query string would not match.
     */
    private static boolean containsAll(List<String> requests) {
        for (String path : new String[] {"/loads", "/todos", "/payroll", "/rescan_requests", "/messaging/tree"}) {
            if (!requests.contains("GET " + path)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pushes three kinds of data message through MessagingService and the job it enqueues, then
     * checks the resulting sync and notifications.
     */
    @Test
    @Config(shadows = CapturingJobScheduler.class)
    public void pushMessagesReachTheJobAndShowNotifications() throws Exception {
        signIn("driver", "truck2026");
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        settle(500);
        NotificationManager notifications = mApp.getSystemService(NotificationManager.class);

        int before = mServer.requests.size();
        // A load_changed push with an id the server does not know still leads to a GET /loads.
        push("type", "load_changed", "load_id", "unknown");
        waitFor(() -> mServer.requests.subList(before, mServer.requests.size()).contains("GET /loads"));

        push("type", "inbox_count", "inbox_count", "2", "banner", "Two new messages");
        // The inbox count push posts under MESSAGE_NOTIFICATION_ID on the low channel, with a
        // title built from the count 2.
        Notification inbox = shadowOf(notifications).getNotification(PushJobIntentService.MESSAGE_NOTIFICATION_ID);
        assertEquals("Notifications Channel (Low)", inbox.getChannelId());
        assertEquals("2 new messages", shadowOf(inbox).getContentTitle().toString());

        push("type", "new_rescan_request", "rescan_id", "57", "load_number", "L-100", "banner", "Rescan the BOL");
        // The rescan notification is read at 4096 + 57, pairing it with the rescan_id 57 that was
        // pushed.
        Notification rescan = shadowOf(notifications).getNotification(4096 + 57);
        assertEquals("Rescan the BOL", shadowOf(rescan).getContentText().toString());
        for (Notification n : new Notification[] {inbox, rescan}) {
            // Each posted notification's channel must exist in the NotificationManager.
            assertNotNull(n.getChannelId(), notifications.getNotificationChannel(n.getChannelId()));
        }
        assertNotNull(dashboard);
    }

    /** Delivers a data message as FCM would, then runs the work that MessagingService enqueued. */
    private void push(String... data) throws Exception {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Reads the arguments as key and value pairs, so ("type", "inbox_count", "inbox_count",
        // "2") gives two data entries; an odd count throws on the missing value.
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        // sWork is static, so it is cleared before each delivery; exactly one work item must then
        // be enqueued for this message.
        CapturingJobScheduler.sWork.clear();
        Robolectric.setupService(MessagingService.class).onMessageReceived(message.build());
        assertEquals(1, CapturingJobScheduler.sWork.size());
        Intent work = CapturingJobScheduler.sWork.get(0);
        PushJobIntentService service = Robolectric.setupService(PushJobIntentService.class);
        // onHandleWork is not public, so it is called through reflection on a started service,
        // with the captured intent, as the job would be run.
        Method handle = PushJobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, work);
        // Lets the work's posted tasks run before the caller checks notifications or requests.
        settle(200);
    }

    /** Keeps the work that JobIntentService enqueues, which the system would hand to the job. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class CapturingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static because Robolectric creates the shadow instance and the test cannot reach it; it
         * persists across tests and is cleared only in push.
         */
        static final List<Intent> sWork = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Records the work's intent, then defers to the base shadow so that the job is still
            // enqueued as usual.
            sWork.add(work.getIntent());
            return super.enqueue(job, work);
        }
    }

    /**
     * The identity set at sign-in sets each logger's level, and a LogoutEvent on the default bus
     * resets document upload logging to ERROR.
     */
    @Test
    public void remoteLoggingLevelsFollowIdentity() throws Exception {
        signIn("driver", "truck2026");
        // The seeded identity: document upload logging on, in-motion logging off.
        assertEquals(Level.INFO, level(UploadService.class));
        assertEquals(Level.ERROR, level(InMotionDetectorReferenceImpl.class));
        de.greenrobot.event.EventBus.getDefault().post(new com.tordevio.sdk.auth.event.LogoutEvent());
        settle(200);
        assertEquals(Level.ERROR, level(UploadService.class));
    }

    /**
     * Casts the SLF4J logger to the Logback logger to read its own level; Logback returns null for
     * a level that was never set, so these checks need explicit levels.
     */
    private static Level level(Class<?> type) {
        return ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(type)).getLevel();
    }

    /**
     * Covers three things: page loading, downloads handed on by a page or a PDF detail screen, and
     * the rule that sends the driver's token only to a portal host that matches the identity's
     * pattern.
     */
    @Test
    public void webScreensShowPagesAndHandDownloadsOn() throws Exception {
        signIn("driver", "truck2026");
        // Marks external storage as mounted so that the external downloads directory is available.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Intent page = new Intent(mApp, WebActivity.class).putExtra(WebActivity.URL_EXTRA, mUrl + "/truck");
        WebActivity web = Robolectric.buildActivity(WebActivity.class, page).setup().get();
        assertEquals(mUrl + "/truck", shadowOf(web.mWebView).getLastLoadedUrl());
        // A PDF that the page hands on keeps the name that its server gives, quoted as usual.
        shadowOf(web.mWebView).getDownloadListener().onDownloadStart(mUrl + "/icons/fuel.png", "",
                "attachment; filename=\"fuel card.pdf\"", "application/pdf", 0);
        File named = new File(mApp.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "fuel card.pdf");
        waitFor(() -> named.length() > 0);

        // With media type pdf, the detail screen downloads the URL and then starts ACTION_VIEW on
        // the saved file, which keeps the URL's last path segment as its name.
        Intent pdf = new Intent(mApp, WebDetailActivity.class)
                .putExtra(WebActivity.URL_EXTRA, mUrl + "/icons/fuel.png")
                .putExtra(WebDetailActivity.MEDIA_TYPE, "pdf");
        WebDetailActivity detail = Robolectric.buildActivity(WebDetailActivity.class, pdf).setup().get();
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("fuel.png", view.getData().getLastPathSegment());
        File file = new File(mApp.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "fuel.png");
        assertTrue(file.length() > 0);

        // A portal link takes the driver's token to the portal that the identity's pattern names, to no other host.
        Authentication identity = Prefs.getIdentity(mApp);
        // Stores the host pattern in the identity's custom properties before the links are opened.
        identity.getCustom().addProperty("android_internal_url_regex", "portal\\.example\\.com");
        Prefs.putIdentity(mApp, identity);
        for (String host : new String[] {"portal.example.com", "elsewhere.example.org"}) {
            // Each link uses the portal scheme; the page must load the same host and path over
            // https. Only the host that matches the pattern gets an Authorization header.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(WebActivity.PORTAL_SCHEME + "://" + host + "/pay"));
            WebActivity portal = Robolectric.buildActivity(WebActivity.class, link).setup().get();
            assertEquals("https://" + host + "/pay", shadowOf(portal.mWebView).getLastLoadedUrl());
            assertEquals(host.startsWith("portal"),
                    shadowOf(portal.mWebView).getLastAdditionalHttpHeaders().containsKey("Authorization"));
        }
    }

    /**
     * Plays the same video twice: once to the end, which must report COMPLETE, and once left by
     * back press, which must report PARTIAL. Both results carry the video id and finish the
     * activity.
     */
    @Test
    public void videoPlayerReportsCompleteOrPartial() throws Exception {
        String video = mUrl + "/videos/safety.mp4";
        // Registers the video with Robolectric's player: a duration of 10000 ms and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(10000, 0));
        for (boolean toEnd : new boolean[] {true, false}) {
            Intent intent = new Intent(mApp, VideoActivity.class).putExtra(VideoActivity.ADAPTIVE_VIDEO_URL_EXTRA, video)
                    .putExtra(VideoActivity.VIDEO_ID, 7L);
            VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
            VideoView view = activity.findViewById(R.id.video_view);
            assertEquals(video, shadowOf(view).getVideoURIString());
            // A separate prepared player is handed to the view's listeners, as VideoView would
            // pass its own.
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(video);
            player.prepare();
            shadowOf(view).getOnPreparedListener().onPrepared(player);
            // Seeks to 3000 of the 10000 ms, so that leaving early is partway through.
            player.seekTo(3000);
            if (toEnd) {
                shadowOf(view).getOnCompletionListener().onCompletion(player);
            } else {
                activity.onBackPressed();
            }
            Intent result = shadowOf(activity).getResultIntent();
            // Both paths set a result intent carrying the completion state and the id 7 that was
            // passed in.
            assertEquals(toEnd ? "COMPLETE" : "PARTIAL", result.getStringExtra(VideoActivity.COMPLETION_EXTRA));
            assertEquals(7L, result.getLongExtra(VideoActivity.VIDEO_ID, 0));
            assertTrue(activity.isFinishing());
        }
    }

    /**
     * A dashboard launch deletes the aged route file in the cache's Navigation folder and keeps
     * the new one.
     */
    @Test
    public void oldRouteFeedbackFilesAreCleaned() throws Exception {
        signIn("driver", "truck2026");
        File navigation = new File(mApp.getCacheDir(), "Navigation");
        navigation.mkdirs();
        File old = new File(navigation, "track_1_1.gpx");
        File fresh = new File(navigation, "track_2_1.gpx");
        java.nio.file.Files.write(old.toPath(), new byte[] {1});
        java.nio.file.Files.write(fresh.toPath(), new byte[] {1});
        // Backdates one file by 11 × 24 × 3600 × 1000 = 950,400,000 ms; the other keeps its fresh
        // timestamp.
        old.setLastModified(System.currentTimeMillis() - 11L * 24 * 3600 * 1000);
        Robolectric.buildActivity(DashboardActivity.class).setup();
        waitFor(() -> !old.exists());
        assertTrue(fresh.exists());
    }

    // A stop with route data opens the feedback screen, which sends to the feedback address
    @Test
    public void routeFeedbackFromAStopReachesTheFeedbackAddressWithTheRoutes() throws Exception {
        // Starts the server's feedback endpoint and returns its base URL, which the opened
        // screen's url extra must start with.
        String feedbackUrl = mServer.startFeedback();
        JsonObject load = mServer.seed("loads").getAsJsonObject("drivers").getAsJsonObject("driver")
                .getAsJsonArray("loads").get(0).getAsJsonObject();
        // Edits the seeded first load: the trip planner is off and the first stop gets route data,
        // so that the stop offers feedback.
        load.addProperty("tripPlannerEnabled", false);
        load.getAsJsonArray("stops").get(0).getAsJsonObject().addProperty("routes", "[\"route-1\"]");
        DashboardActivity dashboard = DashboardJobsTest.signIn();
        DashboardJobsTest.card(dashboard, LoadItemFragment.class).findViewById(R.id.layout_load).performClick();
        Activity detail = DashboardJobsTest.open(dashboard);
        detail.findViewById(R.id.feedback_container).performClick();
        // peek leaves the intent queued, so that follow can still open it.
        Intent started = shadowOf(detail).peekNextStartedActivity();
        assertTrue(started.getStringExtra("url").startsWith(feedbackUrl + "/api/2/apps/"));
        Activity feedback = follow(detail);
        assertTrue(feedback instanceof EleosFeedbackActivity);
        // The first initial attachment is a file holding the stop's routes; it must exist before
        // sending.
        File routes = new File(((android.net.Uri) started.getParcelableArrayExtra("initialAttachments")[0]).getPath());
        assertTrue(routes.exists());

        ((EditText) feedback.findViewById(net.hockeyapp.android.R.id.input_email)).setText("driver@example.com");
        ((EditText) feedback.findViewById(net.hockeyapp.android.R.id.input_subject)).setText("Stop 1");
        ((EditText) feedback.findViewById(net.hockeyapp.android.R.id.input_message)).setText("Low bridge on this route");
        // Sending posts the thread to the server and removes the routes file, which the wait below
        // depends on.
        feedback.findViewById(net.hockeyapp.android.R.id.button_send).performClick();
        waitFor(() -> !routes.exists());
        JsonObject threads = mServer.seed("feedback").getAsJsonObject("threads");
        // One thread holds the message's text, the user name and the routes file's name as its
        // attachment.
        assertEquals(1, threads.size());
        String token = threads.keySet().iterator().next();
        JsonObject message = threads.getAsJsonObject(token).getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("Low bridge on this route", message.get("text").getAsString());
        assertEquals("driver", message.get("name").getAsString());
        assertEquals(routes.getName(), message.getAsJsonArray("attachments").get(0).getAsJsonObject().get("file_name").getAsString());
        // The thread token the server issued must end up stored in the feedback library's
        // preferences.
        waitFor(() -> token.equals(PrefsUtil.getInstance().getFeedbackTokenFromPrefs(mApp)));

        // The answer to the thread shows, on the dashboard's next start, a notification that reopens that thread.
        JsonObject answer = message.deepCopy();
        answer.addProperty("id", 2);
        answer.addProperty("via", 2);
        threads.getAsJsonObject(token).getAsJsonArray("messages").add(answer);
        // The next dashboard launch finds the reply and posts notification 8765 on an existing
        // channel.
        Robolectric.buildActivity(DashboardActivity.class).setup();
        NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getNotification(8765) != null);
        Notification shown = shadowOf(notifications).getNotification(8765);
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        // The notification's content intent reopens EleosFeedbackActivity with the thread token,
        // the user name and the same url as the first screen.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(EleosFeedbackActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(token, open.getStringExtra(EleosFeedbackActivity.ARG_FEEDBACK_TOKEN));
        assertEquals("driver", open.getStringExtra("initialUserName"));
        assertEquals(started.getStringExtra("url"), open.getStringExtra("url"));
    }

    // helpers

    private void signIn(String user, String password) throws Exception {
        mApp.getObjectGraph().get(AuthManager.class).login(user, password);
        waitFor(() -> Prefs.hasIdentity(mApp) && Prefs.getIdentity(mApp).isDriveAxleAuthenticated());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Turns a timed-out wait into a test failure with the message "timed out".
        assertTrue("timed out", waitUntil(condition));
    }

    private static boolean waitUntil(Callable<Boolean> condition) throws Exception {
        // Passes the limit 10000 to AppStart.settleUntil and returns whether the condition held;
        // comingToForegroundSyncsEverything uses the boolean directly.
        return AppStart.settleUntil(condition, 10000);
    }

    private static boolean hasLoads(LoadManager loads) {
        try {
            // getFirstLoad throws IndexOutOfBoundsException when no loads exist, which counts as
            // having none.
            return loads.getFirstLoad() != null;
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    private static DrawerListFragment drawer(FragmentActivity activity) {
        // The drawer is the fragment placed in drawer_menu_container.
        return (DrawerListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.drawer_menu_container);
    }

    private static void collect(View view, List<View> into) {
        // Adds the view before its children, so the list runs root first, in order.
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    private static URLSpan span(TextView text) {
        // Returns the first URLSpan; callers pass only views already found to hold one, since an
        // empty array would throw.
        return ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0];
    }
}
