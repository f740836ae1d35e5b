/*
 * Builds a fixed dashboard card from one DashboardItem. newInstance puts the item into the
 * fragment arguments, and onCreateView reads the item's properties through getString to fill the
 * text, the picture and the action buttons. Each of the three parts is hidden when its source is
 * missing, so an item with no properties shows only its header.
 */
package com.tordevio.app.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.tordevio.app.Presenter;
import com.tordevio.app.R;
import com.tordevio.app.action.ActionUtil;
import com.tordevio.sdk.util.DashboardItem;

/**
 * Dashboard card with fixed content from the item: its "text" property (links made clickable),
 * an optional "image-url" picture, and the item's actions as buttons.
 */
public class InfoCardFragment extends DashboardFragment {

  /**
   * The item travels in the fragment arguments, which Android keeps when it re-creates the
   * fragment.
   */
  public static InfoCardFragment newInstance(DashboardItem dashboardItem) {
    InfoCardFragment fragment = new InfoCardFragment();
    fragment.setArguments(createArguments(dashboardItem));
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup card = (ViewGroup) inflater.inflate(R.layout.dashboard_card_info, container, false);
    setRootView(card);
    updateHeader(card);

    // A missing item gives null properties, and getString then returns null for every key, so both
    // the text and the image are hidden.
    JsonObject properties = mDashboardItem != null ? mDashboardItem.getProperties() : null;
    String text = getString(properties, "text");
    TextView textView = (TextView) card.findViewById(R.id.info_text);
    if (text != null) {
      textView.setText(text);
      new Presenter(card).linkify(R.id.info_text, mConfig.getClientKey());
    } else {
      textView.setVisibility(View.GONE);
    }

    String imageUrl = getString(properties, "image-url");
    ImageView image = (ImageView) card.findViewById(R.id.info_image);
    if (imageUrl != null) {
      // Picasso fetches the picture in the background and sets it on the view when it arrives, so
      // the card is returned before the image is shown.
      Picasso.with(getActivity()).load(imageUrl).into(image);
    } else {
      image.setVisibility(View.GONE);
    }

    View actions = card.findViewById(R.id.action_layout_container);
    // Buttons are added only when there is at least one action; a null or empty action list hides
    // the whole button container.
    if (mDashboardItem != null && mDashboardItem.getActions() != null && !mDashboardItem.getActions().isEmpty()) {
      ActionUtil.addActionButtons(getActivity(), actions, mDashboardItem.getActions(), mResourceManager, null, null, 2);
    } else {
      actions.setVisibility(View.GONE);
    }
    return card;
  }

  /**
   * Returns null for null properties, an absent key or a JSON null. Any other element goes through
   * Gson's getAsString, so a JSON number 5 comes back as the string "5".
   */
  static String getString(JsonObject properties, String key) {
    if (properties == null) {
      return null;
    }
    JsonElement value = properties.get(key);
    return value == null || value.isJsonNull() ? null : value.getAsString();
  }
}
