package com.tordevio.app.loads;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.tordevio.app.R;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingService;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

/**
 * Service which keeps the app alive in the background, running as a
 * foreground service with its own notification channel.
 */
public class LoadMessageService extends InjectingService {


  private static final String LOG_TAG = LoadMessageService.class.getName();

  /**
   * Id of both the channel registered in onCreate and the foreground notification; changing it
   * registers a new channel instead of renaming the old one.
   */
  public static final String CHANNEL_ID = "Load Message Service";
  // This is literally any number that doesn't conflict with
  // another foreground service.
  protected static final int FOREGROUND_NOTIFICATION_ID = 123;
  public final static String LOAD_UPDATE_REQUEST_TYPE = "load_changed";

  @Inject
  protected LoadManager mLoadManager;
  @Inject
  protected IConfig mConfig;
  @Inject
  protected EventBus mEventBus;

  /**
   * One binder is shared by every client, and it only hands back this instance, so binding is
   * useful only from the same process.
   */
  protected final IBinder mBinder = new LocalBinder();

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  public class LocalBinder extends Binder {
    public LoadMessageService getService() {
      return LoadMessageService.this;
    }
  }


  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(LOG_TAG, "onCreate()");
    // mEventBus is set only by injection, so it must be filled in by now or this throws; paired
    // with the unregister in onDestroy.
    mEventBus.register(this);


    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.messages_channel_name);
      String description = getString(R.string.messages_channel_description);
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
      channel.setDescription(description);
      // Register the channel with the system; you can't change the importance
      // or other notification behaviors after this
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }

  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);
    Log.d(LOG_TAG, "onStartCommand()");
    // Keep this service running on a foreground notification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

      // Create a notification so that this service can be kept alive as a foreground service
      Notification notification = new Notification.Builder(this, CHANNEL_ID)
          .setContentTitle(getString(R.string.app_name))
          .setContentText("Load service running.")
          .setSmallIcon(R.drawable.ic_notification)
          .setAutoCancel(true)
          .build();
      // onCreate always runs before onStartCommand, so the channel this notification names already
      // exists.
      startForeground(FOREGROUND_NOTIFICATION_ID, notification);

    }

    // After killing the service the system recreates it and may call onStartCommand with a null
    // intent, which is safe because the intent is not read here.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    mEventBus.unregister(this);
    Log.d(LOG_TAG, "onDestroy()");
    super.onDestroy();
  }

}
