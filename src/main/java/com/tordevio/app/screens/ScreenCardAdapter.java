/*
 * Parses a screen definition once into a list of card objects and binds each one to a row with its
 * title and body. When a card holds an action object, a tap turns it into an intent through
 * ActionHelper and starts it. Cards without an action ignore taps.
 */
package com.tordevio.app.screens;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tordevio.app.R;
import com.tordevio.app.action.ActionHelper;
import com.tordevio.sdk.util.Action;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards of a screen's definition, {"cards": [{"title", "body", "action": a menu action}]}:
 * each card shows its title and body, and a tap performs its action as the menu would.
 */
public class ScreenCardAdapter extends RecyclerView.Adapter<ScreenCardAdapter.ViewHolder> {
  private static final String LOG_TAG = ScreenCardAdapter.class.getName();

  protected Activity mActivity;
  protected List<JsonObject> mCards = new ArrayList<>();

  /**
   * Parsing tolerates odd shapes: a null definition, a non-object root, a missing or non-array
   * cards value and non-object entries only give fewer cards, e.g. {"cards":[{"title":"A"},5]}
   * gives one card. Text that isn't JSON at all makes JsonParser throw out of the constructor.
   */
  public ScreenCardAdapter(Activity activity, String definition) {
    mActivity = activity;
    JsonElement root = definition == null ? null : JsonParser.parseString(definition);
    JsonElement cards = root != null && root.isJsonObject() ? root.getAsJsonObject().get("cards") : null;
    if (cards != null && cards.isJsonArray()) {
      for (JsonElement card : (JsonArray) cards) {
        if (card.isJsonObject()) {
          mCards.add(card.getAsJsonObject());
        }
      }
    }
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {
    TextView title;
    TextView body;

    public ViewHolder(View view) {
      super(view);
      title = (TextView) view.findViewById(R.id.card_title);
      body = (TextView) view.findViewById(R.id.card_body);
    }
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_screen_card, parent, false));
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    JsonObject card = mCards.get(position);
    holder.title.setText(text(card, "title"));
    holder.body.setText(text(card, "body"));
    // Set on every bind because rows are recycled. A card without a body gets "" from text(), and
    // its body view is hidden.
    holder.body.setVisibility(holder.body.length() > 0 ? View.VISIBLE : View.GONE);
    JsonElement action = card.get("action");
    final Action cardAction = action != null && action.isJsonObject() ? new Gson().fromJson(action, Action.class) : null;
    // A null listener removes any listener left on a recycled row by an earlier card that had an
    // action.
    holder.itemView.setOnClickListener(cardAction == null ? null : new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = ActionHelper.buildIntentForAction(mActivity, cardAction, null);
        try {
          if (intent != null) {
            mActivity.startActivity(intent);
          }
        } catch (ActivityNotFoundException e) {
          // When no app handles the intent, the tap is logged and otherwise ignored.
          Log.w(LOG_TAG, "No activity for " + cardAction.getType());
        }
      }
    });
  }

  /**
   * A missing key or a JSON null gives "". Other primitives are read as strings, e.g. 3 gives "3",
   * while a nested object makes getAsString throw.
   */
  protected static String text(JsonObject card, String key) {
    JsonElement value = card.get(key);
    return value == null || value.isJsonNull() ? "" : value.getAsString();
  }

  @Override
  public int getItemCount() {
    return mCards.size();
  }
}
