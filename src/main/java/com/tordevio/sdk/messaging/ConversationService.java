/*
 * Android service that runs at most one sync of messages and forms at a time, on a background
 * thread running a TreeSync controller. A sync starts from a SYNC_ACTION start intent, from a
 * bound LocalBinder, or when a message arrives. A request with local changes made while a sync
 * runs sets a flag; when the event bus reports that the sync ended, the service either starts one
 * more sync or stops itself. A successful sync is recorded in shared preferences keyed by the
 * client key, which the static helpers also read and clear.
 */
package com.tordevio.sdk.messaging;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.tordevio.sdk.auth.SessionManager;
import com.tordevio.sdk.auth.event.LogoutEvent;
import com.tordevio.sdk.messaging.event.MessageArrivedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeEndedEvent;
import com.tordevio.sdk.messaging.event.SynchronizeSucceededEvent;
import com.tordevio.sdk.messaging.forms.DaoMaster;
import com.tordevio.sdk.messaging.forms.internal.TreeSync;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingApplication;
import com.tordevio.sdk.util.inject.InjectingService;

import de.greenrobot.event.EventBus;

import java.util.Date;

import javax.inject.Inject;

/**
 * Service that runs the message and form sync on a background thread.
 */
public class ConversationService extends InjectingService {

  public static final String HAS_FORMS_SYNCED = "HAS_FORMS_SYNCED";
  public static final String FORMS_LAST_SYNCED = "FORMS_LAST_SYNCED";

  public static final String CHANNEL_ID = "Conversation Message Service";

  // The client can request either that the service move to the foreground so it doesn't get
  // timed out by Android and killed, or only sync if there is a change
  public static final String ARG_MOVE_FOREGROUND = "ARG_MOVE_FOREGROUND";
  public static final String ARG_HAS_LOCAL_CHANGES = "ARG_HAS_LOCAL_CHANGES";

  protected static final boolean DEFAULT_ARG_HAS_LOCAL_CHANGES = true;
  protected static final int FOREGROUND_NOTIFICATION_ID = 124;

  @Inject protected EventBus mEventBus;
  @Inject protected IConfig mConfig;
  @Inject protected SessionManager mSessionManager;
  protected TreeSync mController;
  protected Thread syncThread;
  /**
   * Guards syncThread; a non-null syncThread means a sync is running.
   */
  protected Object syncThreadLock = new Object();
  /**
   * Set when a sync with local changes is requested while one is running; cleared and acted on
   * when that sync ends.
   */
  protected boolean changeToSync;
  protected Object changeToSyncLock = new Object();
  protected int boundCount = 0;
  private final LocalBinder mBinder = new LocalBinder();

