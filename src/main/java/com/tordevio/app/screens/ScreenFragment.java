/*
 * Keeps the adapter and message it is given and mirrors them into the list, spinner and message
 * views through update(). State set before the views exist is shown once onCreateView calls
 * update().
 */
package com.tordevio.app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevio.app.R;
import com.tordevio.sdk.util.inject.InjectingFragment;

/**
 * The cards of a screen (ScreenCardAdapter), a spinner until they are set, or a message.
 */
public class ScreenFragment extends InjectingFragment {
  protected RecyclerView mList;
  protected View mProgress;
  protected TextView mMessage;
  protected ScreenCardAdapter mAdapter;
  protected String mMessageText;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_recycler_list, container, false);
    mList = (RecyclerView) view.findViewById(R.id.recycler_list);
    mList.setLayoutManager(new LinearLayoutManager(getActivity()));
    mProgress = view.findViewById(R.id.list_progress);
    mMessage = (TextView) view.findViewById(R.id.list_message);
    update();
    return view;
  }

  public void setAdapter(ScreenCardAdapter adapter) {
    mAdapter = adapter;
    // No cards shows the empty text, and any cards clear an earlier message. getString needs the
    // fragment to be attached.
    mMessageText = adapter.getItemCount() == 0 ? getString(R.string.screen_empty) : null;
    update();
  }

  public void setMessage(String message) {
    mMessageText = message;
    update();
  }

  /**
   * The spinner shows only while neither an adapter nor a message is set. The message shows
   * whenever it is set, so an empty screen shows both its empty list and the text.
   */
  protected void update() {
    if (mList == null) {
      return;
    }
    if (mList.getAdapter() != mAdapter) {
      mList.setAdapter(mAdapter);
    }
    mProgress.setVisibility(mAdapter == null && mMessageText == null ? View.VISIBLE : View.GONE);
    mMessage.setVisibility(mMessageText != null ? View.VISIBLE : View.GONE);
    mMessage.setText(mMessageText);
  }
}
