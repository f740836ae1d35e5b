package com.tordevio.app.messaging;

import android.app.Activity;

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

  {
    // Hidden until the conversation names its chat form (show()).
    mHidden = true;
  }

  /**
   * The conversation the text answers, and the load it belongs to; kept in the arguments.
   */
  public void setConversation(long conversationId, String loadReference) {
    getArguments().putLong(ARG_CONVERSATION_ID, conversationId);
    getArguments().putString(ARG_LOAD_REFERENCE, loadReference);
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
