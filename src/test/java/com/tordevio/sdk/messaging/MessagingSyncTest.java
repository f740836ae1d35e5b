/*
 * Runs the messaging sync against a StandInServer started for each test, after the driver has
 * logged in. Each test drives ConversationManager or SyncInboxTask and then checks the local
 * loaders, the database or the server's seed. Results come back as default-bus events, which a
 * Recorder collects. await pumps the Robolectric main looper until the expected number of events
 * of a type has arrived, so later assertions see the finished work.
 */
package com.tordevio.sdk.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tordevio.app.Application;
import com.tordevio.sdk.auth.AuthManager;
import com.tordevio.sdk.auth.event.LoginSucceededEvent;
import com.tordevio.sdk.messaging.event.MarkedAsReadCompletedEvent;
import com.tordevio.sdk.messaging.event.NewTransactionSavedEvent;
import com.tordevio.sdk.messaging.event.SyncInboxTaskFinishedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeEndedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeSucceededEvent;
import com.tordevio.sdk.messaging.event.UnreadCountLoadedEvent;
import com.tordevio.sdk.messaging.forms.Conversation;
import com.tordevio.sdk.messaging.forms.FormVersion;
import com.tordevio.sdk.messaging.forms.NewsFeed;
import com.tordevio.sdk.messaging.forms.Tx;
import com.tordevio.sdk.messaging.forms.loader.ContactsLoader;
import com.tordevio.sdk.messaging.forms.loader.ConversationLoader;
import com.tordevio.sdk.messaging.forms.loader.ConversationsLoader;
import com.tordevio.sdk.messaging.forms.loader.FormVersionLoader;
import com.tordevio.sdk.messaging.forms.loader.NewsFeedLoader;
import com.tordevio.sdk.messaging.forms.loader.VideoLibraryLoader;
import com.tordevio.sdk.messaging.internal.task.SyncInboxTask;
import com.tordevio.standin.StandInServer;
import com.google.gson.JsonElement;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The forms sync (TreeSync) and the legacy inbox sync against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingSyncTest {
    public static class Recorder {
        /**
         * Events can be added from the thread that posts them while await iterates this list; a
         * copy-on-write list lets that iteration run without failing.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();

        public void onEvent(SynchronizeEndedEvent e) { events.add(e); }
        public void onEvent(SynchronizeSucceededEvent e) { events.add(e); }
        public void onEvent(NewTransactionSavedEvent e) { events.add(e); }
        public void onEvent(MarkedAsReadCompletedEvent e) { events.add(e); }
        public void onEvent(UnreadCountLoadedEvent e) { events.add(e); }
        public void onEvent(SyncInboxTaskFinishedEvent e) { events.add(e); }
        public void onEvent(LoginSucceededEvent e) { events.add(e); }

        /**
         * Counts with isInstance, so subclasses of the type are counted too.
         */
        int count(Class<?> type) {
            int n = 0;
            for (Object e : events) {
                n += type.isInstance(e) ? 1 : 0;
            }
            return n;
        }
    }

    StandInServer mServer = new StandInServer();
    Application mApp;
    ConversationManager mManager;
    Recorder mRecorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        // The server is started before login, since setUp's login request goes to it.
        mServer.start();
        mApp = (Application) RuntimeEnvironment.getApplication();
        mManager = mApp.getObjectGraph().get(ConversationManager.class);
        // The Recorder is registered before login so that the LoginSucceededEvent is not missed.
        EventBus.getDefault().register(mRecorder);
        mApp.getObjectGraph().get(AuthManager.class).login("driver", "truck2026");
        await(LoginSucceededEvent.class, 1);
    }

    @After
    public void tearDown() throws Exception {
        // The server is stopped after each test, and the default EventBus the Recorder was
        // registered on is reset.
        mServer.stop();
        com.tordevio.app.AppStart.resetEventBus();
    }

    /** Runs the main looper until the n-th event of the type has arrived, and answers it. */
    @SuppressWarnings("unchecked")
    <T> T await(Class<T> type, int n) throws InterruptedException {
        // The loop runs at most 1000 rounds of idle plus a 10 ms sleep, which gives the event at
        // least ten seconds to arrive.
        for (int i = 0; i < 1000 && mRecorder.count(type) < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The count must equal n exactly, so an extra event of the type also fails the test.
        assertEquals(type.getSimpleName(), n, mRecorder.count(type));
        T last = null;
        // The loop keeps the last matching event; when the count is exactly n, that is the n-th
        // one. For example, await(UnreadCountLoadedEvent.class, 2) returns the second count.
        for (Object e : mRecorder.events) {
            last = type.isInstance(e) ? (T) e : last;
        }
        return last;
    }

    void sync() throws InterruptedException {
        // The count is taken before the call, so the wait is for one more ended event than the
        // test has already seen.
        int ended = mRecorder.count(SynchronizeEndedEvent.class);
        mManager.sync(false);
        await(SynchronizeEndedEvent.class, ended + 1);
    }

    @Test
    public void syncStoresTheDriversTreeAndTheLoadersReturnIt() throws Exception {
        sync();
        assertEquals(1, mRecorder.count(SynchronizeSucceededEvent.class));

        // The conversation with the uuid conv-1 comes first among the driver's two conversations.
        // Its reply forms list Chat before Delay report.
        List<Conversation> conversations = new ConversationsLoader(mApp).loadInBackground();
        assertEquals(2, conversations.size());
        assertEquals("conv-1", conversations.get(0).getUuid());
        List<FormVersion> replies = mManager.getResponseFormVersions(conversations.get(0));
        assertEquals("Chat", replies.get(0).getName());
        assertEquals("Delay report", replies.get(1).getName());
        assertEquals("conv-2", new ConversationLoader(mApp, "tx-3").loadInBackground().getUuid());
        assertEquals(2, new ContactsLoader(mApp).loadInBackground().size());
        assertEquals(2, new FormVersionLoader(mApp, "DELAY").loadInBackground().getFields().size());

        NewsFeed feed = new NewsFeedLoader(mApp, "company").loadInBackground();
        assertEquals(2, feed.getNewsItems().size());
        assertEquals("Winter driving", feed.getSortedNewsItems().get(0).getTitle());
        assertEquals(2, new VideoLibraryLoader(mApp, "safety").loadInBackground().getVideos().size());
    }

    @Test
    public void replySavedByTheDriverReachesTheServerAndComesBack() throws Exception {
        // The first sync raises the ended count to 1. Saving the reply starts a second sync, which
        // is why the wait below is for the count 2.
        sync();
        Conversation conversation = new ConversationLoader(mApp, "tx-1").loadInBackground();
        mManager.saveChatReply("On my way", mManager.getResponseChatForm(conversation), conversation.getId());
        await(NewTransactionSavedEvent.class, 1);
        await(SynchronizeEndedEvent.class, 2);

        // The reply is expected as the second transaction of the first conversation in the
        // server's seed for the driver.
        JsonElement stored = mServer.seed("messaging").getAsJsonObject("drivers").getAsJsonObject("driver")
                .getAsJsonObject("tree").getAsJsonArray("conversations").get(0).getAsJsonObject()
                .getAsJsonArray("transactions").get(1);
        assertTrue(stored.toString(), stored.toString().contains("On my way"));

        List<Tx> transactions = new ConversationLoader(mApp, conversation.getId()).loadInBackground().getTransactions();
        assertEquals(2, transactions.size());
        Tx reply = transactions.get(1);
        // After the round trip, the reply reads back as the conversation's second transaction,
        // with direction inbound and a hash set.
        assertEquals("inbound", reply.getDirection());
        assertTrue(reply.getDataArchive().contains("On my way"));
        assertNotNull(reply.getHash());
    }

    @Test
    public void markingConversationsReadChangesTheUnreadCount() throws Exception {
        sync();
        mManager.loadUnreadCount();
        assertEquals(Integer.valueOf(1), await(UnreadCountLoadedEvent.class, 1).getCount());

        mManager.markAsRead(new ConversationsLoader(mApp).loadInBackground());
        // Marking every loaded conversation as read takes the unread count from 1 to 0.
        assertEquals(0, await(MarkedAsReadCompletedEvent.class, 1).getUnreadCount());

        // Another sync followed by a reload still gives 0, so the read state survives a sync with
        // the server.
        sync();
        mManager.loadUnreadCount();
        assertEquals(Integer.valueOf(0), await(UnreadCountLoadedEvent.class, 2).getCount());
    }

    @Test
    public void legacyInboxSyncStoresTheSeededMessagesAndSendsReplies() throws Exception {
        MessageDatabase database = new MessageDatabase(mApp);
        MessagingAPIClient client = new MessagingAPIClient(mApp, mApp.getAuthentication());
        // The first run has no handle. Its finished event supplies the handle that the second run
        // below is given.
        new SyncInboxTask(null, client, database, EventBus.getDefault()).execute(mApp, true);
        SyncInboxTaskFinishedEvent finished = await(SyncInboxTaskFinishedEvent.class, 1);
        assertTrue(finished.wasSuccess());
        assertEquals("Fuel stop", database.findMessageByServerId("m-2").getSubject());
        assertEquals(2, database.getUnreadMessageCount());

        Message reply = new Message();
        reply.setParentId("m-2");
        reply.setBody("Yes, stopping there.");
        // The local reply points at m-2 by its parent id. After the second sync it is found under
        // the server id m-3 with that parent kept.
        database.createLocalMessage(reply);
        new SyncInboxTask(finished.getHandle(), client, database, EventBus.getDefault()).execute(mApp, false);
        assertTrue(await(SyncInboxTaskFinishedEvent.class, 2).wasSuccess());
        assertEquals("Yes, stopping there.", database.findMessageByServerId("m-3").getBody());
        assertEquals("m-2", database.findMessageByServerId("m-3").getParentId());
    }
}
