package com.tordevio.app.messaging;

import android.app.Activity;
import android.os.Bundle;

import com.tordevio.sdk.messaging.ConversationManager;
import com.tordevio.sdk.util.inject.InjectingApplication;

import javax.inject.Inject;

/**
 * The chat box under a conversation: the text is saved as a reply in the conversation with its
 * chat form (ConversationManager.saveChatReply).
 */
public class ChatFormReplyFragment extends ChatFormFragment {
  public static final String ARG_CONVERSATION_ID = "ARG_CONVERSATION_ID";
  public static final String ARG_LOAD_REFERENCE = "ARG_LOAD_REFERENCE";

  @Inject protected ConversationManager mConversationManager;

  public static ChatFormReplyFragment newInstance(long conversationId, String loadReference) {
    ChatFormReplyFragment fragment = new ChatFormReplyFragment();
    Bundle args = new Bundle();
    args.putLong(ARG_CONVERSATION_ID, conversationId);
    args.putString(ARG_LOAD_REFERENCE, loadReference);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    ((InjectingApplication) activity.getApplication()).inject(this);
    super.onAttach(activity);
  }

  @Override
  protected void send(String text) {
    if (mChatForm != null) {
      mConversationManager.saveChatReply(text, mChatForm, getArguments().getLong(ARG_CONVERSATION_ID),
          getArguments().getString(ARG_LOAD_REFERENCE));
    }
  }
}
