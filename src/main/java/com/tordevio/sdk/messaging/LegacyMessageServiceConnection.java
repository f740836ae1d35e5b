/*
 * Binds to LegacyMessageService and, once connected, registers a given object with the service's
 * binder; unbinding undoes both. Registration happens later in onServiceConnected, so
 * unbindFromMessageService unregisters only if that callback has already run.
 */
package com.tordevio.sdk.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class LegacyMessageServiceConnection implements ServiceConnection {
  protected boolean boundToMessageService = false;
  protected LegacyMessageService.LocalBinder messageBinder = null;
  protected Context context;
  protected Object object;

  public LegacyMessageServiceConnection(Context context) {
    this.context = context;
  }

  public LegacyMessageService.LocalBinder getBinder() {
    return messageBinder;
  }

  public void bindToMessageService(Object object) {
    if (!boundToMessageService) {
      this.object = object;
      Intent bindIntent = new Intent(context, LegacyMessageService.class);
      // The flag takes the result of bindService, so a failed bind leaves it false and a later
      // call tries again.
      boundToMessageService = context.bindService(bindIntent, this, Context.BIND_AUTO_CREATE);
    }
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service) {
    messageBinder = (LegacyMessageService.LocalBinder) service;
    messageBinder.register(object);
    Log.v("eleos-mob-sdk.messaging", "Bound to service and registered to bus.");
  }

  @Override
  public void onServiceDisconnected(ComponentName className) {
    // This only logs: the binder and the flag stay set, and unbindFromMessageService does the
    // cleanup.
    Log.v("eleos-mob-sdk.messaging", "Unbound: " + className);
  }

  public void unbindFromMessageService() {
    if (boundToMessageService) {
      if (messageBinder != null) {
        messageBinder.unregister(object);
        messageBinder = null;
      }

      context.unbindService(this);
      boundToMessageService = false;
    }
  }
}
