/*
 * Draws each DrawerItem into a drawer_list_item row, reusing recycled rows, and tells the list
 * which rows accept taps. The unread count is fixed when the adapter is built, so a new count
 * needs a new adapter. Icons are picked for the screen density and loaded through the injected
 * ResourceManager cache; injection happens in the constructor, before any row is drawn.
 */
package com.tordevio.app.action;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordevio.app.R;
import com.tordevio.sdk.util.Action;
import com.tordevio.sdk.util.inject.InjectingApplication;
import com.tordevio.sdk.util.res.ResourceManager;

import java.util.List;

import javax.inject.Inject;

/**
 * Rows of the drawer: the action's icon and label, greyed out and not clickable while disabled,
 * and on the messages item the unread count once it is known.
 */
public class DrawerItemAdapter extends ArrayAdapter<DrawerItem> {
  @Inject protected ResourceManager mResourceManager;

  protected Integer mUnreadCount;

  public DrawerItemAdapter(Activity activity, List<DrawerItem> items, Integer unreadCount) {
    super(activity, R.layout.drawer_list_item, R.id.drawer_item_label, items);
    mUnreadCount = unreadCount;
    ((InjectingApplication) activity.getApplicationContext()).inject(this);
  }

  @Override
  public boolean areAllItemsEnabled() {
    // Returning false makes the ListView ask isEnabled for each row, which is what lets disabled
    // rows ignore taps.
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    return !getItem(position).isDisabled();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Every view property is set on each call, including the hidden states, because a recycled row
    // still shows the values of its previous item.
    View view = convertView;
    if (view == null) {
      view = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, parent, false);
    }
    DrawerItem item = getItem(position);
    Action action = item.getAction();

    TextView label = (TextView) view.findViewById(R.id.drawer_item_label);
    label.setText(action.getLabel());
    label.setEnabled(!item.isDisabled());

    ImageView icon = (ImageView) view.findViewById(R.id.drawer_item_icon);
    BitmapDrawable drawable = null;
    if (action.getIcon() != null) {
      int densityDpi = getContext().getResources().getDisplayMetrics().densityDpi;
      drawable = mResourceManager.loadCachedBitmapDrawable(action.getIcon().forDensity(densityDpi));
    }
    icon.setImageDrawable(drawable);
    // INVISIBLE keeps the icon's space, so labels stay aligned whether or not an item has an icon.
    icon.setVisibility(drawable != null ? View.VISIBLE : View.INVISIBLE);
    icon.setAlpha(item.isDisabled() ? 0.4f : 1f);

    TextView badge = (TextView) view.findViewById(R.id.drawer_item_badge);
    // Only the messages row shows a badge, and only for a known count above zero; a null count
    // (not yet known) or 0 hides it.
    if (item.getType() == Action.Type.MESSAGES && mUnreadCount != null && mUnreadCount > 0) {
      badge.setText(String.valueOf(mUnreadCount));
      badge.setVisibility(View.VISIBLE);
    } else {
      badge.setVisibility(View.GONE);
    }
    return view;
  }
}
