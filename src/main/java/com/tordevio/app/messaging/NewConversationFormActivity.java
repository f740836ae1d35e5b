package com.tordevio.app.messaging;

import android.os.Bundle;

import com.tordevio.sdk.messaging.forms.FormFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Starts a new conversation with the picked form (NewConversationActivity's extras: the form
 * version, and the load's order number, display id and field values); the saved conversation ends
 * it with NewConversationActivity.RESULT_NEW_CONVERSATION.
 */
public class NewConversationFormActivity extends FormActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mSavedResultCode = NewConversationActivity.RESULT_NEW_CONVERSATION;
    if (getSupportActionBar() != null) {
      getSupportActionBar().setSubtitle(getIntent().getStringExtra(NewConversationActivity.ARG_LOAD_DISPLAY_ID));
    }
  }

  @Override
  protected JsonObject getInitialValues() {
    String json = getIntent().getStringExtra(NewConversationActivity.ARG_FIELD_JSON);
    JsonElement values = json == null ? null : JsonParser.parseString(json);
    return values != null && values.isJsonObject() ? values.getAsJsonObject() : new JsonObject();
  }

  @Override
  protected void save(FormFragment formFragment) {
    mConversationManager.saveNewConversation(formFragment,
        getIntent().getStringExtra(NewConversationActivity.ARG_LOAD_ORDER_NUMBER));
  }
}
