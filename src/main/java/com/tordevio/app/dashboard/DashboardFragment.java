package com.tordevio.app.dashboard;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordevio.app.Application;
import com.tordevio.app.R;
import com.tordevio.sdk.util.DashboardItem;
import com.tordevio.sdk.util.IConfig;
import com.tordevio.sdk.util.inject.InjectingFragment;
import com.tordevio.sdk.util.res.ResourceManager;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import javax.inject.Inject;

/**
 * Base of the dashboard cards. It reads the card's DashboardItem from the ARG_DASHBOARD_ITEM
 * argument, draws the card header from it, and keeps the card on the event bus while its views
 * exist (sticky events, such as unread counts, arrive at once) when it has onEvent handlers.
 */
public class DashboardFragment extends InjectingFragment {

  public static final String ARG_DASHBOARD_ITEM = "ARG_DASHBOARD_ITEM";

  @Inject protected IConfig mConfig;
  @Inject protected ResourceManager mResourceManager;
  @Inject protected EventBus mEventBus;

  protected View mRootView;
  protected DashboardItem mDashboardItem;

  /**
   * Builds the arguments every card's newInstance hands on.
   */
  protected static Bundle createArguments(DashboardItem dashboardItem) {
    Bundle args = new Bundle();
    args.putParcelable(ARG_DASHBOARD_ITEM, dashboardItem);
    return args;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      mDashboardItem = getArguments().getParcelable(ARG_DASHBOARD_ITEM);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (!mEventBus.isRegistered(this)) {
      try {
        mEventBus.registerSticky(this);
      } catch (EventBusException e) {
        // A card without onEvent handlers listens to nothing.
      }
    }
  }

  @Override
  public void onDestroyView() {
    if (mEventBus.isRegistered(this)) {
      mEventBus.unregister(this);
    }
    super.onDestroyView();
  }

  protected void setRootView(ViewGroup rootView) {
    mRootView = rootView;
  }

  /**
   * Puts the header row (the item's header, in the tint colour) at the top of the card; a card
   * without a header text shows none.
   */
  protected void updateHeader(ViewGroup card) {
    View header = card.findViewById(R.id.dashboard_header);
    if (header == null) {
      header = LayoutInflater.from(card.getContext()).inflate(R.layout.dashboard_card_header, card, false);
      card.addView(header, 0);
    }
    String text = mDashboardItem != null ? mDashboardItem.getHeader() : null;
    if (text == null || text.isEmpty()) {
      header.setVisibility(View.GONE);
      return;
    }
    TextView label = (TextView) header.findViewById(R.id.dashboard_header_label);
    label.setText(text);
    label.setTextColor(Color.parseColor(((Application) card.getContext().getApplicationContext()).getTintColor()));
    header.setVisibility(View.VISIBLE);
  }
}
