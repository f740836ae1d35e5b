package com.tordevio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.tordevio.sdk.util.inject.InjectingApplication;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

/**
 * Receives the connectivity updates and posts NetworkAquiredEvent when the device is connected
 * again, so SessionEventListener syncs while the app is in the foreground. Declared in the
 * manifest and, for API 24 and later where that declaration no longer gets CONNECTIVITY_ACTION,
 * registered at run time by Application.
 */
public class UpdateReceiver extends BroadcastReceiver {
  private static final String LOG_TAG = UpdateReceiver.class.getName();

  @Inject protected EventBus mEventBus;

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
      return;
    }
    if (mEventBus == null) {
      ((InjectingApplication) context.getApplicationContext()).inject(this);
    }
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
    if (info != null && info.isConnected()) {
      Log.d(LOG_TAG, "Network acquired: " + info.getTypeName());
      mEventBus.post(new NetworkAquiredEvent());
    }
  }
}
