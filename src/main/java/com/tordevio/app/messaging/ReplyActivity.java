package com.tordevio.app.messaging;

import com.tordevio.sdk.messaging.forms.FormFragment;

/**
 * Answers a conversation (ARG_CONVERSATION_ID) with one of its response forms
 * (ARG_FORM_VERSION_ID); ARG_LOAD_REFERENCE is the load the reply belongs to.
 */
public class ReplyActivity extends FormActivity {
  public static final String ARG_CONVERSATION_ID = "ARG_CONVERSATION_ID";
  public static final String ARG_LOAD_REFERENCE = "ARG_LOAD_REFERENCE";

  @Override
  protected void save(FormFragment formFragment) {
    mConversationManager.saveReply(formFragment, getIntent().getLongExtra(ARG_CONVERSATION_ID, 0),
        getIntent().getLongExtra(ARG_FORM_VERSION_ID, 0), getIntent().getStringExtra(ARG_LOAD_REFERENCE));
  }
}
