/*
 * Lists rescan requests and hands a tapped one to the attached activity, which must implement
 * Callbacks. Passing null to setRescanRequests drops the adapter and shows the spinner, and a
 * non-null list sets the empty message and a new adapter.
 */
package com.tordevio.app.rescanning;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.tordevio.app.R;
import com.tordevio.sdk.scanning.RescanRequest;

import java.util.List;

/**
 * The rescan requests of a load; a tapped one goes to the host through Callbacks. With no list
 * set the fragment shows its progress spinner.
 */
public class RescanRequestListFragment extends ListFragment {

    public interface Callbacks {
        void onItemSelected(RescanRequest item);
    }

    protected Callbacks mCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host does not implement Callbacks.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so taps that arrive after detaching are not forwarded.
        mCallbacks = null;
    }

    public void setRescanRequests(List<RescanRequest> requests) {
        if (requests == null) {
            setListAdapter(null);
            setListShown(false);
            return;
        }
        // Set before the adapter, so an empty list shows this message.
        setEmptyText(getString(R.string.rescan_requests_empty));
        setListAdapter(new RescanRequestListAdapter(getActivity(), requests));
    }

    public boolean hasRescanRequests() {
        // False both while loading (no adapter) and when the list is empty.
        return getListAdapter() != null && !getListAdapter().isEmpty();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        if (mCallbacks != null) {
            // The cast holds because only RescanRequestListAdapter is ever set as the adapter.
            mCallbacks.onItemSelected((RescanRequest) getListAdapter().getItem(position));
        }
    }
}
