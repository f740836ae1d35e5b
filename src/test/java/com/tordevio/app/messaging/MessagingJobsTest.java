package com.tordevio.app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tordevio.app.AppStart;
import com.tordevio.app.R;
import com.tordevio.app.dashboard.DashboardActivity;
import com.tordevio.app.dashboard.DashboardJobsTest;
import com.tordevio.app.dashboard.NewsItemFragment;
import com.tordevio.app.news.NewsDetailActivity;
import com.tordevio.app.news.NewsListActivity;
import com.tordevio.app.push.PushJobIntentService;
import com.tordevio.app.screens.ScreenActivity;
import com.tordevio.app.videos.VideoLibraryActivity;
import com.tordevio.sdk.messaging.LegacyMessageService;
import com.tordevio.standin.StandInServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The messaging, news, video and screen jobs, each from where the signed-in driver reaches it, against
 * the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server and
     * seed.
     */
    StandInServer mServer = new StandInServer();
    DashboardActivity mDashboard;
    /**
     * Set only by the notification test and left null in the others, which is why tearDown checks
     * both service controllers for null.
     */
    ServiceController<LegacyMessageService> mLegacy;
    ServiceController<MessageNotificationService> mNotifier;

    @Before
    public void setUp() throws Exception {
        // AsyncTask's serial executor outlives the test and a task left from an earlier test class can hold it:
        // this test's tasks get their own serial executor (marking read must still come before the sync).
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(java.util.concurrent.Executors.newSingleThreadExecutor());
        // The server has to be running before the dashboard is built, because the sign-in request
        // is sent to it.
        mServer.start();
        // The dashboard starts the login form when nobody is signed in; follow returns that
        // started screen.
        Activity login = AppStart.follow(Robolectric.buildActivity(DashboardActivity.class).setup().get());
        ((EditText) login.findViewById(R.id.login_username)).setText("driver");
        ((EditText) login.findViewById(R.id.login_password)).setText("truck2026");
        login.findViewById(R.id.login_sign_in).performClick();
        // Waits up to three seconds for the sign-in round trip. The second follow then returns the
        // dashboard that the login screen starts.
        AppStart.settle(3000);
        mDashboard = (DashboardActivity) AppStart.follow(login);
    }

    @After
    public void tearDown() throws Exception {
        // The services are destroyed before the server stops, so they can no longer reach it.
        if (mNotifier != null) {
            mNotifier.destroy();
        }
        if (mLegacy != null) {
            mLegacy.destroy();
        }
        mServer.stop();
        // Subscribers left on the shared event bus would otherwise receive events in the next
        // test.
        com.tordevio.app.AppStart.resetEventBus();
    }

    @Test
    public void conversationListShowsTheUnreadCountMarksReadAndDeletes() throws Exception {
        Activity list = drawer(mDashboard, "Messages");
        assertTrue(list instanceof ConversationListActivity);
        // The seed has one unread message. badge returns the label and the count joined by a
        // single newline.
        assertEquals("Messages\n1", badge(list));

        find(list, "Load 4411 is ready at dock 7.").performLongClick();
        // In the long-click dialog, item 0 marks the conversation read and item 1 deletes it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppStart.settle(3000);
        // Once the only unread message is read, the badge shows the label alone with no count.
        assertEquals("Messages", badge(list));
        assertTrue(set(tx("conv-1", 0), "read_at"));
        // The marked conversation keeps its reply forms through the sync.
        assertTrue(tx("conv-1", 0).get("response_form_versions").isJsonArray());
        // The conversation still opens after marking it read, and its detail offers the "Delay
        // report" reply form.
        find(list, "Load 4411 is ready at dock 7.").performClick();
        Activity detail = AppStart.follow(list);
        assertNotNull(find(detail, "Delay report"));

        find(list, "ETA 4 pm.").performLongClick();
        // Deletes the second transaction of conv-2 (index 1); the server then records deleted_at
        // on it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppStart.settle(3000);
        assertTrue(set(tx("conv-2", 1), "deleted_at"));
        // find returns null because the deleted row is no longer shown anywhere in the list.
        assertNull(find(list, "ETA 4 pm."));
    }

    @Test
    public void replyInAConversationReachesTheServer() throws Exception {
        Activity list = drawer(mDashboard, "Messages");
        find(list, "Load 4411 is ready at dock 7.").performClick();
        Activity detail = AppStart.follow(list);
        assertTrue(detail instanceof ConversationDetailActivity);

        ((EditText) detail.findViewById(R.id.chat_text)).setText("On my way");
        detail.findViewById(R.id.chat_send).performClick();
        AppStart.settle(3000);
        // The reply is added to the conversation's existing transaction, making two.
        assertEquals(2, conversation("conv-1").getAsJsonArray("transactions").size());
        assertTrue(tx("conv-1", 1).toString().contains("On my way"));
        assertNotNull(find(detail, "On my way"));
    }

    @Test
    public void newConversationWithAFormRefusesAnEmptyRequiredFieldThenSends() throws Exception {
        Activity list = drawer(mDashboard, "Messages");
        shadowOf(list).clickMenuItem(R.id.menu_new_message);
        Activity picker = AppStart.follow(list);
        assertTrue(picker instanceof NewConversationActivity);

        // sendForm first checks that an empty send is refused and then sends the value 30.
        sendForm(picker, "Delay report", "30");
        JsonArray conversations = tree().getAsJsonArray("conversations");
        // The seed holds two conversations, so the new one is the third, at index 2.
        assertEquals(3, conversations.size());
        String sent = conversations.get(2).toString();
        // The sent data must carry both the typed 30 and "traffic", which the test never types and
        // which therefore comes from the form itself.
        assertTrue(sent, sent.contains("30") && sent.contains("traffic"));
    }

    @Test
    public void newMessageFromTheServerArrivesAndNotifies() throws Exception {
        // An outbound transaction is written straight into conv-2 on the server, so the app can
        // only learn of it by syncing.
        JsonObject tx = new JsonObject();
        tx.addProperty("uuid", "tx-new");
        tx.addProperty("direction", "outbound");
        tx.addProperty("form_version_uuid", "101");
        tx.add("data_archive", JsonParser.parseString("{\"MESSAGE\": \"Gate code is 1234.\"}"));
        tx.addProperty("composed_at", "2026-12-17T08:00:00.000Z");
        tx.add("response_form_versions", JsonParser.parseString("[101]"));
        tx.addProperty("active", true);
        conversation("conv-2").getAsJsonArray("transactions").add(tx);

        // Back on the network in the foreground, the app syncs and starts the notification service,
        // which binds the legacy inbox.
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not run real binding. The legacy service's binder is registered so that
        // the app's bindService call receives it.
        mLegacy = Robolectric.buildService(LegacyMessageService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LegacyMessageService.class),
                mLegacy.get().onBind(new Intent(app, LegacyMessageService.class)));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppStart.settle(500);
        Intent started;
        // Skips the other services the sync started until it reaches the notifier's intent. If the
        // notifier was never started, the queue runs out and the loop ends on a null intent.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(MessageNotificationService.class.getName()));
        // Builds the notifier from the intent the app actually sent, then delivers start flags 0
        // and start id 1.
        mNotifier = Robolectric.buildService(MessageNotificationService.class, started).create().startCommand(0, 1);

        Bundle push = new Bundle();
        // Push data arrives as strings, so inbox_count is put as the string "1" and not as a
        // number.
        push.putString("type", "new_transaction");
        push.putString("inbox_count", "1");
        push.putString("banner", "Gate code is 1234.");
        push.putString("transaction_uuid", "tx-new");
        PushJobIntentService service = Robolectric.buildService(PushJobIntentService.class).create().get();
        // Calls processMessage directly instead of going through the job queue, so the push is
        // handled in this test.
        service.processMessage(push);
        AppStart.settle(3000);
        // The notifier's title counts two messages, one more than the push's inbox_count. The push
        // notification's own title, checked next, uses the value 1.
        assertEquals("2 new messages", title(MessageNotificationService.NOTIFICATION_ID));

        assertEquals("1 new message", title(PushJobIntentService.MESSAGE_NOTIFICATION_ID));
        Activity list = drawer(mDashboard, "Messages");
        assertNotNull(find(list, "Gate code is 1234."));
    }

    @Test
    public void newsFeedListDetailAndReadAll() throws Exception {
        Activity news = drawer(mDashboard, "Company News");
        assertTrue(news instanceof NewsListActivity);
        find(news, "New fuel card").performClick();
        Activity detail = AppStart.follow(news);
        assertTrue(detail instanceof NewsDetailActivity);
        assertNotNull(find(detail, "Your new fuel card arrives next week."));
        // Marking an item read goes to the server in the background, so the test polls for read_at
        // for up to fifteen seconds.
        assertTrue(AppStart.settleUntil(() -> set(newsItem("news-1"), "read_at"), 15000));

        shadowOf(news).clickMenuItem(R.id.menu_action_edit);
        // The edit menu asks for confirmation; its positive button marks every item read, which
        // reaches news-2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppStart.settleUntil(() -> set(newsItem("news-2"), "read_at"), 15000));

        // The dashboard's news card on a phone: a row opens the item's detail, the footer the feed's list.
        find(mDashboard, "New fuel card").performClick();
        Activity item = AppStart.follow(mDashboard);
        assertTrue(item instanceof NewsDetailActivity);
        assertNotNull(find(item, "New fuel card"));
        assertNotNull(find(item, "Your new fuel card arrives next week."));
        // DashboardJobsTest.card returns the view of the dashboard card that shows this fragment.
        DashboardJobsTest.card(mDashboard, NewsItemFragment.class).findViewById(R.id.layout_dashboard_footer_action).performClick();
        assertTrue(AppStart.follow(mDashboard) instanceof NewsListActivity);
    }

    @Test
    public void watchingAVideoSavesItsEventAndAVideoTodoCompletes() throws Exception {
        Activity library = drawer(mDashboard, "Safety Videos");
        assertTrue(library instanceof VideoLibraryActivity);
        find(library, "Backing up safely").performClick();
        // The library starts the player for a result, and the player's intent carries the VIDEO_ID
        // the result must echo back.
        Intent watch = shadowOf(library).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        // A PARTIAL completion must leave the video's progress at exactly 0.5 on the server (zero
        // tolerance).
        result.putExtra("COMPLETION_EXTRA", "PARTIAL");
        result.putExtra("VIDEO_ID", watch.getLongExtra("VIDEO_ID", 0));
        shadowOf(library).receiveResult(watch, Activity.RESULT_OK, result);
        AppStart.settle(3000);
        JsonObject event = driver().getAsJsonArray("video_events").get(0).getAsJsonObject();
        assertEquals("video-1", event.get("video_uuid").getAsString());
        assertEquals(0.5f, tree().getAsJsonArray("video_libraries").get(0).getAsJsonObject()
                .getAsJsonArray("videos").get(0).getAsJsonObject().get("progress").getAsFloat(), 0f);

        find(mDashboard, "Winter driving safety").performClick();
        Intent todo = shadowOf(mDashboard).getNextStartedActivityForResult().intent;
        Intent done = new Intent();
        done.putExtra("COMPLETION_EXTRA", "COMPLETE");
        done.putExtra("ARG_TODO_HANDLE", todo.getStringExtra("ARG_TODO_HANDLE"));
        shadowOf(mDashboard).receiveResult(todo, Activity.RESULT_OK, done);
        AppStart.settle(3000);
        assertEquals("todo-2", driver().getAsJsonArray("todo_completions").get(0).getAsJsonObject()
                .get("client_handle").getAsString());
    }

    @Test
    public void screenNamedByTheDrawerShowsItsCards() throws Exception {
        Activity screen = drawer(mDashboard, "Home Screen");
        assertTrue(screen instanceof ScreenActivity);
        // The drawer item names a screen, and its cards are drawn from the seed.
        assertNotNull(find(screen, "Watch this month's safety videos."));
    }

    // The drawer, the views and the stand-in's state

    /** Opens the drawer item with this label, as a tap on it does, and answers the screen it starts. */
    static Activity drawer(Activity screen, String label) throws InterruptedException {
        // The drawer's menu is the list fragment tagged TAG_DRAWER_MENU on the screen's support
        // fragment manager.
        ListFragment menu = (ListFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("TAG_DRAWER_MENU");
        ListView items = menu.getListView();
        int position = position(items, label);
        // getChildAt counts only the rows currently shown, so this assumes the list is not
        // scrolled and row i is position i.
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
        return AppStart.follow(screen);
    }

    /** The drawer's messages item as it shows, with its unread count. */
    static String badge(Activity screen) {
        ListView items = ((ListFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("TAG_DRAWER_MENU")).getListView();
        // getView builds a fresh row for the Messages position. Runs of newlines left by empty
        // child views are collapsed so the result reads like "Messages\n1".
        return text(items.getAdapter().getView(position(items, "Messages"), null, items)).replaceAll("\\n+", "\n").trim();
    }

    static int position(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            // Matches either the item's string form or the text of its built row. Because contains
            // is used, the first row whose text includes the label wins.
            if (String.valueOf(list.getItemAtPosition(i)).contains(label) || text(list.getAdapter().getView(i, null, list)).contains(label)) {
                return i;
            }
        }
        // A label that matches no row fails the test here, not later with a bad position.
        throw new AssertionError("no item " + label);
    }

    static String text(View view) {
        // Collects text depth first: a TextView's own text, then each child's text on its own
        // line. Views with no text add empty lines.
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append('\n').append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    static View find(Activity screen, String text) {
        return find(screen.getWindow().getDecorView(), text);
    }

    /** The shown view whose text is this, or its nearest clickable parent. */
    static View find(View view, String text) {
        // Skipping a view that is not VISIBLE also skips its whole subtree, so text inside hidden
        // containers is never found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is exact after trimming, so "ETA 4 pm." does not match a longer text that
        // contains it.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            View target = view;
            // Climbs to the nearest ancestor that takes clicks or long clicks. If there is none,
            // the TextView itself is returned.
            while (!target.isClickable() && !target.isLongClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            return target.isClickable() || target.isLongClickable() ? target : view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static ListView findList(View view, String label) {
        // A ListView passed in directly is returned without checking the label. Lists found below
        // it are kept only if their shown rows contain the label; otherwise the search moves on to
        // the next child.
        if (view instanceof ListView && view.getVisibility() == View.VISIBLE) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i), label);
                if (found != null && text(found).contains(label)) {
                    return found;
                }
            }
        }
        return null;
    }

    public static EditText findEditText(View view) {
        // Returns the first EditText in depth-first order; sendForm relies on the form's value
        // field coming first.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * In the form picker: picks the form of this name, sends it empty (refused), then with the value in its text
     * field; answers the form, which the sent form finishes.
     */
    static Activity sendForm(Activity picker, String formName, String value) throws Exception {
        // The picker's visible list that shows the form name is the list of forms.
        ListView forms = findList(picker.getWindow().getDecorView(), formName);
        int position = position(forms, formName);
        forms.performItemClick(forms.getChildAt(position), position, forms.getItemIdAtPosition(position));
        // Robolectric records the started activity without launching it, so the form is built here
        // from that same intent.
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(NewConversationFormActivity.class.getName(), pick.getComponent().getClassName());
        Activity form = Robolectric.buildActivity(NewConversationFormActivity.class, pick).setup().get();
        AppStart.settle(1000);

        // The first send has an empty required field. It must show the form_invalid toast and
        // leave the form open.
        shadowOf(form).clickMenuItem(R.id.action_send);
        AppStart.settle(500);
        assertEquals(form.getString(R.string.form_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());

        findEditText(form.getWindow().getDecorView()).setText(value);
        shadowOf(form).clickMenuItem(R.id.action_send);
        AppStart.settle(3000);
        // Only the send with a filled field finishes the form.
        assertTrue(form.isFinishing());
        return form;
    }

    /**
     * The form picker that the caller started for a result: sends its form (sendForm) and hands the picker's
     * result back to the caller.
     */
    public static void sendFormForResult(Activity caller, String formName, String value) throws Exception {
        // The caller must already have started the picker for a result, or there is no request to
        // take here.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(NewConversationActivity.class, request.intent).setup().get();
        AppStart.settle(1000);
        Activity form = sendForm(picker, formName, value);
        // Results pass along the chain: the form's result goes to the picker, and the picker's own
        // result goes to the caller.
        shadowOf(picker).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        shadowOf(caller).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static String title(int notification) {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the title of the notification posted under this id.
        return shadowOf(notifications).getNotification(notification).extras.getString(Notification.EXTRA_TITLE);
    }

    static boolean set(JsonObject row, String key) {
        // A key that is absent and a key holding JSON null both count as not set.
        return row.has(key) && !row.get(key).isJsonNull();
    }

    JsonObject driver() {
        // The driver's record in the messaging seed is the server's live state: tests read the
        // server's writes from it and change it in place.
        return mServer.seed("messaging").getAsJsonObject("drivers").getAsJsonObject("driver");
    }

    JsonObject tree() {
        return driver().getAsJsonObject("tree");
    }

    JsonObject conversation(String uuid) {
        for (JsonElement conversation : tree().getAsJsonArray("conversations")) {
            if (uuid.equals(conversation.getAsJsonObject().get("uuid").getAsString())) {
                return conversation.getAsJsonObject();
            }
        }
        // An unknown uuid fails the test instead of returning null.
        throw new AssertionError("no conversation " + uuid);
    }

    JsonObject tx(String conversation, int index) {
        return conversation(conversation).getAsJsonArray("transactions").get(index).getAsJsonObject();
    }

    JsonObject newsItem(String uuid) {
        // Only the first news feed is searched.
        for (JsonElement item : tree().getAsJsonArray("news_feeds").get(0).getAsJsonObject().getAsJsonArray("news_items")) {
            if (uuid.equals(item.getAsJsonObject().get("uuid").getAsString())) {
                return item.getAsJsonObject();
            }
        }
        throw new AssertionError("no news item " + uuid);
    }
}
