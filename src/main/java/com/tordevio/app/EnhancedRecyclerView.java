/*
 * The list is swapped for a progress view or an empty view depending on the adapter's state. All
 * visibility decisions are made in updateViews. It runs when the adapter or either helper view is
 * set, and when the adapter reports a full change, an insertion or a removal. Other notifications
 * do not change the item count, so they are not observed.
 */
package com.tordevio.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that shows a progress view while it has no adapter and an empty view while its
 * adapter has no items, in the place of the list.
 */
public class EnhancedRecyclerView extends RecyclerView {
  private View mEmptyView;
  private View mProgressView;

  private final AdapterDataObserver mObserver = new AdapterDataObserver() {
    @Override
    public void onChanged() {
      updateViews();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
      updateViews();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
      updateViews();
    }
  };

  public EnhancedRecyclerView(Context context) {
    super(context);
  }

  public EnhancedRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EnhancedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setAdapter(Adapter adapter) {
    // The observer is removed from the old adapter first. Otherwise a replaced adapter would keep
    // calling updateViews on this view.
    Adapter old = getAdapter();
    if (old != null) {
      old.unregisterAdapterDataObserver(mObserver);
    }
    super.setAdapter(adapter);
    if (adapter != null) {
      adapter.registerAdapterDataObserver(mObserver);
    }
    updateViews();
  }

  public View getEmptyView() {
    return mEmptyView;
  }

  public void setEmptyView(View emptyView) {
    mEmptyView = emptyView;
    updateViews();
  }

  public void setProgressView(View progressView) {
    mProgressView = progressView;
    updateViews();
  }

  private void updateViews() {
    Adapter adapter = getAdapter();
    boolean loading = adapter == null;
    boolean empty = !loading && adapter.getItemCount() == 0;
    if (mProgressView != null) {
      mProgressView.setVisibility(loading ? VISIBLE : GONE);
    }
    if (mEmptyView != null) {
      mEmptyView.setVisibility(empty ? VISIBLE : GONE);
    }
    // The list itself shows only when there is an adapter with at least one item. For example, an
    // adapter with 0 items shows the empty view and hides both the list and the progress view.
    setVisibility(loading || empty ? GONE : VISIBLE);
  }
}
