/*
 * Shows the video list in one of three states: a progress spinner, a message, or the adapter's
 * rows. showProgress, setMessage and setAdapter only record the state in fields and then call
 * update, which applies it to the views. Calls made before onCreateView are therefore kept and
 * applied once the views exist.
 */
package com.tordevio.app.videos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevio.app.R;

/**
 * The video list of VideoLibraryActivity: a spinner while loading, the activity's adapter, and a
 * message under the adapter's header when there is nothing (else) to show.
 */
public class VideoRecyclerFragment extends Fragment {
  protected RecyclerView mList;
  protected View mProgress;
  protected TextView mMessage;
  protected RecyclerView.Adapter mAdapter;
  protected String mMessageText;
  /**
   * Starts true, so a list shown before any call displays the spinner.
   */
  protected boolean mLoading = true;

  public static VideoRecyclerFragment newInstance() {
    return new VideoRecyclerFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_recycler_list, container, false);
    mList = (RecyclerView) view.findViewById(R.id.recycler_list);
    mList.setLayoutManager(new LinearLayoutManager(getActivity()));
    mProgress = view.findViewById(R.id.list_progress);
    mMessage = (TextView) view.findViewById(R.id.list_message);
    // Applies whatever state was set before the views existed.
    update();
    return view;
  }

  public void showProgress() {
    mLoading = true;
    mMessageText = null;
    update();
  }

  public void setMessage(String message) {
    mLoading = false;
    mMessageText = message;
    update();
  }

  public void setAdapter(VideoRecyclerAdapter adapter) {
    mLoading = false;
    mMessageText = null;
    mAdapter = adapter;
    update();
  }

  protected void update() {
    if (mList == null) {
      // No views yet; the fields keep the state until onCreateView calls this again.
      return;
    }
    // Sets the adapter only when it has changed, so repeated updates do not hand the list the same
    // adapter again.
    if (mList.getAdapter() != mAdapter) {
      mList.setAdapter(mAdapter);
    }
    mProgress.setVisibility(mLoading ? View.VISIBLE : View.GONE);
    mMessage.setVisibility(mMessageText != null ? View.VISIBLE : View.GONE);
    mMessage.setText(mMessageText);
  }
}
