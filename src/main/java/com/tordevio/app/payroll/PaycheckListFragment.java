/*
 * Lists the stored payroll items through PayrollManager's loader and reacts to sync results from
 * the EventBus. A fresh fragment starts a sync in onCreate and sets mSyncInProgress; while that
 * flag is set a null load result is ignored, so the spinner stays. A PayrollChangedEvent clears
 * both flags and reloads; a SynchronizeFailedEvent during that sync sets mFailed and reloads, so
 * whatever is stored shows along with the error text. Events arrive only between onResume and
 * onPause, while it is registered.
 */
package com.tordevio.app.payroll;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.tordevio.app.Application;
import com.tordevio.app.R;
import com.tordevio.sdk.loads.PayrollManager;
import com.tordevio.sdk.loads.dao.LineItem;
import com.tordevio.sdk.loads.event.PayrollChangedEvent;
import com.tordevio.sdk.loads.event.SynchronizeFailedEvent;
import com.tordevio.sdk.util.inject.InjectingFragment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The stored paychecks, newest first as the server orders them. A new fragment syncs the payroll;
 * until the first sync has finished the list shows its spinner, and a failed sync shows the time
 * of the last good one. The host must implement Callbacks.
 */
public class PaycheckListFragment extends InjectingFragment
    implements LoaderManager.LoaderCallbacks<List<LineItem>> {

  /**
   * The id passed is never null; the click listener skips items without one.
   */
  public interface Callbacks {
    void onPaycheckSelected(long id);
  }

  @Inject protected PayrollManager mPayrollManager;
  @Inject protected EventBus mEventBus;

  protected Callbacks mCallbacks;
  protected ListView mListView;
  protected View mProgress;
  protected TextView mMessage;
  /**
   * True from the sync started in onCreate until a change or failure event ends it.
   */
  protected boolean mSyncInProgress;
  /**
   * Set only when the sync this fragment waits for fails; the next PayrollChangedEvent clears it.
   */
  protected boolean mFailed;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Checked on attach, so a host lacking Callbacks fails at once instead of at the first tap.
    if (!(activity instanceof Callbacks)) {
      throw new IllegalStateException("Activity must implement PaycheckListFragment.Callbacks.");
    }
    mCallbacks = (Callbacks) activity;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so a late click cannot reach a detached activity; the click listener checks for
    // null.
    mCallbacks = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Saved state means the fragment is being recreated, so no new sync starts and mSyncInProgress
    // stays false, as it is not saved.
    if (savedInstanceState == null) {
      mSyncInProgress = true;
      mPayrollManager.synchronize();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_paycheck_list, container, false);
    mListView = (ListView) view.findViewById(R.id.paycheck_list);
    mProgress = view.findViewById(R.id.progress);
    mMessage = (TextView) view.findViewById(R.id.label_message);
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Rows come from PaycheckAdapter, so each item is a LineItem; one without an id is
        // ignored.
        LineItem item = (LineItem) parent.getItemAtPosition(position);
        if (mCallbacks != null && item.getId() != null) {
          mCallbacks.onPaycheckSelected(item.getId());
        }
      }
    });
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    // EventBus calls the onEventMainThread methods on the main thread, where they may restart
    // loaders and touch views.
    mEventBus.register(this);
    // Reloads on every resume so changes made while paused show up.
    LoaderManager.getInstance(this).restartLoader(Application.PAYROLL_LOADER_ID, null, this);
  }

  @Override
  public void onPause() {
    super.onPause();
    mEventBus.unregister(this);
  }

  public void onEventMainThread(PayrollChangedEvent event) {
    mSyncInProgress = false;
    mFailed = false;
    LoaderManager.getInstance(this).restartLoader(Application.PAYROLL_LOADER_ID, null, this);
  }

  public void onEventMainThread(SynchronizeFailedEvent event) {
    // A failure counts only while this fragment's sync is pending; once a change event has
    // arrived, later failures leave the list as it is.
    if (mSyncInProgress) {
      mSyncInProgress = false;
      mFailed = true;
      LoaderManager.getInstance(this).restartLoader(Application.PAYROLL_LOADER_ID, null, this);
    }
  }

  @Override
  public Loader<List<LineItem>> onCreateLoader(int id, Bundle args) {
    // An id of 0 selects every stored item, the case PaycheckDetailFragment avoids.
    return mPayrollManager.createLoader(getActivity(), 0L);
  }

  @Override
  public void onLoadFinished(Loader<List<LineItem>> loader, List<LineItem> items) {
    // On a first launch a null result before the sync ends returns here and keeps the spinner; the
    // change or failure event then clears the flag and reloads.
    if (items == null && mSyncInProgress) {
      return;
    }
    mProgress.setVisibility(View.GONE);
    // A null result is shown as an empty list so the adapter and the empty message still work.
    List<LineItem> shown = items != null ? items : new ArrayList<LineItem>();
    mListView.setAdapter(new PaycheckAdapter(getActivity(), shown));
    // The error text wins over the empty text: a failed sync with three stored items shows the
    // three rows plus the error, while no failure and no items shows payroll_empty.
    if (mFailed) {
      mMessage.setText(getString(R.string.payroll_sync_error, mPayrollManager.getLastSynced()));
      mMessage.setVisibility(View.VISIBLE);
    } else if (shown.isEmpty()) {
      mMessage.setText(R.string.payroll_empty);
      mMessage.setVisibility(View.VISIBLE);
    } else {
      mMessage.setVisibility(View.GONE);
    }
  }

  @Override
  public void onLoaderReset(Loader<List<LineItem>> loader) {
  }

  /**
   * One row per paycheck: its label and its formatted value.
   */
  protected static class PaycheckAdapter extends ArrayAdapter<LineItem> {
    PaycheckAdapter(Activity activity, List<LineItem> items) {
      super(activity, R.layout.list_item_paycheck, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Reuses a recycled row view and inflates a new one only when none is given.
      View row = convertView != null ? convertView
          : LayoutInflater.from(getContext()).inflate(R.layout.list_item_paycheck, parent, false);
      LineItem item = getItem(position);
      ((TextView) row.findViewById(R.id.paycheck_label)).setText(item.getLabel());
      ((TextView) row.findViewById(R.id.paycheck_value)).setText(PaycheckHelper.formatValue(item));
      return row;
    }
  }
}
