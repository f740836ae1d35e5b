/*
 * Shows loads, rescan requests and an optional history link through LoadListAdapter, with
 * pull-to-refresh and a header row for sync errors. The host activity must implement Callbacks,
 * which onAttach checks; row clicks and pull-to-refresh go out through them. Data comes in through
 * setLoads and setFailed, which the activity calls. The selected row is kept in mActivatedPosition
 * as an adapter index that excludes the header and is saved across instance state. The fragment
 * object is retained across configuration changes, while its view is rebuilt.
 */
package com.tordevio.app.loads;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tordevio.app.Application;
import com.tordevio.app.R;
import com.tordevio.app.documents.SwipeRefreshListFragment;
import com.tordevio.sdk.loads.Load;
import com.tordevio.sdk.loads.LoadManager;
import com.tordevio.sdk.scanning.RescanRequest;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class LoadListFragment extends SwipeRefreshListFragment {

    private static final String LOG_TAG = LoadListFragment.class.getName();

    public interface Callbacks {
        void onItemSelected(String id);
        void onHistorySelected();
        void refetch();
    }

    /**
     * No-op callbacks used before attach and after onDetach, so a late click or pull-to-refresh
     * does nothing instead of dereferencing null.
     */
    protected static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(String id) { }
        @Override
        public void refetch() { }
        @Override public void onHistorySelected() { }
    };

    @Inject protected LoadManager mLoadManager;

    protected Callbacks mCallbacks = sDummyCallbacks;
    protected List<Load> mLoads;
    protected View mHeader;

    /**
     * Adapter index of the selected row, not counting header views. It is INVALID_POSITION (-1)
     * when nothing is selected, which getSelectedLoadId rules out by checking for >= 0.
     */
    protected int mActivatedPosition = ListView.INVALID_POSITION;
    protected static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * Kept so onResume can redraw the error header after the view is rebuilt.
     */
    protected boolean mFailed;
    /**
     * Kept between calls so the two-argument setLoads, used by setFailed and the activity, reuses
     * the last value.
     */
    protected boolean mShowHistoryLink = false;

    public LoadListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields, including mLoads, survive rotation, but the view is recreated, so
        // onViewCreated has to add the header again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new header is inflated without a parent for each view; it is attached only by
        // addHeaderView in onViewCreated.
        mHeader = inflater.inflate(R.layout.header_sync_error, null);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getListView().getAdapter() == null) {
            getListView().addHeaderView(mHeader);
        } else {
            // Header must be added before adapter, so if there's a saved
            // instance with a list, we have to remove the adapter,
            // add header, then restore the adapter.
            ListAdapter adapter = getListView().getAdapter();
            getListView().setAdapter(null);
            getListView().addHeaderView(mHeader);
            getListView().setAdapter(adapter);
        }

        Resources resources = getResources();
        // Single-choice mode only on tablets, where the chosen row stays highlighted beside the
        // detail pane.
        if (resources.getBoolean(R.bool.is_tablet)) {
            setActivateOnItemClick(true);
        }

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            mActivatedPosition = savedInstanceState.getInt(STATE_ACTIVATED_POSITION);
        }

        Application appContext = (Application) getContext().getApplicationContext();
        // Color.parseColor throws IllegalArgumentException if the tint string cannot be parsed.
        mSwipeRefreshLayout.setColorSchemeColors(Color.parseColor(appContext.getTintColor()));
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(LOG_TAG, "onRefresh called from SwipeRefreshLayout");
                mCallbacks.refetch();
            }
        });
        getListView().setContentDescription(getActivity().getString(R.string.desc_load_list));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time rather than on the first click.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the header text from the manager's current last sync time each time the
        // fragment resumes.
        if (mFailed && mLoadManager != null) {
            setFailed(true, mLoadManager.getLastSynced());
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Header rows are ignored. ListView positions include the header, so the adapter index is
        // the position minus the header count; with one header, a tap at position 3 reads adapter
        // item 2.
        if (position < getListView().getHeaderViewsCount()) {
            return;
        }

        super.onListItemClick(listView, view, position, id);

        LoadListItem item = ((LoadListAdapter) getListAdapter()).getItem(position - getListView().getHeaderViewsCount());
        switch (item.getItemType()) {
            case LOAD:
                setActivatedPosition(item, position);
                mCallbacks.onItemSelected(item.getLoad().getId());
                break;

            case HISTORY_LINK:
                mCallbacks.onHistorySelected();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Builds a new adapter on each call and saves the list view's state before the swap, restoring
     * it after, so the scroll position survives. Unlike the three-argument form, it leaves the
     * refresh indicator as it was.
     */
    public void setLoads(List<Load> loads, List<RescanRequest> rescanRequests) {
        Parcelable instanceState = getListView().onSaveInstanceState();
        mLoads = loads;

        LoadListAdapter adapter = LoadListAdapter.fromLoads(
                getActivity(), mLoads, rescanRequests, mShowHistoryLink);
        setListAdapter(adapter);

        getListView().onRestoreInstanceState(instanceState);
    }

    public void setLoads(List<Load> loads,  List<RescanRequest> rescanRequests, boolean showHistoryLink) {
        setRefreshing(false);

        mShowHistoryLink = showHistoryLink;
        setLoads(loads, rescanRequests);
    }

    /**
     * True once any list has been set, even an empty one; setFailed sets an empty list when there
     * are no loads.
     */
    public boolean hasLoads() {
        return (mLoads != null);
    }

    /**
     * The position includes header views because it reads through ListView.getItemAtPosition.
     * Returns null when the row holds no item or the item is not a load.
     */
    public Load getLoadAt(int position) {
        LoadListItem item = (LoadListItem) getListView().getItemAtPosition(position);
        if (item == null) {
            return null;
        }

        switch (item.getItemType()) {
            case LOAD:
                return item.getLoad();
            default:
                return null;
        }
    }

    public void setFailed(boolean failed) {
        setFailed(failed, null);
    }

    /**
     * Both branches stop the refresh indicator. A failure shows the error text with the timestamp,
     * or "Never" when it is null. Existing rows are kept when there are any; otherwise an empty
     * list is set. Success hides the header.
     */
    public void setFailed(boolean failed, String timestamp) {
        mFailed = failed;
        setRefreshing(false);

        if (mFailed) {
            if (timestamp == null) {
                timestamp = "Never";
            }

            showHeader(getResources().getString(R.string.loads_sync_error_with_time, timestamp));

            // Without any loads to show, fall back to an empty list.
            if (mLoads != null && !mLoads.isEmpty() && getListAdapter() != null) {
                return;
            }

            List<Load> loads = new ArrayList<>();
            List<RescanRequest> rescanRequests = new ArrayList<>();
            setLoads(loads, rescanRequests);
        } else {
            hideHeader();
        }
    }

    protected void setActivatedPosition(LoadListItem item, int position) {
        setSelected(item.getLoad().getId());
        // Converted from ListView terms to an adapter index, overwriting the index that
        // setSelected just stored with the same value.
        mActivatedPosition = position - getListView().getHeaderViewsCount();
    }

    /**
     * Returns the id of the load currently selected (checked).
     */
    public String getSelectedLoadId() {
        LoadListAdapter adapter = (LoadListAdapter) getListAdapter();
        if ((adapter != null) && (mActivatedPosition >= 0)) {
            LoadListItem item = adapter.getItem(mActivatedPosition);
            return item.getLoad().getId();
        }
        return null;
    }

    /**
     * Scans the adapter in order for the first load row with this id and stores its adapter index.
     * If no row matches, the selection and mActivatedPosition stay as they were, but the list
     * still redraws. A null id does nothing.
     */
    public void setSelected(String id) {
        if (id == null) {
            return;
        }

        Log.d(LOG_TAG, "setSelected(): " + id);
        LoadListAdapter adapter = (LoadListAdapter) getListAdapter();
        int loadCount = adapter.getCount();
        for (int i = 0; i < loadCount; i++) {
            LoadListItem currItem = adapter.getItem(i);
            if (currItem != null
                    && currItem.getItemType() == LoadListItem.ItemType.LOAD
                    && currItem.getLoad().getId().equals(id)) {
                Log.d(LOG_TAG, "Found selection");
                adapter.setSelected(i);
                mActivatedPosition = i;
                break;
            }
        }
        // Makes the list redraw every row so the highlight follows the new selection.
        adapter.notifyDataSetChanged();
    }

    /**
     * Both header methods do nothing until onCreateView has inflated the header.
     */
    protected void showHeader(String text) {
        if (mHeader != null) {
            TextView errorView = (TextView) mHeader.findViewById(R.id.label_error);
            errorView.setText(text);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    protected void hideHeader() {
        if (mHeader != null) {
            TextView errorView = (TextView) mHeader.findViewById(R.id.label_error);
            errorView.setVisibility(View.GONE);
        }
    }
}
