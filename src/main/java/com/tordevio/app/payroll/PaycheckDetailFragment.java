/*
 * Shows one payroll line item. The id given to newInstance travels in the arguments, onResume
 * restarts the payroll loader each time the screen returns, and onLoadFinished fills the label,
 * the formatted value and one IdentifierView per detail row from the first item loaded. A null or
 * empty result shows the not-found text and a blank value instead.
 */
package com.tordevio.app.payroll;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.tordevio.app.Application;
import com.tordevio.app.R;
import com.tordevio.app.loads.IdentifierView;
import com.tordevio.sdk.loads.PayrollManager;
import com.tordevio.sdk.loads.dao.LineItem;
import com.tordevio.sdk.util.inject.InjectingFragment;

import java.util.List;

import javax.inject.Inject;

/**
 * A paycheck's label, value and detail rows, read from the stored payroll by id.
 */
public class PaycheckDetailFragment extends InjectingFragment
    implements LoaderManager.LoaderCallbacks<List<LineItem>> {

  /**
   * Key of the line item id in the arguments bundle, which survives fragment recreation.
   */
  protected static final String ARG_ID = "ARG_ID";

  @Inject protected PayrollManager mPayrollManager;

  protected View mRootView;

  public static PaycheckDetailFragment newInstance(long id) {
    PaycheckDetailFragment fragment = new PaycheckDetailFragment();
    Bundle args = new Bundle();
    args.putLong(ARG_ID, id);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRootView = inflater.inflate(R.layout.fragment_paycheck_detail, container, false);
    return mRootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // restartLoader drops any earlier loader, so each resume reads the stored payroll again; the
    // loader id is scoped to this fragment's own LoaderManager.
    LoaderManager.getInstance(this).restartLoader(Application.PAYROLL_LOADER_ID, null, this);
  }

  @Override
  public Loader<List<LineItem>> onCreateLoader(int id, Bundle args) {
    // An id of 0 or less would load every item, so it asks for one that cannot exist.
    long itemId = getArguments().getLong(ARG_ID);
    return mPayrollManager.createLoader(getActivity(), itemId > 0 ? itemId : Long.MAX_VALUE);
  }

  @Override
  public void onLoadFinished(Loader<List<LineItem>> loader, List<LineItem> items) {
    TextView label = (TextView) mRootView.findViewById(R.id.paycheck_label);
    TextView value = (TextView) mRootView.findViewById(R.id.paycheck_value);
    ViewGroup details = (ViewGroup) mRootView.findViewById(R.id.paycheck_details);
    // Old rows are removed first so a reload does not append a second copy.
    details.removeAllViews();
    if (items == null || items.isEmpty()) {
      label.setText(R.string.payroll_not_found);
      value.setText(null);
      return;
    }
    // Only the first loaded item is shown.
    LineItem item = items.get(0);
    label.setText(item.getLabel());
    value.setText(PaycheckHelper.formatValue(item));
    for (String[] row : PaycheckHelper.getDetails(item)) {
      IdentifierView view = new IdentifierView(getActivity());
      // Each row from PaycheckHelper.getDetails holds the label at index 0 and the text at index
      // 1.
      view.set(row[0], row[1]);
      details.addView(view);
    }
  }

  @Override
  public void onLoaderReset(Loader<List<LineItem>> loader) {
  }
}
