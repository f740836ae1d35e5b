/*
 * Shows the HOS clock rows from the InMotionDetector's latest status and keeps them current in two
 * ways. A main-thread Handler redraws them every 30 seconds while the fragment is resumed, and an
 * InMotionEvent from the event bus redraws them at once after a status update. Countdown values
 * are UTC end times, so the time-left text is worked out again on each redraw even when no new
 * status arrives. The overlay button toggles the HOS service held by the Application, and its
 * label is refreshed on resume, after each tap and when serviceEnded is called.
 */
package com.tordevio.app.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tordevio.app.Application;
import com.tordevio.app.R;
import com.tordevio.app.geotab.HOSActivity;
import com.tordevio.app.inmotion.HOSInfo;
import com.tordevio.app.inmotion.InMotionDetector;
import com.tordevio.app.inmotion.InMotionEvent;
import com.tordevio.app.loads.HOSUtil;
import com.tordevio.app.loads.IdentifierView;
import com.tordevio.sdk.loads.dao.LineItem;
import com.tordevio.sdk.util.DashboardItem;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import javax.inject.Inject;

/**
 * Dashboard card with the hours-of-service clocks that the driver status reports (countdowns as
 * the time left), refreshed while shown. Its button starts or stops the HOS overlay; the footer
 * opens the HOS provider's screen.
 */
public class HOSFragment extends DashboardFragment {

  /**
   * 30000 ms is 30 s, so between status updates the time left shown can be up to 30 s old.
   */
  protected static final long REFRESH_INTERVAL = 30000L;

  @Inject protected InMotionDetector mInMotionDetector;

  protected ViewGroup mClocks;
  protected View mEmptyMessage;
  protected Button mOverlayButton;
  /**
   * Bound to the main looper, so showClocks always runs on the UI thread.
   */
  protected final Handler mHandler = new Handler(Looper.getMainLooper());
  protected final Runnable mRefresh = new Runnable() {
    @Override
    public void run() {
      showClocks();
      // Each run posts itself again, which forms the loop. removeCallbacks in onPause breaks it,
      // and the post in onResume restarts it with an immediate redraw.
      mHandler.postDelayed(this, REFRESH_INTERVAL);
    }
  };

  public static HOSFragment newInstance(DashboardItem dashboardItem) {
    HOSFragment fragment = new HOSFragment();
    fragment.setArguments(createArguments(dashboardItem));
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ViewGroup card = (ViewGroup) inflater.inflate(R.layout.dashboard_card_hos, container, false);
    setRootView(card);
    updateHeader(card);
    mClocks = (ViewGroup) card.findViewById(R.id.hos_clocks);
    mEmptyMessage = card.findViewById(R.id.layout_empty);
    mOverlayButton = (Button) card.findViewById(R.id.button_hos_overlay);
    mOverlayButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Application application = (Application) getActivity().getApplication();
        if (application.isHOSServiceRunning()) {
          application.stopHOSService();
        } else {
          application.startHOSService();
        }
        // The label is read back from the Application after the toggle rather than flipped here.
        updateOverlayButton();
      }
    });
    card.findViewById(R.id.layout_dashboard_footer_action).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getActivity(), HOSActivity.class);
        intent.putExtra("ARG_CALLING_ACTIVITY", getActivity().getClass().getName());
        startActivity(intent);
      }
    });
    return card;
  }

  @Override
  public void onResume() {
    super.onResume();
    mHandler.post(mRefresh);
    updateOverlayButton();
  }

  @Override
  public void onPause() {
    super.onPause();
    mHandler.removeCallbacks(mRefresh);
  }

  /**
   * The overlay service has stopped.
   */
  public void serviceEnded() {
    // The button is null until onCreateView has run, so a call before that changes nothing.
    if (mOverlayButton != null) {
      updateOverlayButton();
    }
  }

  /**
   * The detector reports after each driver-status update, so the clocks are redrawn.
   */
  public void onEventMainThread(InMotionEvent event) {
    // Skips the redraw when the views have not been created yet.
    if (mClocks != null) {
      showClocks();
    }
  }

  protected void updateOverlayButton() {
    boolean running = ((Application) getActivity().getApplication()).isHOSServiceRunning();
    mOverlayButton.setText(running ? R.string.hos_overlay_hide : R.string.hos_overlay_show);
  }

  protected void showClocks() {
    HOSInfo hos = mInMotionDetector.getHOS();
    // Rows are rebuilt from scratch on each redraw, so the old rows are removed first to stop them
    // piling up every 30 seconds.
    mClocks.removeAllViews();
    // No status yet, or a status without items, shows the empty message instead of the clocks.
    if (hos == null || hos.hosItems == null || hos.hosItems.isEmpty()) {
      mClocks.setVisibility(View.GONE);
      mEmptyMessage.setVisibility(View.VISIBLE);
      return;
    }
    mEmptyMessage.setVisibility(View.GONE);
    mClocks.setVisibility(View.VISIBLE);
    for (LineItem item : hos.hosItems) {
      IdentifierView row = new IdentifierView(getActivity());
      row.set(item.getLabel(), formatClock(item));
      mClocks.addView(row);
    }
  }

  /**
   * A countdown's value is the UTC instant it runs out, shown as the time left.
   */
  protected static String formatClock(LineItem item) {
    if ("countdown".equals(item.getValueType()) && item.getValue() != null) {
      try {
        // The value is parsed as ISO time, using UTC when it has no offset of its own. For an end
        // 90 minutes away, HOSUtil gets 5,400,000 ms; an end already past gives a negative
        // difference.
        long end = new DateTime(item.getValue(), DateTimeZone.UTC).getMillis();
        return HOSUtil.formatHOS(end - System.currentTimeMillis());
      } catch (IllegalArgumentException e) {
        // Joda throws IllegalArgumentException for text it cannot parse, and the raw value is
        // shown then, as for items that are not countdowns.
        return item.getValue();
      }
    }
    return item.getValue();
  }
}
