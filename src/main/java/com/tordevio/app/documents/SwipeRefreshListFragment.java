package com.tordevio.app.documents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A ListFragment whose list sits in a SwipeRefreshLayout, so a pull on the list asks for a
 * refresh. The pull starts only when the list is scrolled to its top.
 */
public class SwipeRefreshListFragment extends ListFragment {

    protected SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View listView = super.onCreateView(inflater, container, savedInstanceState);
        mSwipeRefreshLayout = new SwipeRefreshLayout(inflater.getContext()) {
            @Override
            public boolean canChildScrollUp() {
                // The child is the ListFragment's frame, which never scrolls; the list inside does.
                return getListView().getVisibility() == View.VISIBLE && getListView().canScrollVertically(-1);
            }
        };
        mSwipeRefreshLayout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return mSwipeRefreshLayout;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        mSwipeRefreshLayout.setOnRefreshListener(listener);
    }

    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }
}
