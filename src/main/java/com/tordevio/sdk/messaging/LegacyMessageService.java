package com.tordevio.sdk.messaging;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.auth.event.LogoutEvent;
import com.tordevio.sdk.messaging.event.MessageArrivedEvent;
import com.tordevio.sdk.messaging.event.MessagesChangedEvent;
import com.tordevio.sdk.messaging.event.SyncInboxTaskFinishedEvent;
import com.tordevio.sdk.messaging.event.UnreadMessageCountChangeEvent;
import com.tordevio.sdk.messaging.internal.task.SyncInboxTask;
import com.tordevio.sdk.util.inject.InjectingService;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Service owning the message database and the inbox record; bound clients drive syncs through
 * LocalBinder.
 */
public class LegacyMessageService extends InjectingService {
  @Inject protected EventBus mEventBus;
  @Inject protected SessionManager mSessionManager;

  public static final String SYNC_ACTION = "SYNC_ACTION";

  protected MessageDatabase database;
  protected Inbox inbox;
  protected MessagingAPIClient authenticatedClient;

  protected SyncInboxTask fetchTask;
  /**
   * fetchTask is non-null exactly while a sync task is outstanding; read and write it only under
   * fetchTaskLock.
   */
  protected Object fetchTaskLock = new Object();
  /**
   * Set when a change arrives during a sync, so one more sync runs after it finishes; guarded by
   * changeToSyncLock.
   */
  protected boolean changeToSync;
  protected Object changeToSyncLock = new Object();

  /**
   * A start with SYNC_ACTION syncs only while this is positive.
   */
  protected int boundCount = 0;

  private final LocalBinder mBinder = new LocalBinder();

  @Override
  public void onCreate() {
    super.onCreate();

    if (mSessionManager.getAuthentication() == null) {
      stopSelf();
    }

    Log.v("eleos-mob-sdk.messaging", "Messaging service created.");

    database = new MessageDatabase(this);
    inbox = database.findOrCreateInbox();
    authenticatedClient = new MessagingAPIClient(this, mSessionManager.getAuthentication());
    mEventBus.register(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mEventBus.unregister(this);
    database.close();
    Log.v("eleos-mob-sdk.messaging", "Messaging service destroyed.");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.v("eleos-mob-sdk.messaging", "MessageService started with intent: " + intent);

    if (SYNC_ACTION.equals(intent.getAction())) {
      if (boundCount > 0) {
        Log.v("eleos-mob-sdk.messaging", "MessageService syncing in response to start");
        mBinder.sync();
      } else {
        Log.v("eleos-mob-sdk.messaging", "MessageService ignoring sync, no bound clients");
      }
    }

    // Stops only if no newer start request arrived; bound clients keep the service alive
    // regardless.
    stopSelf(startId);

    return Service.START_NOT_STICKY;
  }

  public void onEvent(MessagesChangedEvent e) {
    mEventBus.post(produceMessageCount());
  }

  /**
   * fetchTask is cleared before the pending-change check, so the sync() below starts a new task
   * instead of logging "already started".
   */
  public void onEvent(SyncInboxTaskFinishedEvent e) {
    synchronized (fetchTaskLock) {
      fetchTask = null;
    }

    if (e.wasSuccess()) {
      // The inbox is updated only on success, so a failed sync repeats from the previous handle.
      inbox.setLastSyncAt(new Date());
      inbox.setLastSyncHandle(e.getHandle());
      database.createOrUpdateInbox(inbox);
    }

    // Takes changeToSyncLock, then fetchTaskLock inside sync(); syncChange uses the same order.
    synchronized (changeToSyncLock) {
      if (changeToSync) {
        changeToSync = false;
        Log.v("eleos-mob-sdk.messaging", "Syncing again -- change sync requested.");
        mBinder.sync();
      }
    }
  }

  public void onEvent(LogoutEvent e) {
    // Closes and deletes the database before stopping.
    mBinder.destroyStoredData();
    stopSelf();
  }

  public void onEvent(MessageArrivedEvent e) {
    if (mBinder != null) {
      mBinder.sync();
    }
  }

  public UnreadMessageCountChangeEvent produceMessageCount() {
    int count = database.getUnreadMessageCount();
    return new UnreadMessageCountChangeEvent(count);
  }

  @Override
  public IBinder onBind(Intent intent) {
    boundCount++;

    return mBinder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    boundCount--;
    return false;
  }

  public class LocalBinder extends Binder {
    /**
     * Tracks only receivers this binder registered, so unregister never removes receivers
     * registered on the bus elsewhere.
     */
    protected Map<Object, Boolean> mRegistered = new HashMap<Object, Boolean>();

    public void register(Object receiver) {
      if (!mEventBus.isRegistered(receiver)) {
        mEventBus.register(receiver);
        mRegistered.put(receiver, true);
      }
    }

    public void unregister(Object receiver) {
      if (mRegistered.containsKey(receiver) && mRegistered.get(receiver)) {
        mEventBus.unregister(receiver);
        mRegistered.remove(receiver);
      }
    }

    public void post(Object postable) {
      mEventBus.post(postable);
    }

    public void destroyStoredData() {
      Log.v("eleos-mob-sdk.messaging", "Destroying database!");
      database.close();
      database.destroy(LegacyMessageService.this);
    }

    /**
     * During a running sync, the change is deferred to one follow-up sync; repeated calls collapse
     * into that one.
     */
    public void syncChange() {
      synchronized (changeToSyncLock) {
        if (isSyncing()) {
          changeToSync = true;
        } else {
          sync();
        }
      }
    }

    public void sync() {
      sync(false);
    }

    public void sync(boolean userRequested) {
      synchronized (fetchTaskLock) {
        if (fetchTask == null) {
          Log.v("eleos-mob-sdk.messaging", "Sync: starting, user requested: " + userRequested);
          // Syncs from the last stored handle, passed as-is even when null.
          fetchTask = new SyncInboxTask(inbox.getLastSyncHandle(), authenticatedClient, database, mEventBus);
          fetchTask.execute(LegacyMessageService.this, userRequested);
        } else {
          Log.v("eleos-mob-sdk.messaging", "Sync: already started");
        }
      }
    }

    public boolean isSyncing() {
      synchronized (fetchTaskLock) {
        return fetchTask != null;
      }
    }

    public Cursor allMessages() {
      return database.allMessagesCursor();
    }

    public MessageDatabase getMessageDatabase() {
      return database;
    }

    public Date getLastUpdatedAt() {
      return inbox.getLastSyncAt();
    }
  }
}
