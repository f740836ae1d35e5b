package com.tordevio.app.loads;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevio.app.R;
import com.tordevio.sdk.loads.Load;

/**
 * Fills a view's sticker_container with one badge per sticker of the load. Each badge shows the
 * sticker's initial; its sticker_label (the full text) starts hidden and is shown by the detail
 * screen while the notes are expanded. A view without a sticker_container is left alone.
 */
public class StickerHandler {

  public static void handleStickers(Activity activity, Load load, View root) {
    if (activity == null || load == null || root == null) {
      return;
    }
    ViewGroup container = (ViewGroup) root.findViewById(R.id.sticker_container);
    if (container == null) {
      return;
    }
    container.removeAllViews();
    if (load.getStickers() == null || load.getStickers().isEmpty()) {
      container.setVisibility(View.GONE);
      return;
    }
    LayoutInflater inflater = LayoutInflater.from(activity);
    for (String sticker : load.getStickers()) {
      if (sticker == null || sticker.trim().isEmpty()) {
        continue;
      }
      View badge = inflater.inflate(R.layout.view_sticker, container, false);
      ((TextView) badge.findViewById(R.id.sticker_badge))
          .setText(sticker.trim().substring(0, 1).toUpperCase());
      TextView label = (TextView) badge.findViewById(R.id.sticker_label);
      label.setText(sticker);
      label.setVisibility(View.GONE);
      container.addView(badge);
    }
    container.setVisibility(View.VISIBLE);
  }
}
