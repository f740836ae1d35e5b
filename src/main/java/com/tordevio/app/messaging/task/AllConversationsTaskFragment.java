package com.tordevio.app.messaging.task;

import android.os.Bundle;

import androidx.loader.content.Loader;

import com.tordevio.app.Application;
import com.tordevio.sdk.messaging.forms.Conversation;

import java.util.List;

/**
 * Reads the driver's conversations (null before the first sync); sync() fetches them from the
 * server first.
 */
public class AllConversationsTaskFragment extends LoaderTaskFragment<List<Conversation>> {

  public interface Callbacks {
    void onLoadComplete(List<Conversation> conversations);

    /** After each result, once it is handed on. */
    void onLoadComplete();
  }

  public void sync() {
    mConversationManager.sync(false);
  }

  @Override
  protected int getLoaderId() {
    return Application.ALL_CONVERSATIONS_LOADER_ID;
  }

  @Override
  protected Loader<List<Conversation>> createLoader(Bundle args) {
    return mConversationManager.createAllConversationsLoader();
  }

  @Override
  protected void deliver(List<Conversation> conversations) {
    Object callbacks = getHost(Callbacks.class);
    if (callbacks instanceof Callbacks) {
      ((Callbacks) callbacks).onLoadComplete(conversations);
      ((Callbacks) callbacks).onLoadComplete();
    }
  }
}
