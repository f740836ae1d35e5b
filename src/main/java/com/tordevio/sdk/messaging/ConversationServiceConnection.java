package com.tordevio.sdk.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Binds to ConversationService on demand. A sync starts as soon as the connection is up.
 */
public class ConversationServiceConnection implements ServiceConnection {

  protected boolean boundToMessageService = false;
  protected ConversationService.LocalBinder binder = null;
  protected Context context;
  protected Object object;

  public ConversationServiceConnection(Context context) {
    this.context = context;
  }

  public ConversationService.LocalBinder getBinder() {
    return binder;
  }

  /**
   * The first call only binds. The sync then runs from onServiceConnected with hasLocalChanges
   * true, so this argument is ignored on that call. Later calls made before the connection is up
   * do nothing; once it is up they sync and unbind at once, so the next call binds again.
   */
  public void sync(boolean hasLocalChanges) {
    if (!boundToMessageService) {
      bind();
    } else if (binder != null) {
      binder.sync(hasLocalChanges);
      // Unbinds right after every sync.
      unbind();
    }
  }

  public void onServiceConnected(ComponentName name, IBinder service) {
    binder = (ConversationService.LocalBinder) service;
    Log.v(Config.TAG, "Bound to ConversationService");
    binder.sync();
  }

  public void onServiceDisconnected(ComponentName name) {
    Log.v(Config.TAG, "Unbound: " + name);
  }

  protected void bind() {
    if (!boundToMessageService) {
      Intent i = new Intent(context, ConversationService.class);
      // The flag records only that bindService accepted the request. binder stays null until
      // onServiceConnected runs.
      boundToMessageService = context.bindService(i, this, Context.BIND_AUTO_CREATE);
    }
  }

  protected void unbind() {
    if (boundToMessageService) {
      if (binder != null) {
        // binder is dropped before unbinding, so no call goes through a binder from an old
        // connection.
        binder = null;
      }
      context.unbindService(this);
      boundToMessageService = false;
    }
  }

}
