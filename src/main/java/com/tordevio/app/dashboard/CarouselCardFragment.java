/*
 * Builds a horizontal row of slides from the dashboard item's JSON, inflating one view per object
 * in its items array, and falls back to the empty layout when there is nothing to show. Text
 * fields are read with InfoCardFragment.getString, and images load asynchronously through Picasso
 * with a placeholder. A tap on a slide that has a URL logs a dashboard event and then opens
 * WebActivity with that URL and the slide's title.
 */
package com.tordevio.app.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.tordevio.app.R;
import com.tordevio.app.WebActivity;
import com.tordevio.app.analytics.Analytics;
import com.tordevio.sdk.util.DashboardItem;

/**
 * Dashboard card with a row of slides from the item's "items" property, each an object with an
 * "image-url", an optional "title" and an optional "url" that a tap opens in the app's browser.
 */
public class CarouselCardFragment extends DashboardFragment {

  public static CarouselCardFragment newInstance(DashboardItem dashboardItem) {
    CarouselCardFragment fragment = new CarouselCardFragment();
    fragment.setArguments(createArguments(dashboardItem));
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup card = (ViewGroup) inflater.inflate(R.layout.dashboard_card_carousel, container, false);
    // Root and header are set before the early return below, so an empty carousel still shows its
    // header.
    setRootView(card);
    updateHeader(card);

    ViewGroup slides = (ViewGroup) card.findViewById(R.id.carousel_container);
    JsonObject properties = mDashboardItem != null ? mDashboardItem.getProperties() : null;
    JsonElement items = properties != null ? properties.get("items") : null;
    // A missing property, a non-array value or an empty array all show the empty layout. An array
    // holding only non-objects is not treated as empty here: it adds no slides and leaves both
    // views as the layout sets them.
    if (items == null || !items.isJsonArray() || items.getAsJsonArray().size() == 0) {
      card.findViewById(R.id.carousel_scroll).setVisibility(View.GONE);
      card.findViewById(R.id.layout_empty).setVisibility(View.VISIBLE);
      return card;
    }
    JsonArray array = items.getAsJsonArray();
    for (JsonElement element : array) {
      if (!element.isJsonObject()) {
        continue;
      }
      JsonObject item = element.getAsJsonObject();
      // title and url are final because the click listener below captures them, and each slide
      // keeps its own values.
      final String title = InfoCardFragment.getString(item, "title");
      final String url = InfoCardFragment.getString(item, "url");
      String imageUrl = InfoCardFragment.getString(item, "image-url");

      // Inflated against slides with attach set to false, so it gets layout params from the
      // container but is attached only by addView at the end of the loop.
      View slide = inflater.inflate(R.layout.dashboard_carousel_item, slides, false);
      TextView titleView = (TextView) slide.findViewById(R.id.carousel_title);
      titleView.setText(title);
      titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
      ImageView image = (ImageView) slide.findViewById(R.id.carousel_image);
      // Without an image URL no load or placeholder is set, and the image view shows whatever the
      // layout gives it.
      if (imageUrl != null) {
        Picasso.with(getActivity()).load(imageUrl).placeholder(R.drawable.thumbnail_placeholder).into(image);
      }
      // Slides without a url get no listener and do not react to taps.
      if (url != null) {
        slide.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(getActivity(), WebActivity.class);
            intent.putExtra(WebActivity.URL_EXTRA, url);
            intent.putExtra(WebActivity.PAGE_TITLE_EXTRA, title);
            Analytics.logEvent(Analytics.DashboardEvent.DASHBOARD_INFO_ACTION);
            startActivity(intent);
          }
        });
      }
      slides.addView(slide);
    }
    return card;
  }
}
