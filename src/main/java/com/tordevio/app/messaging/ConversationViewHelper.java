package com.tordevio.app.messaging;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevio.app.DatePresenter;
import com.tordevio.app.R;
import com.tordevio.sdk.messaging.forms.Conversation;
import com.tordevio.sdk.messaging.forms.Field;
import com.tordevio.sdk.messaging.forms.FormVersion;
import com.tordevio.sdk.messaging.forms.Tx;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * Shows a conversation as one row (list_item_conversation): the form of its last transaction as
 * the title, that transaction's text as the preview, its date, and a bold title while any of its
 * transactions is unread. Used by the dashboard card and the conversation list.
 */
public class ConversationViewHelper {

  /**
   * The row views inside a card slot. A frame without the row gets it inflated.
   */
  public static class ViewHolder {
    public View messageCard;
    public View container;
    public TextView title;
    public TextView preview;
    public TextView date;

    public ViewHolder(View card, View frame) {
      messageCard = card;
      container = card;
      View row = frame.findViewById(R.id.conversation_title) == null && frame instanceof ViewGroup
          ? LayoutInflater.from(frame.getContext()).inflate(R.layout.list_item_conversation, (ViewGroup) frame, true)
          : frame;
      title = (TextView) row.findViewById(R.id.conversation_title);
      preview = (TextView) row.findViewById(R.id.conversation_preview);
      date = (TextView) row.findViewById(R.id.conversation_date);
    }
  }

  public static void bindConversation(Context context, Conversation conversation, ViewHolder holder) {
    Tx last = conversation.getLastTransaction();
    FormVersion form = last == null ? null : last.getFormVersion();
    holder.title.setText(form == null ? context.getString(R.string.conversation_list_title) : form.getName());
    holder.title.setTypeface(null, isUnread(conversation) ? Typeface.BOLD : Typeface.NORMAL);
    holder.preview.setText(last == null ? "" : getText(context, last));
    holder.date.setText(DatePresenter.formatToYesterdayOrToday(new SimpleDateFormat("MMM d"),
        conversation.getLastTransactionAt()));
  }

  /**
   * Unread as TreeSync counts it: an active transaction that is neither read nor deleted.
   */
  public static boolean isUnread(Conversation conversation) {
    for (Tx tx : conversation.getTransactions()) {
      if (tx.getReadAt() == null && tx.getDeletedAt() == null && !Boolean.FALSE.equals(tx.getActive())) {
        return true;
      }
    }
    return false;
  }

  /**
   * The chat text of a chat transaction; otherwise "label: value" for each field with a value.
   */
  public static String getText(Context context, Tx tx) {
    JsonObject values = parse(tx.getDataArchive());
    FormVersion form = tx.getFormVersion();
    StringBuilder text = new StringBuilder();
    if (form != null && form.isChatForm()) {
      text.append(string(values.get(form.getChatField().getCode())));
    } else if (form != null) {
      for (Field field : form.getFields()) {
        String value = string(values.get(field.getCode()));
        if (value.length() > 0) {
          text.append(text.length() > 0 ? "\n" : "").append(field.getLabel()).append(": ").append(value);
        }
      }
    } else {
      for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
        text.append(text.length() > 0 ? "\n" : "").append(string(entry.getValue()));
      }
    }
    return text.length() > 0 ? text.toString() : context.getString(R.string.conversation_no_text);
  }

  protected static JsonObject parse(String json) {
    try {
      JsonElement element = json == null ? null : JsonParser.parseString(json);
      return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    } catch (RuntimeException e) {
      return new JsonObject();
    }
  }

  protected static String string(JsonElement value) {
    if (value == null || value.isJsonNull()) {
      return "";
    }
    return value.isJsonPrimitive() ? value.getAsString() : value.toString();
  }
}
