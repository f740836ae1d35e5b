/*
 * Runs one inbox synchronization on a background thread in a fixed order. First, each locally
 * changed message is pushed, one at a time; then server changes are fetched; finally, deleted
 * messages are purged. A started event is posted at once on the caller's thread, while the
 * finished event, and on success the change and deletion events, are posted from the main looper.
 * A push failure skips the fetch and a failed fetch skips the purge. The fetch's next handle is
 * handed out through the finished event.
 */
package com.tordevio.sdk.messaging.internal.task;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.tordevio.sdk.messaging.Message;
import com.tordevio.sdk.messaging.MessageDatabase;
import com.tordevio.sdk.messaging.MessagingAPIClient;
import com.tordevio.sdk.messaging.event.MessageDeletedEvent;
import com.tordevio.sdk.messaging.event.MessagesChangedEvent;
import com.tordevio.sdk.messaging.event.SyncInboxTaskFinishedEvent;
import com.tordevio.sdk.messaging.event.SyncInboxTaskStartedEvent;

import de.greenrobot.event.EventBus;

import java.text.ParseException;

public class SyncInboxTask {
    protected MessageDatabase database;
    protected EventBus bus;
    protected MessagingAPIClient client;
    protected String handle;
    
    public SyncInboxTask(String handle, MessagingAPIClient client, MessageDatabase database, EventBus bus) {
        super();
        this.database = database;
        this.bus = bus;
        this.client = client;
        this.handle = handle;
    }

    public void execute(final Context context, final boolean fullSync) {
        bus.post(new SyncInboxTaskStartedEvent(fullSync));
        (new Thread(new Runnable() {
            // These are fields of the Runnable rather than locals because the main-thread Runnable
            // below reads them after they are assigned.
            FetchMessagesTask fetch;
            int deletedMessages = 0;
            public void run() {
                fetch = new FetchMessagesTask(handle, client, database);

                boolean pushesSuccessful = pushUpdates(context);

                // Final so the inner Runnables can capture it; each branch assigns it exactly
                // once.
                final boolean successful;
                if (pushesSuccessful) {
                    boolean success = false;
                    try {
                        // execute only sends the request, so waitForCompletion is needed before
                        // wasSuccessful() means anything.
                        fetch.execute(context);
                        fetch.waitForCompletion();
                        success = fetch.wasSuccessful();
                        if (success) {
                            Log.v("eleos-mob-sdk.messaging", "Purging deleted messages...");
                            // The returned count decides below whether a MessageDeletedEvent is
                            // posted.
                            deletedMessages = database.purgeDeletedMessages();
                        }
                    } catch (InterruptedException e) {}
                    // If the wait was interrupted, success is still false here, and the sync
                    // reports failure.
                    successful = success;
                } else {
                    Log.e("eleos-mob-sdk.messaging", "Pushing updated messages failed.");
                    successful = false;
                }
                if (successful) {
                    Log.v("eleos-mob-sdk.messaging", "Inbox sync finished successfully.");
                    if (bus != null) {
                        // Events are posted through a Handler on the main looper, so subscribers
                        // are called from the main thread rather than from this worker.
                        Handler mainThreadHandler = new Handler(context.getMainLooper());
                        mainThreadHandler.post(new Runnable() { public void run() {
                            bus.post(new SyncInboxTaskFinishedEvent(successful, fetch.getNextHandle()));
                            bus.post(new MessagesChangedEvent());
                            // For example, a purge that removed 3 messages adds a
                            // MessageDeletedEvent, while a purge of 0 posts only the first two
                            // events.
                            if (deletedMessages > 0) {
                                bus.post(new MessageDeletedEvent());
                            }
                        }});
                    }
                } else {
                    Log.v("eleos-mob-sdk.messaging", "Inbox sync failed.");
                    if (bus != null) {
                        Handler mainThreadHandler = new Handler(context.getMainLooper());
                        mainThreadHandler.post(new Runnable() { public void run() {
                            // The failure event carries no next handle.
                            bus.post(new SyncInboxTaskFinishedEvent(successful));
                        }});
                    }
                }
            }
             
            // Returns false if this failed 
            private boolean pushUpdates(final Context context) {
                // Messages are pushed strictly in cursor order, each waited on before the next
                // starts. The first failure returns false, so the remaining messages are not
                // attempted.
                Cursor c = database.allMessagesNeedingSyncCursor();
                Log.v("eleos-mob-sdk.messaging", "Sync: Found " + c.getCount() + " messages needing sync.");
                try {
                    try {
                        // An empty cursor makes isAfterLast() true at once, so no task runs and
                        // the method returns true.
                        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                            final Message m = Message.messageFromCursor(c);
                            PushMessageTask task = PushMessageTask.createTask(client, database, m);
                            task.execute(context);
                            task.waitForCompletion();
                            if (!task.wasSuccessful()) {
                                return false;
                            }
                        }
                    } catch (ParseException e) {
                        Log.e("eleos-mob-sdk.messaging", "Unable to load messages to sync: ", e);
                        return false;
                    } catch (InterruptedException e) {
                        Log.e("eleos-mob-sdk.messaging", "Interrupted while pushing updates: ", e);
                        return false;
                    }
                } finally {
                    // The finally closes the cursor on every path, including the early returns
                    // inside the loop.
                    c.close();
                }
                return true;
            }
            
        })).start();
    }
}
