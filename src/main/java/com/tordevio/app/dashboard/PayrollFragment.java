/*
 * Shows the latest paycheck line items, at most three, in a dashboard card. A first creation, with
 * no saved state, starts a payroll sync and sets mSyncInProgress. onResume and the
 * PayrollChangedEvent and SynchronizeFailedEvent handlers all restart one loader from
 * PayrollManager, and onLoadFinished renders its result. While the flag is set a null result is
 * ignored, so the spinner stays; once either event clears it, a null result shows the error.
 */
package com.tordevio.app.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.tordevio.app.Application;
import com.tordevio.app.R;
import com.tordevio.app.payroll.PaycheckDetailActivity;
import com.tordevio.app.payroll.PaycheckHelper;
import com.tordevio.app.payroll.PaycheckListActivity;
import com.tordevio.sdk.loads.PayrollManager;
import com.tordevio.sdk.loads.dao.LineItem;
import com.tordevio.sdk.loads.event.PayrollChangedEvent;
import com.tordevio.sdk.loads.event.SynchronizeFailedEvent;
import com.tordevio.sdk.util.DashboardItem;

import java.util.List;

import javax.inject.Inject;

/**
 * Dashboard card with the latest paychecks. The first creation syncs the payroll; until that
 * sync ends a not-yet-synced payroll keeps the spinner. A paycheck opens its details, the footer
 * the whole list.
 */
public class PayrollFragment extends DashboardFragment implements LoaderManager.LoaderCallbacks<List<LineItem>> {

  protected static final int MAX_ITEMS = 3;

  @Inject protected PayrollManager mPayrollManager;

  protected LayoutInflater mInflater;
  protected View mProgress;
  protected ViewGroup mPayrollList;
  protected View mEmptyMessage;
  protected View mErrorMessage;
  /**
   * True only from the sync started in onCreate until the first PayrollChangedEvent or
   * SynchronizeFailedEvent. A fragment re-created from saved state starts no sync, so the flag
   * stays false.
   */
  protected boolean mSyncInProgress;

  public static PayrollFragment newInstance(DashboardItem dashboardItem) {
    PayrollFragment fragment = new PayrollFragment();
    fragment.setArguments(createArguments(dashboardItem));
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A saved state means the fragment is being re-created, so no second sync is started.
    if (savedInstanceState == null) {
      mSyncInProgress = true;
      mPayrollManager.synchronize();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mInflater = inflater;
    ViewGroup card = (ViewGroup) inflater.inflate(R.layout.dashboard_card_payroll, container, false);
    setRootView(card);
    updateHeader(card);
    mProgress = card.findViewById(R.id.progress);
    mPayrollList = (ViewGroup) card.findViewById(R.id.payroll_list);
    mEmptyMessage = card.findViewById(R.id.layout_empty);
    mErrorMessage = card.findViewById(R.id.layout_error);
    card.findViewById(R.id.layout_dashboard_footer_action).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(getActivity(), PaycheckListActivity.class));
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
      }
    });
    return card;
  }

  @Override
  public void onResume() {
    super.onResume();
    loadPayroll();
  }

  protected void loadPayroll() {
    // Uses a fixed id on the activity's LoaderManager; restartLoader drops the previous load and
    // builds a new one through onCreateLoader.
    getActivity().getSupportLoaderManager().restartLoader(Application.PAYROLL_LOADER_ID, null, this);
  }

  public void onEventMainThread(PayrollChangedEvent event) {
    // A finished sync ends the waiting state before reloading, so the next result is shown even if
    // it is null.
    mSyncInProgress = false;
    loadPayroll();
  }

  public void onEventMainThread(SynchronizeFailedEvent event) {
    mSyncInProgress = false;
    loadPayroll();
  }

  @Override
  public Loader<List<LineItem>> onCreateLoader(int id, Bundle args) {
    return mPayrollManager.createLoader(getActivity(), 0L);
  }

  @Override
  public void onLoadFinished(Loader<List<LineItem>> loader, List<LineItem> items) {
    // Case by case: null items while the sync runs keep the spinner; null items after it ends show
    // the error; an empty list shows the empty message; any other list shows its rows.
    if (mRootView == null || (items == null && mSyncInProgress)) {
      return;
    }
    mProgress.setVisibility(View.GONE);
    mErrorMessage.setVisibility(items == null ? View.VISIBLE : View.GONE);
    mEmptyMessage.setVisibility(items != null && items.isEmpty() ? View.VISIBLE : View.GONE);
    // Old rows are removed before the null check, so an error or an empty result leaves no rows
    // from an earlier load.
    mPayrollList.removeAllViews();
    mPayrollList.setVisibility(items != null && !items.isEmpty() ? View.VISIBLE : View.GONE);
    if (items == null) {
      return;
    }
    // At most MAX_ITEMS rows, taken from the front of the list in the loader's order.
    for (int i = 0; i < items.size() && i < MAX_ITEMS; i++) {
      final LineItem item = items.get(i);
      View row = mInflater.inflate(R.layout.list_item_paycheck, mPayrollList, false);
      ((TextView) row.findViewById(R.id.paycheck_label)).setText(item.getLabel());
      ((TextView) row.findViewById(R.id.paycheck_value)).setText(PaycheckHelper.formatValue(item));
      row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent(getActivity(), PaycheckDetailActivity.class);
          // The detail screen gets the line item's id as a primitive long extra.
          intent.putExtra(PaycheckDetailActivity.ARG_LINE_ITEM_ID, item.getId().longValue());
          startActivity(intent);
          getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
      });
      mPayrollList.addView(row);
    }
  }

  @Override
  public void onLoaderReset(Loader<List<LineItem>> loader) {
  }
}
