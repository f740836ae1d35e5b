/*
 * Loads a single conversation through LoaderTaskFragment and passes it to a host that implements
 * Callbacks. newInstance stores both the conversation id and the transaction uuid in the
 * arguments. createLoader prefers the uuid whenever it is non-null and falls back to the id only
 * when the uuid is null.
 */
package com.tordevio.app.messaging.task;

import android.os.Bundle;

import androidx.loader.content.Loader;

import com.tordevio.app.Application;
import com.tordevio.sdk.messaging.forms.Conversation;

/**
 * Reads one conversation, by its id or by the uuid of one of its transactions.
 */
public class OneConversationTaskFragment extends LoaderTaskFragment<Conversation> {
  public static final String ARG_CONVERSATION_ID = "ARG_CONVERSATION_ID";
  public static final String ARG_TRANSACTION_UUID = "ARG_TRANSACTION_UUID";

  public interface Callbacks {
    void onConversationLoaded(Conversation conversation);
  }

  public static OneConversationTaskFragment newInstance(long conversationId, String transactionUuid) {
    OneConversationTaskFragment fragment = new OneConversationTaskFragment();
    Bundle args = new Bundle();
    args.putLong(ARG_CONVERSATION_ID, conversationId);
    args.putString(ARG_TRANSACTION_UUID, transactionUuid);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected int getLoaderId() {
    return Application.ONE_CONVERSATION_LOADER_ID;
  }

  @Override
  protected Loader<Conversation> createLoader(Bundle args) {
    // A null uuid selects the id-based loader, so newInstance(42, null) loads conversation 42,
    // while any non-null uuid makes the stored id irrelevant.
    String uuid = args.getString(ARG_TRANSACTION_UUID);
    return uuid != null ? mConversationManager.createOneConversationLoader(uuid)
        : mConversationManager.createOneConversationLoader(args.getLong(ARG_CONVERSATION_ID));
  }

  @Override
  protected void deliver(Conversation conversation) {
    // A null host, or one that does not implement Callbacks, fails the instanceof test and the
    // conversation is not delivered.
    Object callbacks = getHost(Callbacks.class);
    if (callbacks instanceof Callbacks) {
      ((Callbacks) callbacks).onConversationLoaded(conversation);
    }
  }
}