  @Override
  public void onCreate() {
    super.onCreate();

    //check if we're authenitcated and if not stop doing stuff and kill this service
    if (!mSessionManager.isAuthenticated()) {
      this.stopSelf();
    }

    Log.v(Config.TAG, "ConversationService created.");
    // Registering routes the onEvent methods below to this service; onDestroy undoes it.
    mEventBus.register(this);
    mController = new TreeSync(((InjectingApplication) getApplication()).getObjectGraph());
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mEventBus.unregister(this);
    Log.v(Config.TAG, "ConversationService destroyed.");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.v(Config.TAG, "ConversationService started with intent: " + intent);
    // Notification.Builder with a channel id exists only from API 26, so older versions skip the
    // foreground step; intent is null when Android restarts a sticky service.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && intent != null && intent.getBooleanExtra(ARG_MOVE_FOREGROUND, false)) {
      Log.d(Config.TAG, "Moving service to foreground.");
      Notification notification =
          new Notification.Builder(this, CHANNEL_ID)
              .setContentTitle(getString(R.string.app_name))
              .setContentText("Syncing with server...")
              .setSmallIcon(R.drawable.ic_autorenew)
              .setAutoCancel(true)
              .build();

      this.startForeground(FOREGROUND_NOTIFICATION_ID, notification);
    }
    if (intent != null && SYNC_ACTION.equals(intent.getAction())) {
      Log.v(Config.TAG, "ConversationService syncing in response to start");
      // A start intent without the extra counts as having local changes, so it queues a follow-up
      // sync if one is already running.
      mBinder.sync(intent.getBooleanExtra(ARG_HAS_LOCAL_CHANGES, DEFAULT_ARG_HAS_LOCAL_CHANGES));
    }
    // START_STICKY asks Android to recreate the service after it is killed, and onStartCommand may
    // then get a null intent.
    return Service.START_STICKY;
  }

  public void onEvent(SynchronizeEndedEvent event) {
    // The thread slot is cleared before the flag is checked, so the follow-up sync below sees no
    // running sync and starts a new thread.
    synchronized (syncThreadLock) {
      syncThread = null;
    }

    synchronized (changeToSyncLock) {
      if (changeToSync) {
        changeToSync = false;
        Log.v(Config.TAG, "Syncing again -- change sync requested.");
        mBinder.sync();
      } else {
        // With no queued change the service stops; while clients are still bound, Android keeps it
        // alive until they unbind.
        this.stopSelf();
      }
    }
  }

  public void onEvent(SynchronizeSucceededEvent event) {
    // Marks forms as synced and records the current time in the client's preferences.
    setHasEverSynced(this, mConfig, true);
    setLastSynced(this, mConfig, new Date());
  }

  public void onEvent(LogoutEvent event) {
    this.stopSelf();
  }

  /*
   * We just had a message/blob arrive in the app
   */
  public void onEvent(MessageArrivedEvent event) {
    if (mBinder != null) {
      // A new message always requests a sync with local changes, so it either starts one or queues
      // one after the current sync.
      mBinder.sync();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    Log.d(Config.TAG, "ConversationService bound with intent: " + intent);
    ++boundCount;
    return mBinder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.d(Config.TAG, "ConversationService unbound with intent: " + intent);
    --boundCount;
    // Returning false means a later bind goes through onBind again rather than onRebind.
    return false;
  }

  public class LocalBinder extends Binder {
    public void sync() {
      sync(true);
    }

    public void sync(boolean hasLocalChanges) {
      synchronized (syncThreadLock) {
        // Only one sync thread exists at a time; a request made while it runs either sets
        // changeToSync, when it has local changes, or is dropped.
        if (syncThread == null) {
          Log.v(Config.TAG, "Sync: starting");
          syncThread = new Thread(mController, "Sync thread");
          syncThread.start();
        } else if (hasLocalChanges) {
          changeToSync = true;
          Log.v(Config.TAG, "Sync: already started, queuing up another sync");
        } else {
          Log.v(Config.TAG, "Sync: already started");
        }
      }
    }

    public boolean isSyncing() {
      synchronized (syncThreadLock) {
        return syncThread != null;
      }
    }

    public boolean hasChangeToSync() {
      return changeToSync;
    }
  }

  protected DaoMaster.DevOpenHelper getDatabaseHelper() {
    // Uses the forms package's DaoMaster, not the loads one, with this class's package name as the
    // database file name.
    return new DaoMaster.DevOpenHelper(this, getClass().getPackage().getName(), null);
  }

  public static boolean hasEverSynced(Context context, IConfig config) {
    // Each client key gets its own preferences file, so sync state is kept per client.
    SharedPreferences prefs = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
    return prefs.getBoolean(HAS_FORMS_SYNCED, false);
  }

  public static void setHasEverSynced(Context context, IConfig config, boolean has) {
    SharedPreferences prefs = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putBoolean(HAS_FORMS_SYNCED, has);
    // commit writes synchronously before returning.
    edit.commit();
  }

  public static void deleteHasEverSynced(Context context, IConfig config) {
    SharedPreferences prefs = context.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();
    edit.remove(HAS_FORMS_SYNCED);
    edit.commit();
  }

  public static void setLastSynced(Context c, IConfig config, Date date) {
    SharedPreferences prefs = c.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putLong(FORMS_LAST_SYNCED, date.getTime());
    edit.commit();
  }

  public static void deleteLastSynced(Context c, IConfig config) {
    SharedPreferences prefs = c.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = prefs.edit();
    edit.remove(FORMS_LAST_SYNCED);
    edit.commit();
  }

  public static Date getLastSynced(Context c, IConfig config) {
    SharedPreferences prefs = c.getSharedPreferences(config.getClientKey(), Context.MODE_PRIVATE);
    long time = prefs.getLong(FORMS_LAST_SYNCED, 0);
    Date date = null;
    // A missing value reads as 0 and yields null, so callers can tell a never-synced state from a
    // real time; a stored 1500 gives new Date(1500).
    if (time > 0) {
      date = new Date(time);
    }
    return date;
  }

  public static final String SYNC_ACTION = "SYNC_ACTION";
  public static final String SYNC_CHANGE_ACTION = "SYNC_CHANGE_ACTION";
}
