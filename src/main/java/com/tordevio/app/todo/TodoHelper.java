package com.tordevio.app.todo;

import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tordevio.app.VideoActivity;
import com.tordevio.app.messaging.NewConversationActivity;
import com.tordevio.app.scanning.PageListActivity;
import com.tordevio.app.scanning.ScanFlowHelper;
import com.tordevio.sdk.loads.dao.Todo;

import java.util.HashMap;

/**
 * Builds the intent that performs a todo, from its type and properties: a scan (PageListActivity,
 * with "scan-type" and the allowed "doc-types"), a video to watch (VideoActivity, by
 * "video-handle"), or a message to send (NewConversationActivity, with the form "form-code").
 */
public class TodoHelper {

  /**
   * Null for a todo of a type the app cannot perform.
   */
  public static Intent buildIntentForTodo(Context context, Todo todo) {
    Todo.Type type = todo.getTodoType();
    if (type == null) {
      return null;
    }
    JsonObject properties = todo.getProperties();
    Intent intent;
    switch (type) {
      case SCAN_FLOW:
        intent = new Intent(context, PageListActivity.class);
        ScanFlowHelper.fillPageListIntent(intent, null, new HashMap<String, String>(), null,
            getString(properties, "scan-type"), null, false);
        // Passthru: the page list ties the document to the todo (its handle, its doc types).
        intent.putExtra(PageListActivity.ARG_PASSTHRU, true);
        if (properties != null && properties.has("doc-types") && properties.get("doc-types").isJsonArray()) {
          JsonArray array = properties.getAsJsonArray("doc-types");
          String[] docTypes = new String[array.size()];
          for (int i = 0; i < array.size(); i++) {
            docTypes[i] = array.get(i).getAsString();
          }
          intent.putExtra(PageListActivity.ARG_DOC_TYPES, docTypes);
        }
        return intent;
      case WATCH_VIDEO:
        intent = new Intent(context, VideoActivity.class);
        intent.putExtra(VideoActivity.VIDEO_HANDLE, getString(properties, "video-handle"));
        return intent;
      case TRANSACTION_EDITOR:
        intent = new Intent(context, NewConversationActivity.class);
        String formCode = getString(properties, "form-code");
        if (formCode != null) {
          intent.putExtra(NewConversationActivity.ARG_FORM_CODES, new String[] {formCode});
        }
        return intent;
      default:
        return null;
    }
  }

  private static String getString(JsonObject properties, String key) {
    if (properties == null) {
      return null;
    }
    JsonElement value = properties.get(key);
    return value == null || value.isJsonNull() ? null : value.getAsString();
  }
}
