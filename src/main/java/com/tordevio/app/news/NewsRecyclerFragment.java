/*
 * Holds a RecyclerView whose adapter and message are set from outside. setAdapter and setMessage
 * only store fields and call update(), which applies them once the views exist, so callers may set
 * them before or after onCreateView. Selection passes between the caller and the adapter as an
 * item id, which getSelectedItemId and setSelected translate to and from positions.
 */
package com.tordevio.app.news;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevio.app.R;
import com.tordevio.sdk.messaging.forms.NewsItem;

/**
 * The news list of NewsListActivity: the activity's adapter, or a message in its place; the
 * selected row is kept by item id across adapters.
 */
public class NewsRecyclerFragment extends Fragment {
  protected RecyclerView mList;
  protected View mProgress;
  protected TextView mMessage;
  protected NewsRecyclerAdapter mAdapter;
  protected String mMessageText;

  public static NewsRecyclerFragment newInstance() {
    return new NewsRecyclerFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_recycler_list, container, false);
    mList = (RecyclerView) view.findViewById(R.id.recycler_list);
    mList.setLayoutManager(new LinearLayoutManager(getActivity()));
    mList.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
    mProgress = view.findViewById(R.id.list_progress);
    mMessage = (TextView) view.findViewById(R.id.list_message);
    // Applies an adapter or message that was set before the view existed.
    update();
    return view;
  }

  public void setAdapter(NewsRecyclerAdapter adapter) {
    mAdapter = adapter;
    // A new adapter clears any earlier message.
    mMessageText = null;
    update();
  }

  /**
   * Shown instead of the rows (an empty adapter's rows are none).
   */
  public void setMessage(String message) {
    mMessageText = message;
    update();
  }

  /**
   * The id of the selected item, or -1.
   */
  public long getSelectedItemId() {
    // The stored position is range-checked against the current item count; a null item id also
    // yields -1.
    if (mAdapter == null || mAdapter.getSelected() < 0 || mAdapter.getSelected() >= mAdapter.getItemCount()) {
      return -1;
    }
    NewsItem item = mAdapter.getItem(mAdapter.getSelected());
    return item.getId() == null ? -1 : item.getId();
  }

  public void setSelected(long itemId) {
    if (mAdapter == null) {
      return;
    }
    for (int i = 0; i < mAdapter.getItemCount(); i++) {
      Long id = mAdapter.getItem(i).getId();
      // The null check comes first, because comparing a null Long with a long would unbox it and
      // throw.
      if (id != null && id == itemId) {
        mAdapter.setSelected(i);
        // Rebinds every row so both the old and the new selected rows redraw.
        mAdapter.notifyDataSetChanged();
        if (mList != null) {
          mList.scrollToPosition(i);
        }
        return;
      }
    }
  }

  protected void update() {
    // Before onCreateView the state just waits in the fields.
    if (mList == null) {
      return;
    }
    // Only replaced when it differs, since setAdapter drops the rows already bound.
    if (mList.getAdapter() != mAdapter) {
      mList.setAdapter(mAdapter);
    }
    // The spinner shows only when neither an adapter nor a message has been set; a message shows
    // even if an adapter is present.
    mProgress.setVisibility(mAdapter == null && mMessageText == null ? View.VISIBLE : View.GONE);
    mMessage.setVisibility(mMessageText != null ? View.VISIBLE : View.GONE);
    mMessage.setText(mMessageText);
  }
}
