/*
 * The adapter may arrive before or after the view is built: setAdapter stores it and attaches it
 * right away if the RecyclerView exists, and onCreateView attaches any stored one, so either order
 * ends with the list showing it.
 */
package com.tordevio.app.loads;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tordevio.app.R;
import com.tordevio.sdk.util.inject.InjectingFragment;

/**
 * The attachment list of AttachmentListActivity: a vertical RecyclerView whose adapter the
 * activity sets.
 */
public class AttachmentRecyclerFragment extends InjectingFragment {

  /**
   * Null until onCreateView has run, which is how setAdapter tells whether it can attach at once.
   */
  protected RecyclerView mRecyclerView;
  protected RecyclerView.Adapter mAdapter;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_attachment_list, container, false);
    mRecyclerView = (RecyclerView) view.findViewById(R.id.attachment_list);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    // A view built again later gets the same stored adapter back from mAdapter.
    if (mAdapter != null) {
      mRecyclerView.setAdapter(mAdapter);
    }
    return view;
  }

  /**
   * Kept until the view exists when set earlier.
   */
  public void setAdapter(RecyclerView.Adapter adapter) {
    mAdapter = adapter;
    if (mRecyclerView != null) {
      mRecyclerView.setAdapter(adapter);
    }
  }
}
